/*
 * Checks that base data referenced by bill entry rows is usable by the bill's business unit. A
 * builder collects the unit, the rows, the cooperation entry objects and three property-keyed
 * maps. check walks the entity-type map, gathers distinct referenced ids per property and loads
 * those records with one query per property. It appends a prompt for each disabled record and each
 * record created by another unit. Call check before getResult, since results are produced only
 * there.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 基础资料按业务单元的可用性校验
 * 分录行引用的基础资料停用（enable 为 "0"），或其创建组织（createorg）不为空且不是单据的业务单元时，校验不通过。
 * 同一属性的同一基础资料只提示一次。
 */
public class BaseDataWithBusinessUnitCheck {

    /** 业务单元名称 */
    private final String orgName;

    /** 业务单元id */
    private final long orgId;

    /** 带协作关系分录的行 */
    private final DynamicObject[] coopRelEntry;

    /** 资源所属项目，如 "odc-homs-business" */
    private final String systemType;

    /** 协作关系分录标识，属性名以 分录标识 + "." 开头的从 coopRelEntry 中取值 */
    private final String entryEntityName;

    /** 待校验的分录行 */
    private final List<DynamicObjectCollection> checkDynamicCollectionObjects;

    /** 属性 -> 显示名称 */
    private final Map<String, String> metaPropToDescription;

    /** 属性 -> 基础资料实体 */
    private final Map<String, String> metaPropToEntityType;

    /** 属性 -> 资源编码 */
    private final Map<String, String> metaPropToResourceId;

    /**
     * check never clears this list, so calling check twice yields every prompt twice.
     */
    private final List<CalibratorBean> result = new ArrayList<>();

    /**
     * Copies references only; the maps, the row list and the entry array stay shared with the
     * builder and with whoever supplied them.
     */
    private BaseDataWithBusinessUnitCheck(BaseDataWithBusinessUnitCheckBuilder builder) {
        this.orgName = builder.orgName;
        this.orgId = builder.orgId;
        this.coopRelEntry = builder.coopRelEntry;
        this.systemType = builder.systemType;
        this.entryEntityName = builder.entryEntityName;
        this.checkDynamicCollectionObjects = builder.checkDynamicCollectionObjects;
        this.metaPropToDescription = builder.metaPropToDescription;
        this.metaPropToEntityType = builder.metaPropToEntityType;
        this.metaPropToResourceId = builder.metaPropToResourceId;
    }

    /**
     * 执行校验，结果由 getResult 取得
     */
    public BaseDataWithBusinessUnitCheck check() {
        // The entity-type map drives the loop, so a property present only in the description or
        // resource maps is never checked. Properties are processed in the map's iteration order,
        // which is insertion order for the builder's default.
        for (Map.Entry<String, String> propEntity : metaPropToEntityType.entrySet()) {
            String prop = propEntity.getKey();
            Set<Long> ids = collectIds(prop);
            // Skipping here avoids an in query with an empty id list when no row references this
            // property.
            if (ids.isEmpty()) {
                continue;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(propEntity.getValue());
            // Because the ids come from a set, each record is loaded and reported at most once per
            // property, even when many rows use it.
            DynamicObjectCollection baseDataColl = helper.queryOriginalCollection("id,name,enable,createorg",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))});
            String description = metaPropToDescription.get(prop);
            String resourceId = metaPropToResourceId.get(prop);
            for (DynamicObject baseData : baseDataColl) {
                String name = baseData.getString("name");
                // The two checks are independent, so a disabled record created by another unit
                // produces two prompts.
                if ("0".equals(baseData.getString("enable"))) {
                    result.add(new CalibratorBean(resourceId,
                            ResManager.loadKDString("%1$s“%2$s”已停用，请修改。",
                                    "BaseDataWithBusinessUnitCheck_0", systemType),
                            new Object[]{description, name}));
                }
                // A createorg of 0 means no creating unit is recorded, and the record passes. For
                // example, with orgId 100, createorg 0 or 100 passes, and 200 gives the
                // out-of-range prompt.
                long createOrgId = baseData.getLong("createorg");
                if (createOrgId != 0L && createOrgId != orgId) {
                    result.add(new CalibratorBean(resourceId,
                            ResManager.loadKDString("%1$s“%2$s”不在业务单元“%3$s”的可用范围内，请修改。",
                                    "BaseDataWithBusinessUnitCheck_1", systemType),
                            new Object[]{description, name, orgName}));
                }
            }
        }
        return this;
    }

    public List<CalibratorBean> getResult() {
        return result;
    }

    /**
     * 收集属性引用的基础资料id（按出现顺序）
     */
    private Set<Long> collectIds(String prop) {
        // LinkedHashSet drops duplicates but keeps first-seen order, which is the order the ids go
        // into the query.
        Set<Long> ids = new LinkedHashSet<>();
        String entryPrefix = entryEntityName + ".";
        // A property prefixed with the cooperation entry name is read, with the prefix stripped,
        // from that sub-entry of each coopRelEntry object; for entry name "e", the property "e.f"
        // reads field "f". All other properties are read directly from every row of every checked
        // collection.
        if (entryEntityName != null && prop.startsWith(entryPrefix)) {
            String field = prop.substring(entryPrefix.length());
            if (coopRelEntry != null) {
                for (DynamicObject dy : coopRelEntry) {
                    for (DynamicObject row : dy.getDynamicObjectCollection(entryEntityName)) {
                        addId(ids, row, field);
                    }
                }
            }
        } else {
            for (DynamicObjectCollection coll : checkDynamicCollectionObjects) {
                for (DynamicObject row : coll) {
                    addId(ids, row, prop);
                }
            }
        }
        return ids;
    }

    private static void addId(Set<Long> ids, DynamicObject row, String field) {
        // 合并、拆分行只带 changescene、changereason，其余属性不在行上
        if (!row.containsProperty(field)) {
            return;
        }
        // Reads the referenced record's id through the property path; 0 means the reference is
        // empty, and that id is not collected.
        long id = row.getLong(field + ".id");
        if (id != 0L) {
            ids.add(id);
        }
    }

    /**
     * 校验构建器
     */
    public static class BaseDataWithBusinessUnitCheckBuilder {

        private String orgName;

        private long orgId;

        private DynamicObject[] coopRelEntry;

        private String systemType;

        private String entryEntityName;

        /**
         * Final and appended to, never replaced, so addAllCheckDynamicCollectionObject can be
         * called repeatedly to add more collections.
         */
        private final List<DynamicObjectCollection> checkDynamicCollectionObjects = new ArrayList<>();

        /**
         * Defaults are empty ordered maps, so check can run without them; the setters below
         * replace a map rather than merge into it.
         */
        private Map<String, String> metaPropToDescription = new LinkedHashMap<>();

        private Map<String, String> metaPropToEntityType = new LinkedHashMap<>();

        private Map<String, String> metaPropToResourceId = new LinkedHashMap<>();

        public BaseDataWithBusinessUnitCheckBuilder orgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder orgId(long orgId) {
            this.orgId = orgId;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder coopRelEntry(DynamicObject[] coopRelEntry) {
            this.coopRelEntry = coopRelEntry;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder systemType(String systemType) {
            this.systemType = systemType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder entryEntityName(String entryEntityName) {
            this.entryEntityName = entryEntityName;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder addAllCheckDynamicCollectionObject(List<DynamicObjectCollection> collections) {
            this.checkDynamicCollectionObjects.addAll(collections);
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToDescription(Map<String, String> metaPropToDescription) {
            this.metaPropToDescription = metaPropToDescription;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToEntityType(Map<String, String> metaPropToEntityType) {
            this.metaPropToEntityType = metaPropToEntityType;
            return this;
        }

        public BaseDataWithBusinessUnitCheckBuilder metaPropToResourceId(Map<String, String> metaPropToResourceId) {
            this.metaPropToResourceId = metaPropToResourceId;
            return this;
        }

        /**
         * Each build hands the same row list instance to the new checker, so collections added to
         * this builder afterwards also reach checkers already built.
         */
        public BaseDataWithBusinessUnitCheck build() {
            return new BaseDataWithBusinessUnitCheck(this);
        }
    }
}
