/*
 * Static helpers that turn entity metadata and record values into display text for revision logs.
 * getPropertyNameFromEntity picks, for each entity, the fields whose display name has text in the
 * current locale, and getFieldValueByProperty then renders one such field of a record as text,
 * choosing the format from the property type.
 */
package kd.hr.homs.business.service.domain.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织修订日志 辅助类
 */
public class AdminOrgReviseLogHelper {

    /**
     * Holds only static methods, so instances are never needed.
     */
    private AdminOrgReviseLogHelper() {
    }

    /**
     * 获取多个实体的各字段对应的属性（仅含有中文显示名的字段）
     *
     * @param entityNames 实体名称集合
     * @return key=实体名称，value=(key=字段名，value=字段属性)；每个实体都有一项
     */
    public static Map<String, Map<String, IDataEntityProperty>> getPropertyNameFromEntity(Set<String> entityNames) {
        // Every requested entity gets an entry, even when none of its fields qualifies, so lookups
        // by entity name return an empty map rather than null.
        Map<String, Map<String, IDataEntityProperty>> entityPropMap = new HashMap<>(entityNames.size());
        for (String entityName : entityNames) {
            Map<String, IDataEntityProperty> propMap = new HashMap<>(16);
            // Reads the entity's metadata once per entity name; an unknown name fails here, before
            // any map entry is added for it.
            for (IDataEntityProperty prop : MetadataServiceHelper.getDataEntityType(entityName).getProperties()) {
                ILocaleString displayName = prop.getDisplayName();
                // 无显示名的字段不展示
                if (displayName != null && HRStringUtils.isNotEmpty(displayName.getLocaleValue())) {
                    // Keyed by field name, so two properties with the same name would leave only
                    // the later one.
                    propMap.put(prop.getName(), prop);
                }
            }
            entityPropMap.put(entityName, propMap);
        }
        return entityPropMap;
    }

    /**
     * 获取记录上某字段值的显示文本
     *
     * @param record 实体记录
     * @param prop 字段属性
     * @return 显示文本，值为空时返回空串
     */
    public static String getFieldValueByProperty(DynamicObject record, IDataEntityProperty prop) {
        String fieldName = prop.getName();
        Object value = record.get(fieldName);
        // Null is handled first, so none of the type branches below ever sees a missing value.
        if (value == null) {
            return "";
        }
        // 多语言文本取当前语言
        if (prop instanceof MuliLangTextProp) {
            ILocaleString localeString = record.getLocaleString(fieldName);
            return localeString == null || localeString.getLocaleValue() == null ? "" : localeString.getLocaleValue();
        }
        // 日期
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            Date date = record.getDate(fieldName);
            return date == null ? "" : DateUtils.formatDate(date);
        }
        // 基础资料（含人员）取名称
        if (prop instanceof BasedataProp) {
            DynamicObject basedata = record.getDynamicObject(fieldName);
            return basedata == null ? "" : basedata.getString("name");
        }
        // 布尔
        if (value instanceof Boolean) {
            // Booleans become localized yes/no text instead of "true"/"false".
            return (Boolean) value
                    ? ResManager.loadKDString("是", "AdminOrgReviseLogHelper_0", "odc-homs-business")
                    : ResManager.loadKDString("否", "AdminOrgReviseLogHelper_1", "odc-homs-business");
        }
        // Any other value uses its toString form; for example an Integer 3 becomes "3".
        return String.valueOf(value);
    }
}
