/*
 * Maps each entry of the batch organization change bill to a key, a change-type code, a localized
 * display name and a change-type id, and offers static lookups that scan values() in declaration
 * order. The two WithExt lookups also ask an IOrgBatchBillServiceExtend plugin, built through
 * PluginProxy with DefaultOrgBatchBillServiceExtend as the fallback, for extra entries. That
 * plugin returns a map from entity name to a parameter map, whose "entryentity" and "changetype"
 * keys are read here. The setters change the enum constants themselves, which are singletons, so
 * any change is seen by every caller.
 */
package kd.hr.homs.business.service.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.ext.function.DefaultOrgBatchBillServiceExtend;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

/**
 * 批量变更单据分录实体列表
 */
public enum EntryEntityEnum {

    /**
     * Declaration order fixes the order of keys returned by getEntryKeys.
     */
    addEntry("entryentity_add", "add", new MultiLangEnumBridge("新设组织", "EntryEntityEnum_0", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_TYPE_ADD),
    parentEntry("entryentity_parent", "parent", new MultiLangEnumBridge("调整上级", "EntryEntityEnum_1", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_TYPE_PARENT),
    infoEntry("entryentity_info", "info", new MultiLangEnumBridge("变更信息", "EntryEntityEnum_2", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_TYPE_INFO),
    disableEntry("entryentity_disable", "disable", new MultiLangEnumBridge("停用组织", "EntryEntityEnum_3", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_SCENE_DISABLE),
    mergeEntry("entryentity_merge", "merge", new MultiLangEnumBridge("合并组织", "EntryEntityEnum_4", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_TYPE_MERGE),
    splitEntry("entryentity_split", "split", new MultiLangEnumBridge("拆分组织", "EntryEntityEnum_5", "odc-homs-business"), OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);

    private String entryKey;

    /**
     * Also used as a field prefix, for example "add" becomes "add_" in getPrefixByEntryKey, and as
     * the lookup key in getEntryNameByChangeType.
     */
    private String changeType;

    private MultiLangEnumBridge entryNameBridge;

    private Long changeTypeId;

    EntryEntityEnum(String entryKey, String changeType, MultiLangEnumBridge entryNameBridge, Long changeTypeId) {
        this.entryKey = entryKey;
        this.changeType = changeType;
        this.entryNameBridge = entryNameBridge;
        this.changeTypeId = changeTypeId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * The change applies to the shared constant, so every later lookup sees the new key.
     */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * Loads the localized text on each call, so the result follows the current language and is not
     * cached.
     */
    public String getEntryName() {
        return entryNameBridge.loadKDString();
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    /**
     * Builds a new mutable list of the six built-in keys on each call, so callers may append to
     * it.
     */
    public static List<String> getEntryKeys() {
        EntryEntityEnum[] enums = values();
        List<String> list = new ArrayList<>(enums.length);
        for (EntryEntityEnum entryEntityEnum : enums) {
            list.add(entryEntityEnum.getEntryKey());
        }
        return list;
    }

    //返回扩展后的分录标识列表
    public static List<String> getEntryKeysWithExt(){
        // The list from getEntryKeys is new on each call, so adding extension keys here does not
        // affect later calls.
        List<String> entryKeys = getEntryKeys();
        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, DefaultOrgBatchBillServiceExtend.class.getName());
        // The lambda's return value is not used; it only appends to entryKeys.
        extendPluginProxy.callReplace(plugin->{
            Map<String, Map<String, Object>> entityParamMap = plugin.getBatchBillExtendParam();
            if(!CollectionUtils.isEmpty(entityParamMap)){
                entityParamMap.forEach((entityName, param)->{
                    // Parameter maps that are empty or lack a non-empty "entryentity" are skipped,
                    // and duplicates are not filtered, so an extension that returns
                    // "entryentity_add" makes that key appear twice.
                    if(!CollectionUtils.isEmpty(param) && !ObjectUtils.isEmpty(param.get("entryentity"))){
                        entryKeys.add((String) param.get("entryentity"));
                    }
                });
            }
            return null;
        });
        return entryKeys;
    }

    public static String getEntryKeyByChangeTypeIdWithExt(Long changeTypeId){
        // Built-in entries are checked first, and the plugin is consulted only when none of them
        // matches the id.
        EntryEntityEnum[] enums = values();
        for (EntryEntityEnum entryEnum : enums) {
            if (entryEnum.getChangeTypeId().equals(changeTypeId)) {
                return entryEnum.getEntryKey();
            }
        }
        PluginProxy<IOrgBatchBillServiceExtend> extendPluginProxy = PluginProxy.create(new DefaultOrgBatchBillServiceExtend(), IOrgBatchBillServiceExtend.class, DefaultOrgBatchBillServiceExtend.class.getName());
        // The holder lets the lambda pass a result out; its initial value is returned when no
        // extension entry matches.
        AtomicReference<String> entryEntity = new AtomicReference<>("");
        extendPluginProxy.callReplace(plugin->{
            Map<String, Map<String, Object>> entityParamMap = plugin.getBatchBillExtendParam();
            if(!CollectionUtils.isEmpty(entityParamMap)){
                for(Map.Entry<String, Map<String, Object>> entry : entityParamMap.entrySet()){
                    Map<String, Object> param = entry.getValue();
                    if(CollectionUtils.isEmpty(param)){
                        continue;
                    }
                    // If several extension entries share the id, each match overwrites the last,
                    // so the final match in map iteration order wins.
                    Long changeTypeIdExt = (Long) param.get("changetype");
                    if(changeTypeId.equals(changeTypeIdExt)){
                        entryEntity.set((String) param.get("entryentity"));
                    }
                }
            }
            return null;
        });

        return entryEntity.get();
    }

    /**
     * For example, "entryentity_parent" yields "parent_"; extension keys and unknown keys yield
     * null.
     */
    public static String getPrefixByEntryKey(String entryKey) {
        EntryEntityEnum[] enums = values();
        for (EntryEntityEnum entryEntityEnum : enums) {
            if (HRStringUtils.equals(entryEntityEnum.getEntryKey(), entryKey)) {
                return entryEntityEnum.getChangeType() + "_";
            }
        }
        return null;
    }

    /**
     * For example, "merge" yields the localized name of mergeEntry; a code with no match yields
     * null.
     */
    public static String getEntryNameByChangeType(String changeType) {
        EntryEntityEnum[] entryEnums = values();
        for (EntryEntityEnum entityEnum : entryEnums){
            if(HRStringUtils.equals(entityEnum.getChangeType(), changeType)){
                return entityEnum.getEntryName();
            }
        }
        return null;
    }
}
