// Stand-in for the remote rule engine reached through HRMServiceHelper.invokeHRMPService("brm", ...): policies are brm_policyrule rows.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 * filterresult}。条件文本为 {param, operators, value} 的 JSON 列表(或包含该列表的 JSON 对象)，全部成立才命中。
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
                return response("200");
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
                Map<String, Object> rejected = response("400");
                rejected.put("message", "Invalid filtercondition: " + e.getMessage());
                return rejected;
            }
            DynamicObject row = RULE_HELPER.generateEmptyDynamicObject();
            row.set("id", ORM.create().genLongId(ENTITY));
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
     * 每个入参一条结果；各策略按规则顺序取第一条命中的规则，命中的策略带 ruleResults。
     */
    private static List<Map<String, Object>> batchCall(List<Map<String, Object>> inputs) {
        DynamicObjectCollection rows = RULE_HELPER.queryOriginalCollection(
                "id,policyid,rulenumber,ruleorder,filtercondition,filterresult", new QFilter[0]);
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
            rulesByPolicy.forEach((policyId, rules) -> rules.stream()
                    .filter(rule -> conditionsByRule.get(rule.getLong("id")).stream().allMatch(c -> holds(input, c)))
                    .findFirst()
                    .ifPresent(rule -> {
                        Map<String, Object> ruleResult = new HashMap<>();
                        ruleResult.put("rulenumber", rule.getString("rulenumber"));
                        ruleResult.put("results", JSON.parse(rule.getString("filterresult")));
                        Map<String, Object> policyResult = new HashMap<>();
                        policyResult.put("policyId", policyId);
                        policyResult.put("ruleResults", Collections.singletonList(ruleResult));
                        policyResults.add(policyResult);
                    }));
            Map<String, Object> result = new HashMap<>();
            result.put("serialNumber", input.get("serialNumber"));
            result.put("responseCode", "200");
            result.put("policyResults", policyResults);
            results.add(result);
        }
        return results;
    }

    private static List<JSONObject> parseConditions(String text) {
        Object json = JSON.parse(text);
        if (json instanceof JSONObject) {
            json = ((JSONObject) json).values().stream().filter(value -> value instanceof JSONArray)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no condition list"));
        }
        return ((JSONArray) json).stream().map(condition -> (JSONObject) condition).collect(Collectors.toList());
    }

    /**
     * 条件的参数取自入参 Map，入参中没有时取自其嵌套 Map。
     */
    private static boolean holds(Map<String, Object> input, JSONObject condition) {
        String param = condition.getString("param");
        Object actual = input.get(param);
        if (actual == null) {
            actual = input.values().stream().filter(value -> value instanceof Map)
                    .map(value -> ((Map<?, ?>) value).get(param)).filter(value -> value != null)
                    .findFirst().orElse(null);
        }
        Object expected = condition.get("value");
        String operator = condition.getString("operators");
        switch (operator) {
            case "=":
            case "==":
                return text(actual).equals(text(expected));
            case "!=":
            case "<>":
                return !text(actual).equals(text(expected));
            case "in":
                return texts(expected).contains(text(actual));
            case "contains":
                return actual instanceof Collection ? texts(actual).contains(text(expected))
                        : text(actual).contains(text(expected));
            default:
                throw new KDException(new ErrorCode("BrmRuleEngine", "Unknown operator " + operator));
        }
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 集合取各元素文本，否则按逗号拆分。
     */
    private static List<String> texts(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(BrmRuleEngine::text).collect(Collectors.toList());
        }
        return Arrays.stream(text(value).split(",")).map(String::trim).collect(Collectors.toList());
    }

    private static Map<String, Object> response(String resultCode) {
        Map<String, Object> response = new HashMap<>();
        response.put("resultCode", resultCode);
        return response;
    }
}
