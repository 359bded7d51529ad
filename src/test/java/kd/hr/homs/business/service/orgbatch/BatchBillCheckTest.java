/*
 * Runs the check command on whole bills of the orgbatch data set and compares the printed lines.
 * Each line is prefixed by the name of the check that produced it. Bill A1 has rows built to trip
 * each rule, T1 and T2 are the in-transit bills the rules consult, and OK1 must print nothing.
 * Expected fragments are matched in order and by substring. Adding, dropping or reordering a
 * message in a check therefore breaks these tests, even when the wording is unchanged.
 */
package kd.hr.homs.business.service.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * check BILLNO [SERVICE...]：整单校验。A1 的各行为各条规则准备，T1、T2 为在途单据，OK1 是干净的单据。
 */
class BatchBillCheckTest {

    static final String DATA = "/orgbatch/data.json";

    /** 打印的行与给定片段一一对应（按顺序，每行包含对应片段） */
    static void assertLines(List<String> lines, String... parts) {
        assertEquals(parts.length, lines.size(), String.join("\n", lines));
        for (int i = 0; i < parts.length; i++) {
            assertTrue(lines.get(i).contains(parts[i]), parts[i] + " <> " + lines.get(i));
        }
    }

    /**
     * Runs A1 with one named check and requires every line to start with "Name: ", so output from
     * no other check can slip in.
     */
    private static List<String> check(String service) throws Exception {
        HostRunner run = HostRunner.run(DATA, "check", "A1", service);
        assertEquals(0, run.code, run.text());
        assertTrue(run.lines.stream().allMatch(line -> line.startsWith(service + ": ")), run.text());
        return run.lines;
    }

    @Test
    void checkRunsAllServicesAndCleanBillPrintsNothing() throws Exception {
        // With no check named, every check runs. The first appearance of each prefix must follow
        // this order, which pins the order the checks run in.
        HostRunner run = HostRunner.run(DATA, "check", "A1");
        assertEquals(0, run.code);
        assertEquals(Arrays.asList("ParentOrgBatch", "OrgBatchBaseDataWithBu", "OrgBatchChgFeasible", "OrgBatchDisable",
                "OrgBatchUniqueNumber"), run.lines.stream().map(l -> l.substring(0, l.indexOf(':'))).distinct().collect(Collectors.toList()));
        // 业务单元参数允许待停用上级、停用有岗位的组织；下级在本单中调走；专用类型属本业务单元
        run = HostRunner.run(DATA, "check", "OK1");
        assertEquals(0, run.code);
        assertEquals(Arrays.asList(), run.lines);
    }

    @Test
    void parentOrgBatchRules() throws Exception {
        // A row can yield several lines in a row, as 新三部 and 新五部 do: one for a disable in this
        // bill and one for an in-transit bill.
        assertLines(check("ParentOrgBatch"),
                "“新一部”：上级行政组织“待停部”为待停用组织，不能在该组织下新增",
                "“新二部”：上级行政组织“研发部”在本单中已停用",
                "“新三部”：上级行政组织“财务部”在本单中已停用",
                "“新三部”：上级行政组织在在途单据“T2”中做了停用操作，不能在该组织下新增",
                "“新四部”：上级行政组织“销售部”在本单中已设置为待停用组织，不能在该组织下新增",
                "“新五部”：上级行政组织“市场部”在本单中已停用",
                "“新五部”：上级行政组织“市场部”在在途单据“T1”中已设置为待停用组织，不能在该组织下新增",
                "“调整上级”页签下“销售部”：调整后上级行政组织未发生变化",
                // 上级当前已停用，且生效日期所在的历史版本已停用：只报一条
                "“财务部”：上级行政组织已停用",
                "“财务部”：上级行政组织“旧部”在本单中已停用",
                "“集团” ：“待停部”为待停用组织，不能调整到");
    }

    @Test
    void baseDataMustBeEnabledAndUsableByTheBillsBusinessUnit() throws Exception {
        assertLines(check("OrgBatchBaseDataWithBu"),
                "行政组织类型“旧部门”已停用",
                "行政组织类型“专用部门”不在业务单元“总部单元”的可用范围",
                "协作类型“旧协作”已停用",
                "变动原因“旧原因”已停用");
    }

    @Test
    void chgFeasibleRules() throws Exception {
        assertLines(check("OrgBatchChgFeasible"),
                "“调整上级”页签下“销售部”：已存在单据“T1”的“变更信息”中",
                "“财务部”：已存在单据“T2”的“停用组织”中，不允许调整上级",
                "根组织不允许“调整上级”。",
                "“集团”：已存在“调整上级”中",
                "“变更信息”页签下“市场部”：当前组织已发生变化",
                "“变更信息”页签下“集团”：已存在“变更信息”中",
                "根组织的行政组织类型只能为“集团、公司”",
                "“旧部”：组织已停用，不允许变更信息",
                "“合并组织”页签下“市场部”：当前组织已发生变化",
                "“合并组织”页签下“旧部”：组织已停用",
                "组织“研发部”已存在停用组织中",
                "“合并组织”页签下“销售部”：已存在单据“T1”的“变更信息”中",
                "组织“研发部”已存在停用组织中",
                "组织“财务部”已存在停用组织中",
                "“拆分组织”页签下“财务部”：已存在单据“T2”的“停用组织”中，不允许拆分",
                "组织“研发部”已存在合并组织中",
                "组织“华东公司”已存在拆分组织中",
                "组织“华东公司”已存在拆分组织中",
                "不允许将组织“华东公司”拆分为组织本身");
    }

    @Test
    void disableRules() throws Exception {
        assertLines(check("OrgBatchDisable"),
                "“研发部”：“2025-01-01”-“至今”存在启用的下级行政组织“研发一组”",
                "“研发部”：在本单中存在启用中的下级行政组织“[新二部],”",
                "“研发部”：在途单据“T1”存在其下级组织“外新部”",
                "“研发部”：为本单合并组织中的合并后组织",
                "“财务部”：已存在单据“T2”的“停用组织”中，不允许再次",
                "“财务部”：已存在单据“A1”的“调整上级”中",
                "“财务部”：在本单中存在启用中的下级行政组织“[新三部],”",
                "“财务部”：存在启用中的岗位",
                "“财务部”：为本单拆分组织中的拆分后组织",
                "“旧部”：组织已停用，不允许再次停用",
                "“旧部”：已存在单据“A1”的“变更信息”中",
                "“旧部”：在本单中存在启用中的下级行政组织“[财务部],”",
                "“市场部”：组织调整生效日期应晚于或等于组织当前生效日期“2025-06-01",
                "“市场部”：已存在单据“T1”的“变更信息”中",
                "“市场部”：在本单中存在启用中的下级行政组织“[新五部],”");
    }

    @Test
    void uniqueNumberRules() throws Exception {
        // 新三部没有编码：本业务单元有编码规则，新设组织不提示
        assertLines(check("OrgBatchUniqueNumber"),
                "“新设组织”页签下“新一部”：在“2025-03-01~至今”期间",
                "“新二部”：行政组织编码在“基础服务云>企业建模>组织管理>行政组织/业务单元”",
                "“新四部”：行政组织编码已存在",
                "“新四部”：行政组织编码不允许有特殊的分隔符（!）",
                "“新五部”：行政组织编码已存在",
                "“新五部”：行政组织编码不允许有特殊的分隔符",
                "“调整上级”页签下“销售部”：已存在单据“T2”的“变更信息”中",
                "“财务部”：行政组织编码“D0080”已存在在途单据“T1”中",
                "“集团”：行政组织编码已存在",
                "“变更信息”页签下“市场部”：行政组织编码不能为空",
                "“变更信息”页签下“集团”：行政组织编码已存在");
    }

    @Test
    void unknownBillOrServiceIsOneErrorLine() throws Exception {
        // An unknown bill ends with code 1 and exactly one error line.
        HostRunner run = HostRunner.run(DATA, "check", "NOPE");
        assertEquals(1, run.code);
        assertEquals(Arrays.asList("error: unknown bill NOPE"), run.lines);
        // An unknown name fails even after a known one. Since only the error line may be printed,
        // ParentOrgBatch produces no output first.
        run = HostRunner.run(DATA, "check", "A1", "ParentOrgBatch", "Foo");
        assertEquals(1, run.code);
        assertLines(run.lines, "error: unknown service Foo");
    }
}
