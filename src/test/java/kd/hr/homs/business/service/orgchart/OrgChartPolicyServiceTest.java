/*
 * Tests colour-schema policies, both through the policy command and by calling
 * OrgChartPolicyService directly. "match" prints the serials of the inputs that the stored
 * policies accept. "add" prints the new policy id, or 0 when the condition cannot be parsed. The
 * last test adds a policy on a fresh service instance, checks that it matches, deletes it and
 * checks that matching then returns nothing.
 */
package kd.hr.homs.business.service.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;

/**
 * 配色方案策略：数据集中已有策略 70（adminorgtype == 1040）。
 */
class OrgChartPolicyServiceTest {

    private static final String DATA = "/chart/data.json";

    /**
     * Builds one rule-engine input with a single field, tagged with the serial that
     * batchCallRuleEngine returns on a match.
     */
    private static OrgChartColorSchemaCallRuleEngineParamBo input(String serial, String field, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        return new OrgChartColorSchemaCallRuleEngineParamBo(serial, fields);
    }

    @Test
    void matchReturnsSerialsOfMatchingInputs() throws Exception {
        // Arguments take the form serial:field=value[,field=value]. Serials 1 and 3 match the
        // stored adminorgtype policy; 3 still matches with its extra enable field.
        HostRunner run = HostRunner.run(DATA, "policy", "match", "1:adminorgtype=1040", "2:adminorgtype=1020", "3:adminorgtype=1040,enable=1");
        assertEquals("matched=1,3", run.text());
    }

    @Test
    void addStoresPolicyAndRejectsBadCondition() throws Exception {
        // The condition is a JSON list of objects with param, operators and value.
        HostRunner run = HostRunner.run(DATA, "policy", "add", "[{\"param\":\"enable\",\"operators\":\"==\",\"value\":\"1\"}]");
        assertTrue(run.text().matches("policy=[1-9][0-9]*"), run.text());
        // Text that is not JSON gives policy id 0 rather than an error exit.
        assertEquals("policy=0", HostRunner.run(DATA, "policy", "add", "notjson").text());
    }

    @Test
    void addedPolicyMatchesUntilDeleted() throws Exception {
        // 经启动程序装入数据集：数据集中的策略不命中 city
        assertEquals("matched=", HostRunner.run(DATA, "policy", "match", "1:city=深圳").text());
        OrgChartPolicyService service = new OrgChartPolicyService();
        List<OrgChartColorSchemaCallRuleEngineParamBo> inputs = Arrays.asList(input("1", "city", "深圳"),
                input("2", "city", "上海"), input("3", "city", "深圳"));
        // The returned id must be non-zero, which the next line checks before the id is used to
        // delete.
        Long policyId = service.addPolicy("[{\"param\":\"city\",\"operators\":\"==\",\"value\":\"深圳\"}]");
        assertNotEquals(0L, policyId.longValue());
        // Only inputs 1 and 3 have city 深圳, so their serials are returned in input order.
        assertEquals(Arrays.asList("1", "3"), service.batchCallRuleEngine(inputs));
        service.delPolicy(policyId);
        // After delPolicy no stored policy matches the city inputs, so the list is empty.
        assertEquals(Collections.emptyList(), service.batchCallRuleEngine(inputs));
    }
}
