/*
 * Checks that the base-data fields on an organization batch bill reference valid records, using a
 * business-unit-aware base-data check. The check method gathers the rows of the add, info, parent
 * and disable entries. It then appends rebuilt rows for the source organizations of merge and
 * split entries. It also loads the cooperation-relation data of the first four entries' rows. All
 * of this goes to a BaseDataWithBusinessUnitCheck built from three static maps that share the same
 * eleven property keys, and the method returns that check's result list.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchBaseDataWithBuCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Maps each checked property to the entity type its value must belong to; the dotted key
     * addresses the coopreltyp field inside the cooprelentryentity entry rather than a top-level
     * field.
     */
    public static Map<String, String> type2EntityType = new HashMap<String, String>() {
        {
            put("adminorgtype", "haos_adminorgtype");
            put("adminorglayer","haos_adminorglayer");
            put("adminorgfunction","haos_adminorgfunction");
            put("safelevel","haos_safelevel");
            put("safetype","haos_safetype");
            put("companytype","haos_companytype");
            put("departmenttype","haos_departmenttype");
            put("changereason","haos_orgchangereason");
            put("changescene","haos_changescene");
            put("corporateorg","hbss_lawentity");
            put("cooprelentryentity.coopreltyp","haos_teamcoopreltype");
        }
    };
    /**
     * Resource ids per property, identical to the ids used when loading the texts in
     * descriptionMap, so both maps must be edited together.
     */
    public static Map<String, String> resourceMap = new HashMap<String, String>() {
        {
            put("adminorgtype", "OrgBaseDataCheck_1");
            put("adminorglayer", "OrgBaseDataCheck_2");
            put("adminorgfunction", "OrgBaseDataCheck_3");
            put("safelevel", "OrgBaseDataCheck_4");
            put("safetype", "OrgBaseDataCheck_5");
            put("companytype", "OrgBaseDataCheck_6");
            put("departmenttype", "OrgBaseDataCheck_7");
            put("changereason", "OrgBaseDataCheck_8");
            put("changescene", "OrgBaseDataCheck_9");
            put("corporateorg", "OrgBaseDataCheck_10");
            put("cooprelentryentity.coopreltyp", "OrgBaseDataCheck_11");
        }
    };


    /**
     * Localized field names, loaded once when the class initializes, under the same
     * "odc-homs-business" system type that check later passes to the builder.
     */
    public static Map<String, String> descriptionMap = new HashMap<String, String>() {
        {
            put("adminorgtype", ResManager.loadKDString("行政组织类型","OrgBaseDataCheck_1","odc-homs-business", new Object[0]));
            put("adminorglayer", ResManager.loadKDString("行政组织层级","OrgBaseDataCheck_2","odc-homs-business", new Object[0]));
            put("adminorgfunction", ResManager.loadKDString("行政组织职能","OrgBaseDataCheck_3","odc-homs-business", new Object[0]));
            put("safelevel", ResManager.loadKDString("保密等级","OrgBaseDataCheck_4","odc-homs-business", new Object[0]));
            put("safetype", ResManager.loadKDString("保密类型","OrgBaseDataCheck_5","odc-homs-business", new Object[0]));
            put("companytype", ResManager.loadKDString("公司类型","OrgBaseDataCheck_6","odc-homs-business", new Object[0]));
            put("departmenttype", ResManager.loadKDString("部门类型","OrgBaseDataCheck_7","odc-homs-business", new Object[0]));
            put("changereason", ResManager.loadKDString("变动原因","OrgBaseDataCheck_8","odc-homs-business", new Object[0]));
            put("changescene", ResManager.loadKDString("变动场景","OrgBaseDataCheck_9","odc-homs-business", new Object[0]));
            put("corporateorg", ResManager.loadKDString("法律实体","OrgBaseDataCheck_10","odc-homs-business", new Object[0]));
            put("cooprelentryentity.coopreltyp", ResManager.loadKDString("协作类型","OrgBaseDataCheck_11","odc-homs-business", new Object[0]));
        }
    };

    /**
     * Only these four entries are queried for cooperation relations; merge and split rows are
     * handled separately below because their fields use different names.
     */
    private static List<String> entryEntities = Arrays.asList(
            "entryentity_add", "entryentity_info", "entryentity_parent", "entryentity_disable"
    );

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long orgId = targetObject.getLong("org.id");//组织ID
        String orgName = targetObject.getString("org.name");//组织名称

        // Collection order is add, info, parent, disable; the merge and split collections are
        // appended after these.
        List<DynamicObjectCollection> orgCheck = entryEntities.stream().map(targetObject::getDynamicObjectCollection).collect(Collectors.toList());
        // Queries the stored cooperation-type and team values for the ids of every row in the four
        // entries, so the checker sees persisted cooperation data rather than anything on the bill
        // itself.
        DynamicObject[] entryOrgs = OrgBatchValidateHelper.BATCHORGENTITY_HELPER
                .query("cooprelentryentity.coopreltyp, cooprelentryentity.cooporgteam",
                        new QFilter[]{new QFilter("id", "in", orgCheck.stream().flatMap(Collection::stream).map(dy -> dy.getLong("id")).collect(Collectors.toList()))});

        // 补上合并的原组织
        DynamicObjectCollection mergeDys = targetObject.getDynamicObjectCollection("entryentity_merge");
        // 补上分拆原组织
        DynamicObjectCollection splitDys = targetObject.getDynamicObjectCollection("entryentity_split");

        // Merge rows keep their data under merge_-prefixed names, so each is copied into a
        // homs_batchorgentity object under the generic keys the checker reads; a row with
        // merge_origin_id 1001 becomes an object with id 1001 plus its scene and reason.
        DynamicObjectCollection mergeEntityCollection = new DynamicObjectCollection();
        for (DynamicObject mergeDy : mergeDys) {
            DynamicObject mergeDyEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            mergeDyEntity.set("id", mergeDy.getLong("merge_origin_id"));
            mergeDyEntity.set("changescene", mergeDy.getDynamicObject("merge_changescene"));
            mergeDyEntity.set("changereason", mergeDy.getDynamicObject("merge_changereason"));
            mergeEntityCollection.add(mergeDyEntity);
        }
        // Only the id, change scene and change reason are carried over, so only these fields of
        // merge sources are checked.
        orgCheck.add(mergeEntityCollection);
        // Split rows are rebuilt the same way from their split_-prefixed fields.
        DynamicObjectCollection splitEntityCollection = new DynamicObjectCollection();
        for (DynamicObject splitDy : splitDys) {
            DynamicObject splitDyEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            splitDyEntity.set("id", splitDy.getLong("split_origin_id"));
            splitDyEntity.set("changescene", splitDy.getDynamicObject("split_changescene"));
            splitDyEntity.set("changereason", splitDy.getDynamicObject("split_changereason"));
            splitEntityCollection.add(splitDyEntity);
        }
        orgCheck.add(splitEntityCollection);
        // The entry name passed here matches the prefix of the dotted map key, tying the queried
        // cooperation rows to that key; check must run before getResult reads the collected
        // results.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(orgName)
                .orgId(orgId)
                .coopRelEntry(entryOrgs)
                .systemType("odc-homs-business")
                .entryEntityName("cooprelentryentity")
                .addAllCheckDynamicCollectionObject(orgCheck)
                .metaPropToDescription(descriptionMap)
                .metaPropToEntityType(type2EntityType)
                .metaPropToResourceId(resourceMap)
                .build()
                .check()
                .getResult();
    }
}
