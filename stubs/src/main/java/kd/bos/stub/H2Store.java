// The stand-in's own storage: the embedded H2 database behind HRBaseServiceHelper, ORM, HRDBUtil and DataSetLoader.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * 内嵌 H2 内存库（jdbc:h2:mem:homs）。表在第一次使用时按实体元数据建立；行用参数化的
 * MERGE/DELETE 按 id 写入；读取时取出整张表的行，在 Java 中按 QFilter 过滤。
 * <ul>
 * <li>引用存为被引用行的 id（空引用为 0），读出后在第一次访问时才加载（{@link LazyRef}）。</li>
 * <li>多语言文本存为 JSON 对象文本，多选基础资料存为 id 的 JSON 数组文本。</li>
 * <li>分录行存在分录自己的表中，带父行 id 列；每次保存父行时替换该父行的全部分录行。</li>
 * <li>保存时只写对象类型中有的属性（query 返回的对象只有所选属性）。</li>
 * </ul>
 */
public final class H2Store {

    private static final String URL = "jdbc:h2:mem:homs;DB_CLOSE_DELAY=-1";

    private static final String ID_SEQUENCE = "STUB_ID_SEQ";

    /** 生成的 id 从这里开始，远高于数据集中的 id */
    private static final long ID_START = 9_000_000_000_000_000_000L;

    private static Connection connection;

    private static final Set<EntityMeta> READY_TABLES = new HashSet<>();

    private static boolean allTablesReady;

    private static boolean sequenceReady;

    private H2Store() {
    }

    /**
     * 删除库中的全部表、数据和 id 序列。
     */
    public static synchronized void reset() {
        execute("DROP ALL OBJECTS");
        READY_TABLES.clear();
        allTablesReady = false;
        sequenceReady = false;
    }

    /**
     * @return 新的唯一 id
     */
    public static synchronized long nextId() {
        if (!sequenceReady) {
            execute("CREATE SEQUENCE IF NOT EXISTS " + quote(ID_SEQUENCE) + " START WITH " + ID_START);
            sequenceReady = true;
        }
        List<Map<String, Object>> rows = select("SELECT NEXT VALUE FOR " + quote(ID_SEQUENCE), Collections.emptyList());
        return ((Number) rows.get(0).values().iterator().next()).longValue();
    }

    /**
     * 保存（按 id 插入或更新）。没有 id 的对象取新 id 并写回对象。
     */
    public static synchronized void save(EntityMeta meta, DynamicObject[] objects) {
        ensureTable(meta);
        for (DynamicObject object : objects) {
            saveRow(meta, object, null);
        }
    }

    /**
     * 删除这些 id 的行及其分录行。
     */
    public static synchronized void delete(EntityMeta meta, Collection<Long> ids) {
        ensureTable(meta);
        for (Long id : ids) {
            deleteEntries(meta, id);
            update("DELETE FROM " + quote(meta.getTable()) + " WHERE " + quote(meta.getIdColumn()) + " = ?",
                    Collections.singletonList(id));
        }
    }

    /**
     * @param fields      只取这些属性（加上 id），null 为全部属性
     * @param withEntries 是否读取分录
     * @return 满足全部过滤条件的对象
     */
    public static synchronized List<DynamicObject> find(EntityMeta meta, QFilter[] filters, Set<String> fields,
                                                        boolean withEntries) {
        ensureTable(meta);
        DynamicObjectType resultType = meta.getType();
        if (fields != null) {
            List<IDataEntityProperty> props = new ArrayList<>();
            for (IDataEntityProperty prop : meta.getType().getProperties()) {
                if ("id".equals(prop.getName()) || fields.contains(prop.getName())) {
                    props.add(prop);
                }
            }
            resultType = new DynamicObjectType(meta.getName(), props);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : selectRows(meta, null, null)) {
            DynamicObject full = toObject(meta, row, meta.getType());
            if (FilterMatcher.matches(full, filters)) {
                result.add(fields == null ? full : toObject(meta, row, resultType));
            }
        }
        if (withEntries) {
            attachEntries(meta, result, resultType);
        }
        return result;
    }

    /**
     * queryOriginalCollection：每行的键为所选的字段串（去掉空格），引用字段给出 id，多语言给出当前语言文本。
     */
    public static synchronized DynamicObjectCollection queryOriginal(EntityMeta meta, String fields, QFilter[] filters) {
        List<String> tokens = splitFields(fields);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject object : find(meta, filters, null, false)) {
            DynamicObject row = new DynamicObject(meta.getType());
            for (String token : tokens) {
                row.set(token, flatValue(object, token));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * @return 逗号分隔的字段串拆开并去掉空格
     */
    public static List<String> splitFields(String fields) {
        List<String> tokens = new ArrayList<>();
        if (fields != null) {
            for (String token : fields.split(",")) {
                if (!token.trim().isEmpty()) {
                    tokens.add(token.trim());
                }
            }
        }
        return tokens;
    }

    private static Object flatValue(DynamicObject object, String token) {
        Object value = FilterMatcher.value(object, token);
        return value == null && token.endsWith(".id") ? 0L : value;
    }

    /**
     * 引用的加载：按 id 读取一行（含分录）；没有这一行时给出只有 id 的对象。
     */
    static synchronized DynamicObject loadRef(EntityMeta meta, long id) {
        ensureTable(meta);
        List<Map<String, Object>> rows = selectRows(meta, meta.getIdColumn(), id);
        if (rows.isEmpty()) {
            DynamicObject object = new DynamicObject(meta.getType());
            object.set("id", id);
            return object;
        }
        DynamicObject object = toObject(meta, rows.get(0), meta.getType());
        attachEntries(meta, Collections.singletonList(object), meta.getType());
        return object;
    }

    /**
     * 原样执行一条查询 SQL。
     *
     * @return 各行，键为小写的列名
     */
    public static synchronized List<Map<String, Object>> querySql(String sql, Object[] params) {
        ensureAllTables();
        return select(sql, params == null ? Collections.emptyList() : Arrays.asList(params));
    }

    // ---------------------------------------------------------------- tables

    private static void ensureAllTables() {
        if (!allTablesReady) {
            for (String entity : EntityMeta.allEntityNames()) {
                ensureTable(EntityMeta.get(entity));
            }
            allTablesReady = true;
        }
    }

    private static void ensureTable(EntityMeta meta) {
        if (READY_TABLES.contains(meta)) {
            return;
        }
        String table = quote(meta.getTable());
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + quote(meta.getIdColumn()) + " BIGINT)");
        if (meta.getParentColumn() != null) {
            addColumn(table, meta.getParentColumn(), "BIGINT");
        }
        for (EntityMeta.Field field : meta.getFields()) {
            if (field.getEntry() != null) {
                ensureTable(field.getEntry());
            } else {
                addColumn(table, field.getColumn(), columnType(field.getProp()));
            }
        }
        READY_TABLES.add(meta);
    }

    private static void addColumn(String table, String column, String sqlType) {
        execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + quote(column) + " " + sqlType);
    }

    private static String columnType(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp || prop instanceof LongProp) {
            return "BIGINT";
        }
        if (prop instanceof IntegerProp) {
            return "INTEGER";
        }
        if (prop instanceof BooleanProp) {
            return "BOOLEAN";
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "CHARACTER VARYING";
    }

    // ---------------------------------------------------------------- rows

    private static void saveRow(EntityMeta meta, DynamicObject object, Long parentId) {
        long id = object.getLong("id");
        if (id == 0) {
            id = nextId();
            object.set("id", id);
        }
        DynamicObjectType objectType = object.getDataEntityType();
        Map<String, Object> columns = new LinkedHashMap<>();
        for (EntityMeta.Field field : meta.getFields()) {
            if (field.getEntry() == null && objectType.getProperty(field.getName()) != null) {
                columns.put(field.getColumn(), toColumn(field, object));
            }
        }
        if (parentId != null) {
            columns.put(meta.getParentColumn(), parentId);
        }
        columns.put(meta.getIdColumn(), id);
        String names = columns.keySet().stream().map(H2Store::quote).collect(Collectors.joining(", "));
        String marks = columns.keySet().stream().map(column -> "?").collect(Collectors.joining(", "));
        update("MERGE INTO " + quote(meta.getTable()) + " (" + names + ") KEY (" + quote(meta.getIdColumn())
                + ") VALUES (" + marks + ")", new ArrayList<>(columns.values()));
        for (EntityMeta.Field field : meta.getFields()) {
            if (field.getEntry() != null && objectType.getProperty(field.getName()) != null) {
                deleteEntryRows(field.getEntry(), id);
                for (DynamicObject entryRow : object.getDynamicObjectCollection(field.getName())) {
                    saveRow(field.getEntry(), entryRow, id);
                }
            }
        }
    }

    private static void deleteEntries(EntityMeta meta, long parentId) {
        for (EntityMeta.Field field : meta.getFields()) {
            if (field.getEntry() != null) {
                deleteEntryRows(field.getEntry(), parentId);
            }
        }
    }

    private static void deleteEntryRows(EntityMeta entry, long parentId) {
        for (Map<String, Object> row : selectRows(entry, entry.getParentColumn(), parentId)) {
            deleteEntries(entry, toLong(row.get(entry.getIdColumn())));
        }
        update("DELETE FROM " + quote(entry.getTable()) + " WHERE " + quote(entry.getParentColumn()) + " = ?",
                Collections.singletonList(parentId));
    }

    private static void attachEntries(EntityMeta meta, List<DynamicObject> owners, DynamicObjectType ownerType) {
        if (owners.isEmpty()) {
            return;
        }
        for (EntityMeta.Field field : meta.getFields()) {
            EntityMeta entry = field.getEntry();
            if (entry == null || ownerType.getProperty(field.getName()) == null) {
                continue;
            }
            Map<Long, List<DynamicObject>> byParent = new HashMap<>();
            List<DynamicObject> allRows = new ArrayList<>();
            for (Map<String, Object> row : selectRows(entry, null, null)) {
                DynamicObject entryRow = toObject(entry, row, entry.getType());
                byParent.computeIfAbsent(toLong(row.get(entry.getParentColumn())),
                        key -> new ArrayList<>()).add(entryRow);
                allRows.add(entryRow);
            }
            for (DynamicObject owner : owners) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.addAll(byParent.getOrDefault(owner.getLong("id"), Collections.emptyList()));
                owner.set(field.getName(), collection);
            }
            attachEntries(entry, allRows, entry.getType());
        }
    }

    private static DynamicObject toObject(EntityMeta meta, Map<String, Object> row, DynamicObjectType type) {
        DynamicObject object = new DynamicObject(type);
        object.set("id", toLong(row.get(meta.getIdColumn())));
        for (EntityMeta.Field field : meta.getFields()) {
            if (field.getEntry() == null && type.getProperty(field.getName()) != null) {
                object.set(field.getName(), fromColumn(field.getProp(), row.get(field.getColumn())));
            }
        }
        return object;
    }

    private static Object fromColumn(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            long id = toLong(value);
            return id == 0 ? null : new LazyRef(((BasedataProp) prop).getBaseEntityId(), id);
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mulProp = (MulBasedataProp) prop;
            MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection();
            if (value != null) {
                for (Object idValue : JSON.parseArray((String) value)) {
                    long id = toLong(idValue);
                    DynamicObject item = new DynamicObject(mulProp.getDynamicCollectionItemPropertyType());
                    item.set("fbasedataid", new LazyRef(mulProp.getBaseEntityId(), id));
                    item.set("fbasedataid_id", id);
                    items.add(item);
                }
            }
            return items;
        }
        if (prop instanceof MuliLangTextProp) {
            if (value == null) {
                return null;
            }
            LocaleString text = new LocaleString();
            JSON.parseObject((String) value).forEach((lang, langText) ->
                    text.put(lang, langText == null ? null : langText.toString()));
            return text;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static Object toColumn(EntityMeta.Field field, DynamicObject object) {
        IDataEntityProperty prop = field.getProp();
        String name = field.getName();
        if (prop instanceof BasedataProp) {
            return object.getLong(name + ".id");
        }
        if (prop instanceof MulBasedataProp) {
            JSONArray ids = new JSONArray();
            for (Object item : collection(object.get(name))) {
                long id = item instanceof DynamicObject ? ((DynamicObject) item).getLong("fbasedataid.id") : toLong(item);
                if (id != 0) {
                    ids.add(id);
                }
            }
            return ids.toJSONString();
        }
        if (prop instanceof MuliLangTextProp) {
            Object value = object.get(name);
            if (value == null) {
                return null;
            }
            return value instanceof Map ? JSON.toJSONString(value)
                    : JSON.toJSONString(new LocaleString(value.toString()));
        }
        if (prop instanceof LongProp) {
            return object.getLong(name);
        }
        if (prop instanceof IntegerProp) {
            return object.getInt(name);
        }
        if (prop instanceof BooleanProp) {
            return object.getBoolean(name);
        }
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            Date date = object.getDate(name);
            return date == null ? null : new Timestamp(date.getTime());
        }
        return object.getString(name);
    }

    private static Collection<?> collection(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Collections.emptyList();
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    // ---------------------------------------------------------------- JDBC

    private static List<Map<String, Object>> selectRows(EntityMeta meta, String column, Object value) {
        if (column == null) {
            return select("SELECT * FROM " + quote(meta.getTable()) + " ORDER BY _ROWID_", Collections.emptyList());
        }
        return select("SELECT * FROM " + quote(meta.getTable()) + " WHERE " + quote(column) + " = ? ORDER BY _ROWID_",
                Collections.singletonList(value));
    }

    private static List<Map<String, Object>> select(String sql, List<Object> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void update(String sql, List<Object> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void execute(String sql) {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.toUpperCase(Locale.ROOT) + "\"";
    }
}
