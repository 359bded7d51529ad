// The stand-in's own data set loader: puts a JSON data set into the store through the ORM save path.
package kd.bos.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

/**
 * 数据集加载：<code>{ "实体标识": [ {行}, ... ], ... }</code>，每行经存储的保存路径按实体元数据写入
 * （日期和分录在这里转换，其余的值由保存按字段类型转换）。
 * <ul>
 * <li>引用写 id（数字），多选基础资料写 id 数组，分录写行对象数组；</li>
 * <li>多语言写 {"zh_CN": ".."} 或普通字符串；</li>
 * <li>日期写 "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss"，布尔写 true/false；</li>
 * <li>没有 id 的行取新 id；行中出现元数据没有的字段时报错。</li>
 * </ul>
 */
public final class DataSetLoader {

    private DataSetLoader() {
    }

    /**
     * @param jsonText 数据集 JSON 文本
     */
    public static void load(String jsonText) {
        JSONObject dataSet = JSON.parseObject(jsonText);
        for (String entity : dataSet.keySet()) {
            EntityMeta meta = EntityMeta.get(entity);
            JSONArray rows = dataSet.getJSONArray(entity);
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                objects[i] = toObject(meta, rows.getJSONObject(i));
            }
            H2Store.save(meta, objects);
        }
    }

    /**
     * 删除全部表和数据（测试开始前调用）。
     */
    public static void reset() {
        H2Store.reset();
    }

    private static DynamicObject toObject(EntityMeta meta, JSONObject row) {
        DynamicObject object = new DynamicObject(meta.getType());
        for (Map.Entry<String, Object> cell : row.entrySet()) {
            String name = cell.getKey();
            EntityMeta.Field field = meta.getField(name);
            if (field == null && !"id".equals(name)) {
                throw new IllegalArgumentException("data set: " + meta.getName() + " has no field " + name);
            }
            object.set(name, field == null ? cell.getValue() : convert(field, cell.getValue()));
        }
        return object;
    }

    private static Object convert(EntityMeta.Field field, Object value) {
        if (field.getEntry() != null) {
            DynamicObjectCollection entryRows = new DynamicObjectCollection();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                entryRows.add(toObject(field.getEntry(), array.getJSONObject(i)));
            }
            return entryRows;
        }
        if (field.getProp() instanceof DateProp || field.getProp() instanceof DateTimeProp) {
            return parseDate(value.toString());
        }
        return value;
    }

    private static Date parseDate(String text) {
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("data set: not a date (" + pattern + "): " + text, e);
        }
    }
}
