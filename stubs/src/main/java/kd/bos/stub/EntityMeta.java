// The stand-in's own metadata loader: entity metadata read from classpath metadata/<entity>.json.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * 实体元数据：表名、主键列、字段（属性类、列名、分录），以及由它们构成的 DynamicObjectType。
 * 实体的元数据文件为类路径上的 metadata/&lt;实体标识&gt;.json；分录也用这个类表示（有父实体和父 id 列）。
 * 默认值：实体的表名 = 实体标识，实体的主键列 "fid"，字段列名 = "f" + 字段名；分录的表名、主键列和父 id 列都要写出。
 */
public final class EntityMeta {

    private static final String METADATA_DIR = "metadata";

    private static final Map<String, EntityMeta> CACHE = new HashMap<>();

    /** 字段：属性、列名（分录无列），分录字段有自己的元数据 */
    public static final class Field {
        private final IDataEntityProperty prop;
        private final String column;
        private final EntityMeta entry;

        Field(IDataEntityProperty prop, String column, EntityMeta entry) {
            this.prop = prop;
            this.column = column;
            this.entry = entry;
        }

        public String getName() {
            return prop.getName();
        }

        public IDataEntityProperty getProp() {
            return prop;
        }

        public String getColumn() {
            return column;
        }

        public EntityMeta getEntry() {
            return entry;
        }
    }

    private final String name;
    private final String table;
    private final String idColumn;
    private final String parentColumn;
    private final List<Field> fields;
    private final Map<String, Field> fieldMap = new HashMap<>();
    private final DynamicObjectType type;

    private EntityMeta(String name, String table, String idColumn, String parentColumn, List<Field> fields) {
        this.name = name;
        this.table = table;
        this.idColumn = idColumn;
        this.parentColumn = parentColumn;
        this.fields = fields;
        List<IDataEntityProperty> props = new ArrayList<>();
        props.add(new LongProp("id", null));
        for (Field field : fields) {
            props.add(field.prop);
            fieldMap.put(field.getName(), field);
        }
        this.type = new DynamicObjectType(name, props);
    }

    /**
     * @param entity 实体标识
     * @return 该实体的元数据（读一次后缓存）
     */
    public static synchronized EntityMeta get(String entity) {
        EntityMeta meta = CACHE.get(entity);
        if (meta == null) {
            String resource = METADATA_DIR + "/" + entity + ".json";
            String text;
            try (InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("no entity metadata on the classpath: " + resource);
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            JSONObject json = JSON.parseObject(text);
            String table = json.getString("table");
            meta = parse(entity, json, table == null ? entity : table, null);
            CACHE.put(entity, meta);
        }
        return meta;
    }

    /**
     * @return the entity names of every metadata file on the classpath
     */
    static List<String> allEntityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMeta.class.getClassLoader().getResources(METADATA_DIR);
            while (dirs.hasMoreElements()) {
                try (Stream<Path> files = Files.list(Paths.get(dirs.nextElement().toURI()))) {
                    files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".json"))
                            .forEach(file -> names.add(file.substring(0, file.length() - ".json".length())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static EntityMeta parse(String name, JSONObject json, String table, String parentColumn) {
        String idColumn = json.getString("idColumn");
        List<Field> fields = new ArrayList<>();
        JSONArray fieldArray = json.getJSONArray("fields");
        for (int i = 0; i < fieldArray.size(); i++) {
            JSONObject fieldJson = fieldArray.getJSONObject(i);
            String fieldName = fieldJson.getString("name");
            String type = fieldJson.getString("type");
            String displayName = fieldJson.getString("displayName");
            String entity = fieldJson.getString("entity");
            String column = fieldJson.getString("column");
            if (column == null) {
                column = "f" + fieldName;
            }
            if ("entry".equals(type)) {
                EntityMeta entry = parse(fieldName, fieldJson, fieldJson.getString("table"), fieldJson.getString("parentColumn"));
                fields.add(new Field(new EntryProp(fieldName, displayName), null, entry));
            } else {
                fields.add(new Field(property(type, fieldName, displayName, entity, name), column, null));
            }
        }
        return new EntityMeta(name, table, idColumn == null ? "fid" : idColumn, parentColumn, fields);
    }

    private static IDataEntityProperty property(String type, String name, String displayName, String entity,
                                                String owner) {
        switch (type) {
            case "text":
                return new TextProp(name, displayName);
            case "long":
                return new LongProp(name, displayName);
            case "int":
                return new IntegerProp(name, displayName);
            case "boolean":
                return new BooleanProp(name, displayName);
            case "date":
                return new DateProp(name, displayName);
            case "datetime":
                return new DateTimeProp(name, displayName);
            case "mltext":
                return new MuliLangTextProp(name, displayName);
            case "ref":
                return new BasedataProp(name, displayName, entity);
            case "user":
                return new UserProp(name, displayName);
            case "mref":
                return new MulBasedataProp(name, displayName, entity);
            default:
                throw new IllegalStateException("field " + owner + "." + name + " has an unknown type: " + type);
        }
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getIdColumn() {
        return idColumn;
    }

    /**
     * @return 分录表中父行 id 的列，实体本身为 null
     */
    public String getParentColumn() {
        return parentColumn;
    }

    /**
     * @return 字段（不含隐含的 id）
     */
    public List<Field> getFields() {
        return fields;
    }

    public Field getField(String fieldName) {
        return fieldMap.get(fieldName);
    }

    public DynamicObjectType getType() {
        return type;
    }
}
