/*
 * Maps the four per-organization entries of the batch adjustment page to their page entry name,
 * field prefix and change type id, and answers lookups by prefix with linear scans over the
 * constants. Tab-name lookups by change type go through EntryEntityEnum instead.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 批量调整单页面分录（按组织维护的四个分录）与 homs_batchorgentity 字段的对应
 * 页面字段名为 前缀 + "_" + homs_batchorgentity 字段名，如 parent_name。
 */
public enum BillEntryHelperEnum {

    /**
     * Declaration order is the order every loop here scans, and the order in which
     * getEntryNameExcludeAdd returns names.
     */
    addEntry("entryentity_add", "add", OrgBatchChgBillConstants.CHANGE_TYPE_ADD),
    parentEntry("entryentity_parent", "parent", OrgBatchChgBillConstants.CHANGE_TYPE_PARENT),
    infoEntry("entryentity_info", "info", OrgBatchChgBillConstants.CHANGE_TYPE_INFO),
    disableEntry("entryentity_disable", "disable", OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);

    /**
     * 四个分录共用的 homs_batchorgentity 字段
     */
    private static final List<String> ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "id", "adminorg", "name", "number", "simplename", "parentorg", "adminorgtype", "establishmentdate",
            "corporateorg", "adminorglayer", "adminorgfunction", "companyarea", "city", "workplace", "detailaddress",
            "description", "tobedisableflag"));

    private final String entryName;

    private final String prefix;

    private final Long changeTypeId;

    BillEntryHelperEnum(String entryName, String prefix, Long changeTypeId) {
        this.entryName = entryName;
        this.prefix = prefix;
        this.changeTypeId = changeTypeId;
    }

    /**
     * 前缀（如 "parent"）对应的变动类型id，没有对应时为 null
     */
    public static Long getChangeTypeIdByPrefix(String prefix) {
        for (BillEntryHelperEnum entry : values()) {
            // The first constant with an equal prefix wins. For "info" the result is the info
            // change type id; an unknown prefix falls through to null.
            if (HRStringUtils.equals(entry.prefix, prefix)) {
                return entry.changeTypeId;
            }
        }
        return null;
    }

    /**
     * 除新设组织外的分录标识：entryentity_parent、entryentity_info、entryentity_disable
     */
    public static List<String> getEntryNameExcludeAdd() {
        // Each call builds a new mutable list, so callers may change it without affecting the
        // enum.
        List<String> entryNames = new ArrayList<>(3);
        for (BillEntryHelperEnum entry : values()) {
            if (entry != addEntry) {
                entryNames.add(entry.entryName);
            }
        }
        return entryNames;
    }

    /**
     * 前缀对应分录要写入 homs_batchorgentity 的字段，未知前缀为空列表
     */
    public static List<String> getEntryListByPrefix(String prefix) {
        for (BillEntryHelperEnum entry : values()) {
            if (HRStringUtils.equals(entry.prefix, prefix)) {
                // Every known prefix returns the same shared field list, which is unmodifiable, so
                // a caller that needs to add fields must copy it first.
                return ENTRY_FIELDS;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 变动类型id对应的页签名称，如 "调整上级"；没有对应时为 null
     */
    public static String getEntryDescriptionByChangeType(Long changeTypeId) {
        for (EntryEntityEnum entryEntityEnum : EntryEntityEnum.values()) {
            // equals compares the boxed Long ids by value, whereas == would compare references and
            // could miss equal ids.
            if (entryEntityEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEntityEnum.getEntryName();
            }
        }
        return null;
    }

    /**
     * 变动类型（如 "parent"）对应的页签名称；没有对应时为 null
     */
    public static String getEntryDescriptionByChangeName(String changeType) {
        return EntryEntityEnum.getEntryNameByChangeType(changeType);
    }
}
