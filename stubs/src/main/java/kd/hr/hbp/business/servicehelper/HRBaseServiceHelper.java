// Stand-in for the platform type kd.hr.hbp.business.servicehelper.HRBaseServiceHelper: query, load and save one entity in the stand-in's store.
package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.H2Store;

/**
 * 一个实体的数据服务。过滤条件数组按"并且"组合。
 */
public class HRBaseServiceHelper {

    private final String entityName;

    /**
     * @param entityName 实体标识（元数据在第一次使用时读取）
     */
    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * @param fields 逗号分隔的字段，可带空格；"分录.字段" 取出该分录
     * @return 只含所选属性和 id 的对象，引用为对象
     */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        Set<String> selected = new HashSet<>();
        for (String token : H2Store.splitFields(fields)) {
            int dot = token.indexOf('.');
            selected.add(dot < 0 ? token : token.substring(0, dot));
        }
        return H2Store.find(meta(), filters, selected, true).toArray(new DynamicObject[0]);
    }

    /**
     * @return id 为 pkId 的行（只含所选属性和 id），没有时为 null
     */
    public DynamicObject queryOne(String fields, Object pkId) {
        return queryOne(fields, new QFilter[]{new QFilter("id", "=", pkId)});
    }

    /**
     * @return 第一条满足条件的行（只含所选属性和 id），没有时为 null
     */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] objects = query(fields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * @return 平铺的行：键为所选字段串（去掉空格，带点的保持原样），引用字段给出 id，多语言给出当前语言文本
     */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return H2Store.queryOriginal(meta(), fields, filters);
    }

    /**
     * @return 第一条满足条件的完整对象，没有时为 null
     */
    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> objects = H2Store.find(meta(), new QFilter[]{filter}, null, true);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * @return 满足条件的完整对象（含分录，引用为对象）
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return H2Store.find(meta(), filters, null, true).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !H2Store.find(meta(), filters, null, false).isEmpty();
    }

    /**
     * 按 id 插入或更新；没有 id 的对象取新 id。分录行随父行替换。
     */
    public void save(DynamicObject[] objects) {
        H2Store.save(meta(), objects);
    }

    /**
     * 删除满足条件的行及其分录行。
     */
    public void deleteByFilter(QFilter[] filters) {
        List<Long> ids = H2Store.find(meta(), filters, null, false).stream()
                .map(object -> object.getLong("id"))
                .collect(Collectors.toList());
        H2Store.delete(meta(), ids);
    }

    /**
     * @return 该实体的新对象（全部属性，未设置值，无 id）
     */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(meta().getType());
    }

    /**
     * @return 该分录的新行
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(meta().getField(entryKey).getEntry().getType());
    }

    private EntityMeta meta() {
        return EntityMeta.get(entityName);
    }
}
