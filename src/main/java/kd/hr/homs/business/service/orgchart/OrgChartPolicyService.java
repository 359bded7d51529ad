/*
 * Wraps the remote BRM policy and rule services used for org chart card color schemes: addPolicy
 * registers a one-rule policy built around the caller's filter condition, delPolicy removes a
 * policy by id, and batchCallRuleEngine sends parameter maps to the rule engine and returns the
 * serial numbers of matched inputs. Every remote call goes through
 * HRMServiceHelper.invokeHRMPService to the "brm" app. Matching is decided per result by
 * sceneResultIsMatch. An empty rule-engine reply, or a single non-200 result, aborts the whole
 * call with a KDException through throwCallRuleException.
 */
package kd.hr.homs.business.service.orgchart;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;

/**
 * 组织架构图-策略执行服务
 *
 */
public class OrgChartPolicyService {

    private static Log LOG = LogFactory.getLog(OrgChartPolicyService.class);

    // 策略的创建组织及适用业务单元
    public static final Long BU = 100000L;

    /**
     * 根据策略ID删除策略
     *
     * @param policyId 策略ID
     */
    public void delPolicy(final Long policyId) {
        // Null or zero ids return at once without any remote call; zero is also what addPolicy
        // returns on failure.
        if (policyId == null || policyId.longValue() == 0) {
            return;
        }
        LOG.info("del_policy_start");
        // Any exception from the remote delete is only logged and not rethrown, so the caller gets
        // no signal whether the policy was removed.
        try {
            HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "deletePolicy",
                    new Object[]{Collections.singletonList(policyId)});
        } catch (Exception e) {
            LOG.error("del_policy_error");
        }
        LOG.info("del_policy_over");
    }

    /**
     * 根据传入参数，新增一条策略
     *
     * @param ruleMapString 规则匹配条件
     * @return 返回新增的策略ID，失败时返回0
     */
    public Long addPolicy(final String ruleMapString) {

        // The generated id makes the policy number and name distinct on each call, e.g. id 123
        // gives number ORGCHART123 and name card_color_schema123; the same name and number are
        // reused for the single rule below.
        long id = ORM.create().genLongId("homs_orgchart_new");
        String number = "ORGCHART" + id;
        String name = "card_color_schema" + id;
        long org = BU;
        // 规则结果
        String results =
            "{\"resultList\":[{\"index\":0,\"displayParam\":\" \",\"param\":\"ismatch\",\"paramType\":\"boolean\",\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\" \",\"value\":\"false\",\"dateFormat\":\"\"}]}";

        // 策略规则
        final Map<String, Object> rule = Maps.newHashMapWithExpectedSize(8);
        // 规则名称
        rule.put("rulename", name);
        // 规则编号
        rule.put("rulenumber", number);
        // 规则顺序
        rule.put("ruleorder", 1);
        // 条件
        rule.put("filtercondition", ruleMapString);
        // 结果
        String filterresult =
            "{\"resultList\":[{\"index\":0,\"displayParam\":\" \",\"param\":\"ismatch\",\"paramType\":\"boolean\",\"operators\":\"==\",\"valueType\":\"2\",\"displayValue\":\" \",\"value\":\"true\",\"dateFormat\":\"\"}]}";
        // The rule's result sets ismatch to true, while the policy-level results string above
        // carries the same parameter with value false.
        rule.put("filterresult", filterresult);
        final List<Map<String, Object>> entryrulelist = Collections.singletonList(rule);

        // 适用业务单元
        final Map<String, Object> entrybu = Maps.newHashMapWithExpectedSize(8);
        // The policy is bound to the fixed unit BU only, with containssub false so subordinate
        // units are not included.
        entrybu.put("entitybu", org);
        entrybu.put("containssub", false);
        final List<Map<String, Object>> entrybulist = Collections.singletonList(entrybu);

        // 策略
        final Map<String, Object> policyMap = Maps.newHashMapWithExpectedSize(16);
        // 策略名称
        policyMap.put("name", name);
        // 策略编号
        policyMap.put("number", number);
        // 创建组织
        policyMap.put("createbu", org);
        // 主应用
        policyMap.put("bizappid", "217WYC/L9U7E");
        // 适用场景，填BRM的场景Id
        policyMap.put("scene", 1891380309275109376L);
        // 结果描述
        policyMap.put("results", results);
        // 规则列表
        policyMap.put("entryrulelist", entryrulelist);
        // 业务单元
        policyMap.put("entrybulist", entrybulist);

        LOG.info("add_policy_start");
        // 新增策略
        final Map<String, Object> responseMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
            "brm", "IBRMPolicyService", "addPolicy", new Object[] {policyMap});
        LOG.info("add_policy_end, responseMap{}", responseMap);
        // Success requires resultCode "200", and the new id is then parsed from policyId; a null
        // response or any other code falls through and returns 0.
        if (responseMap != null && HRStringUtils.equals(responseMap.get("resultCode").toString(), "200")) {
            return Long.valueOf(responseMap.get("policyId").toString());
        }

        LOG.info("add_policy_over");
        return 0L;

    }

    /**
     * 根据场景回调结果，筛选出符合条件的数据
     * 
     * @param sceneResultList 场景批量回调结果
     * @param serialNumberToSmMap 入参序列号与结果模型的Map
     * @param <T> 结果模型
     * @return 返回符合条件的数据
     */
    @SuppressWarnings("unchecked")
    private <T> List getMatchRuleResult(final List<Map<String, Object>> sceneResultList,
        final Map<String, T> serialNumberToSmMap) {
        LOG.info("batchCallRuleEngineForOriginal_result ={}", sceneResultList);
        // A null or empty reply for a batch is treated as a rule-engine failure and throws instead
        // of returning no matches.
        if (CollectionUtils.isEmpty(sceneResultList)) {
            throwCallRuleException();
        }
        List<T> matchData = Lists.newArrayListWithExpectedSize(sceneResultList.size());
        for (Map<String, Object> sceneResult : sceneResultList) {
            if (sceneResultIsMatch(sceneResult)) {
                // 获取单个入参中的序列号
                String serialNumber = sceneResult.get("serialNumber").toString();
                // The serial number in each matched result is used to look up the caller's model,
                // so results are returned in reply order, not input order.
                matchData.add(serialNumberToSmMap.get(serialNumber));
            }
        }
        return matchData;
    }

    /**
     * 根据回调结果的responseCode，是否存在policyResults，判断该条规则引擎的最终结果是否匹配
     * 
     * @param sceneResult 规则引擎回调结果
     * @return 匹配返回true，否则返回false
     */
    private boolean sceneResultIsMatch(final Map<String, Object> sceneResult) {
        // One null result or one responseCode other than "200" aborts the whole batch, discarding
        // matches already found.
        if (sceneResult == null || !HRStringUtils.equals(sceneResult.get("responseCode").toString(), "200")) {
            throwCallRuleException();
        }
        List<Map<String, Object>> policyResultList = (List<Map<String, Object>>)sceneResult.get("policyResults");
        if (CollectionUtils.isEmpty(policyResultList)) {
            // 最终结果为不匹配
            return false;
        }
        // Only the first policy result is examined; an empty list means no match.
        Map<String, Object> policyResultMap = policyResultList.get(0);
        // 策略不存在此key值，说明该条记录规则引擎的最终结果是不匹配的
        return policyResultMap.containsKey("ruleResults");
    }

    /**
     * 抛出调用规则引擎异常
     */
    private void throwCallRuleException() {
        throw new KDException(new ErrorCode("kd.hr.homs.business.service.orgchart.OrgChartPolicyService",
            ResManager.loadKDString("调用规则引擎失败。", "OrgChartPolicyService_0", "odc-homs-business", new Object[0])),
            new Object[0]);
    }

    /**
     * 调用规则引擎
     * 
     * @param paramBoList 规则引擎参数BO
     * @return 所有被规则命中的记录
     */
    public List<String> batchCallRuleEngine(final List<OrgChartColorSchemaCallRuleEngineParamBo> paramBoList) {
        // Each serial number maps to itself, so getMatchRuleResult hands back the serial numbers
        // of matched inputs.
        List<Map<String, Object>> paramList = Lists.newArrayListWithExpectedSize(paramBoList.size());
        // 序列号与结果的映射，用于根据回调结果中的序列号取回对应结果
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(paramBoList.size());
        for (OrgChartColorSchemaCallRuleEngineParamBo paramBo : paramBoList) {
            paramList.add(paramBo.toParamMap());
            resultMap.put(paramBo.getSerialNumber(), paramBo.getSerialNumber());
        }
        // 每批最多500条调用规则引擎
        List<List<Map<String, Object>>> paramListList = Lists.partition(paramList, 500);
        List<String> result = Lists.newArrayListWithExpectedSize(paramBoList.size());
        // Lists.partition gives consecutive slices of at most 500, e.g. 1200 inputs make calls of
        // 500, 500 and 200, and the matches of each batch are appended in turn.
        for (List<Map<String, Object>> param : paramListList) {
            List<Map<String, Object>> sceneResult =
                (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService("brm",
                    "IBRMRuleService", "batchCallRuleEngineForOriginal", 
                    new Object[] {param});
            result.addAll(getMatchRuleResult(sceneResult, resultMap));
        }
        return result;
    }

}
