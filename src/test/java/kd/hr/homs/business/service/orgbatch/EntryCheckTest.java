/*
 * Runs check-entry on one org's row in a bill with four named checks. It compares the lines in
 * order and by substring, using the assertLines helper shared with BatchBillCheckTest. Rows of A1
 * cover add, parent and info changes, rows of OK1 must print nothing, and bad input ends with code
 * 1 and a single error line. In the expected data, lines come grouped by check in the order the
 * checks are named.
 */
package kd.hr.homs.business.service.orgbatch;

import static kd.hr.homs.business.service.orgbatch.BatchBillCheckTest.DATA;
import static kd.hr.homs.business.service.orgbatch.BatchBillCheckTest.assertLines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * check-entry BILLNO ADMINORGID：单行校验（OrgEffectDate、OrgUniqueNumber、ParentOrgCheck、OrgChgFeasible）
 */
class EntryCheckTest {

    /**
     * The four check names are fixed here, so each expected line begins with one of them; a row
     * that passes all four prints nothing.
     */
    private static List<String> checkEntry(String bill, String orgId) throws Exception {
        HostRunner run = HostRunner.run(DATA, "check-entry", bill, orgId,
                "OrgEffectDate", "OrgUniqueNumber", "ParentOrgCheck", "OrgChgFeasible");
        assertEquals(0, run.code, run.text());
        return run.lines;
    }

    @Test
    void addRows() throws Exception {
        // 新设组织的编码按成立日期校验
        assertLines(checkEntry("A1", "7001"),
                "OrgEffectDate: 组织调整生效日期应晚于或等于本行政组织的成立日期",
                "OrgEffectDate: 组织调整生效日期应晚于或等于上级行政组织的成立日期“2025-02-01”",
                "OrgUniqueNumber: 在“2025-03-01~至今”期间",
                "ParentOrgCheck: 上级行政组织“待停部”为待停用组织，不能在该组织下新增");
        assertLines(checkEntry("A1", "7002"),
                "OrgUniqueNumber: 行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复",
                "ParentOrgCheck: 上级行政组织在本单已停用");
        // 没有编码，但有编码规则
        assertLines(checkEntry("A1", "7003"),
                "ParentOrgCheck: 上级行政组织在本单已停用",
                "ParentOrgCheck: 上级行政组织存在在途单停用业务");
        assertLines(checkEntry("A1", "7005"),
                "OrgUniqueNumber: 行政组织编码已存在",
                "OrgUniqueNumber: 行政组织编码中不允许有特殊的分隔符“!”",
                "ParentOrgCheck: 上级行政组织在本单已停用",
                "ParentOrgCheck: 上级行政组织在在途单据（编号：T1）中做了“待停用”操作，不能在该组织下新增");
    }

    @Test
    void parentAndInfoRows() throws Exception {
        assertLines(checkEntry("A1", "30"),
                "OrgUniqueNumber: “销售部”已存在在途单据“T2”的“变更信息”中",
                "ParentOrgCheck: 调整后上级行政组织未发生变化",
                "OrgChgFeasible: “销售部”已存在单据“T1”的“变更信息”中");
        assertLines(checkEntry("A1", "80"),
                "OrgUniqueNumber: 行政组织编码“D0080”已存在在途单据（单据编号：T1）中",
                // 上级当前已停用，且生效日已停用：只报一条
                "ParentOrgCheck: 上级行政组织已停用",
                "ParentOrgCheck: 上级行政组织在本单已停用",
                "OrgChgFeasible: “财务部”已存在“停用组织”中",
                "OrgChgFeasible: “财务部”已存在单据“T2” 的“停用组织”中，不允许调整上级");
        // 根组织：不做上级校验
        assertLines(checkEntry("A1", "10"),
                "OrgEffectDate: 组织调整生效日期应晚于或等于上级行政组织的成立日期“2025-02-01”",
                "OrgChgFeasible: “集团”已存在“变更信息”中",
                "OrgChgFeasible: 根组织不允许“调整上级”");
        // 引用历史版本的行
        assertLines(checkEntry("A1", "901"),
                "OrgUniqueNumber: 行政组织编码不能为空",
                "OrgChgFeasible: 当前组织已发生变化");
        assertLines(checkEntry("A1", "40"),
                "OrgChgFeasible: “旧部”已存在“停用组织”中",
                "OrgChgFeasible: 旧部已停用");
    }

    @Test
    void cleanRowsPrintNothing() throws Exception {
        // 7201 的上级待停用，业务单元参数允许
        for (String orgId : Arrays.asList("7201", "86", "85", "20")) {
            assertEquals(Arrays.asList(), checkEntry("OK1", orgId), orgId);
        }
    }

    @Test
    void badIdOrOrgNotInBillOrRowWithoutEffdtIsOneErrorLine() throws Exception {
        // A non-numeric id is rejected outright; the only output is the error line.
        HostRunner run = HostRunner.run(DATA, "check-entry", "A1", "abc");
        assertEquals(1, run.code);
        assertEquals(Arrays.asList("error: not an id: abc"), run.lines);
        run = HostRunner.run(DATA, "check-entry", "A1", "12345", "OrgEffectDate");
        assertEquals(1, run.code);
        assertEquals(Arrays.asList("error: bill A1 has no row for org 12345"), run.lines);
        // 快速维护的校验需要行的生效日期
        run = HostRunner.run(DATA, "check-entry", "A1", "7001", "OrgEffectDate", "FastOrgName");
        assertEquals(1, run.code);
        assertEquals(Arrays.asList("error: row of org 7001 in bill A1 has no effdt (the Fast* checks need it)"), run.lines);
    }
}
