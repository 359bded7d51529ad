package kd.hr.homs.business.service.orgchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.stub.DataSetLoader;
import kd.hr.homs.business.service.HostRunner;
import kd.hr.homs.common.model.OrgChartColorSchemaCallRuleEngineParamBo;

/**
 * 配色方案策略：数据集中已有策略 70（adminorgtype == 1040）。
 */
class OrgChartPolicyServiceTest {

    private static final String DATA = "/chart/data.json";

    @BeforeEach
    void load() {
        DataSetLoader.reset();
        DataSetLoader.loadResource("chart/data.json");
    }

    private static OrgChartColorSchemaCallRuleEngineParamBo input(String serial, String field, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        return new OrgChartColorSchemaCallRuleEngineParamBo(serial, fields);
    }

    @Test
    void matchReturnsSerialsOfMatchingInputs() throws Exception {
        HostRunner run = HostRunner.run(DATA, "policy", "match", "1:adminorgtype=1040", "2:adminorgtype=1020", "3:adminorgtype=1040,enable=1");
        assertEquals("matched=1,3", run.text());
    }

    @Test
    void addStoresPolicyAndRejectsBadCondition() throws Exception {
        HostRunner run = HostRunner.run(DATA, "policy", "add", "[{\"param\":\"enable\",\"operators\":\"==\",\"value\":\"1\"}]");
        assertTrue(run.text().matches("policy=[1-9][0-9]*"), run.text());
        assertEquals("policy=0", HostRunner.run(DATA, "policy", "add", "notjson").text());
    }

    @Test
    void deleteTakesAnId() throws Exception {
        assertEquals("deleted=70", HostRunner.run(DATA, "policy", "delete", "70").text());
        HostRunner run = HostRunner.run(DATA, "policy", "delete", "x");
        assertEquals(1, run.code);
        assertEquals("error: not an id: x", run.text());
    }

    @Test
    void addedPolicyMatchesUntilDeleted() {
        OrgChartPolicyService service = new OrgChartPolicyService();
        List<OrgChartColorSchemaCallRuleEngineParamBo> inputs = Arrays.asList(input("1", "city", "深圳"),
                input("2", "city", "上海"), input("3", "city", "深圳"));
        assertEquals(Collections.emptyList(), service.batchCallRuleEngine(inputs));
        Long policyId = service.addPolicy("[{\"param\":\"city\",\"operators\":\"==\",\"value\":\"深圳\"}]");
        assertNotEquals(0L, policyId.longValue());
        assertEquals(Arrays.asList("1", "3"), service.batchCallRuleEngine(inputs));
        service.delPolicy(policyId);
        assertEquals(Collections.emptyList(), service.batchCallRuleEngine(inputs));
        // 删除数据集中的策略 70 后 1040 也不再命中
        assertEquals(Collections.singletonList("a"), service.batchCallRuleEngine(Collections.singletonList(input("a", "adminorgtype", 1040))));
        service.delPolicy(70L);
        assertEquals(Collections.emptyList(), service.batchCallRuleEngine(Collections.singletonList(input("a", "adminorgtype", 1040))));
    }

    /**
     * 规则引擎回调为空或某条回调不是 200 时整批失败
     */
    @Test
    void emptyOrFailedRuleEngineResultRaisesItsError() throws Exception {
        Method method = OrgChartPolicyService.class.getDeclaredMethod("getMatchRuleResult", List.class, Map.class);
        method.setAccessible(true);
        Map<String, Object> failed = new HashMap<>();
        failed.put("serialNumber", "1");
        failed.put("responseCode", "500");
        for (List<?> sceneResult : Arrays.asList(Collections.emptyList(), Collections.singletonList(failed))) {
            InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                    () -> method.invoke(new OrgChartPolicyService(), sceneResult, new HashMap<>()));
            assertTrue(thrown.getCause() instanceof KDException);
            assertEquals("调用规则引擎失败。", thrown.getCause().getMessage());
        }
    }
}
