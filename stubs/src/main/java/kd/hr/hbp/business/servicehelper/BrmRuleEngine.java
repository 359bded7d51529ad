// Stand-in for the remote rule engine reached through HRMServiceHelper.invokeHRMPService("brm", ...): policies are brm_policyrule rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 进程内规则引擎：每条策略规则存为一行 brm_policyrule {policyid, rulenumber, ruleorder, filtercondition,
 * filterresult}。条件文本为 {param, operators "==", value} 的 JSON 列表，全部成立才命中。
 */
class BrmRuleEngine {

    private static final String ENTITY = "brm_policyrule";

    private static final HRBaseServiceHelper RULE_HELPER = new HRBaseServiceHelper(ENTITY);

    @SuppressWarnings("unchecked")
    static Object invoke(String service, String method, Object[] args) {
        switch (service + "." + method) {
            case "IBRMPolicyService.addPolicy":
                return addPolicy((Map<String, Object>) args[0]);
            case "IBRMPolicyService.deletePolicy":
                RULE_HELPER.deleteByFilter(new QFilter[]{new QFilter("policyid", "in", args[0])});
                return null;
            case "IBRMRuleService.batchCallRuleEngineForOriginal":
                return batchCall((List<Map<String, Object>>) args[0]);
            default:
                throw new KDException(new ErrorCode("BrmRuleEngine", "Unknown service brm/" + service + "." + method));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> addPolicy(Map<String, Object> policy) {
        long policyId = ORM.create().genLongId(ENTITY);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> rule : (List<Map<String, Object>>) policy.get("entryrulelist")) {
            String condition = (String) rule.get("filtercondition");
            try {
                parseConditions(condition);
            } catch (RuntimeException e) {
                return response("400");
            }
            DynamicObject row = RULE_HELPER.generateEmptyDynamicObject();
            row.set("policyid", policyId);
            row.set("rulenumber", rule.get("rulenumber"));
            row.set("ruleorder", rule.get("ruleorder"));
            row.set("filtercondition", condition);
            row.set("filterresult", rule.get("filterresult"));
            rows.add(row);
        }
        RULE_HELPER.save(rows.toArray(new DynamicObject[0]));
        Map<String, Object> added = response("200");
        added.put("policyId", policyId);
        return added;
    }

    /**
     * 每个入参一条结果；各策略按规则顺序取第一条命中的规则，命中的策略带 ruleResults(命中规则的编码)。
     */
    private static List<Map<String, Object>> batchCall(List<Map<String, Object>> inputs) {
        DynamicObjectCollection rows = RULE_HELPER.queryOriginalCollection(
                "id,policyid,rulenumber,ruleorder,filtercondition", new QFilter[0]);
        Map<Long, List<DynamicObject>> rulesByPolicy = rows.stream()
                .sorted(Comparator.comparingLong((DynamicObject row) -> row.getLong("policyid"))
                        .thenComparingInt(row -> row.getInt("ruleorder")))
                .collect(Collectors.groupingBy(row -> row.getLong("policyid"), LinkedHashMap::new,
                        Collectors.toList()));
        Map<Long, List<JSONObject>> conditionsByRule = new HashMap<>(rows.size());
        rows.forEach(row -> conditionsByRule.put(row.getLong("id"), parseConditions(row.getString("filtercondition"))));

        List<Map<String, Object>> results = new ArrayList<>(inputs.size());
        for (Map<String, Object> input : inputs) {
            List<Map<String, Object>> policyResults = new ArrayList<>();
            rulesByPolicy.values().forEach(rules -> rules.stream()
                    .filter(rule -> conditionsByRule.get(rule.getLong("id")).stream().allMatch(c -> holds(input, c)))
                    .findFirst()
                    .ifPresent(rule -> policyResults.add(Collections.singletonMap("ruleResults", rule.getString("rulenumber")))));
            Map<String, Object> result = new HashMap<>();
            result.put("serialNumber", input.get("serialNumber"));
            result.put("responseCode", "200");
            result.put("policyResults", policyResults);
            results.add(result);
        }
        return results;
    }

    private static List<JSONObject> parseConditions(String text) {
        return ((JSONArray) JSON.parse(text)).stream().map(condition -> (JSONObject) condition).collect(Collectors.toList());
    }

    /**
     * 入参中 param 的值与条件的 value 文本相同时成立。
     */
    private static boolean holds(Map<String, Object> input, JSONObject condition) {
        String operator = condition.getString("operators");
        if (!"==".equals(operator)) {
            throw new KDException(new ErrorCode("BrmRuleEngine", "Unknown operator " + operator));
        }
        return text(input.get(condition.getString("param"))).equals(text(condition.get("value")));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static Map<String, Object> response(String resultCode) {
        Map<String, Object> response = new HashMap<>();
        response.put("resultCode", resultCode);
        return response;
    }
}
