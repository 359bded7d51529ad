/*
 * Drives the host's chart command against the chart data set. It checks the verdicts for disable,
 * parent, info and split requests on bill B001, plus the pending and names listings. Both helpers
 * fail on a nonzero exit code, and one also insists on exactly one printed line, so a request that
 * passes prints "OK". The disable cases show the order rules are tried in: entries of this bill
 * first, then the managing org, then the root.
 */
package kd.hr.homs.business.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * 组织架构图校验（chart 命令）。B001 为暂存单：新增 900(新部门)，调整上级 104(市场中心)，停用 105，合并后 106，
 * 拆分 103 -> 101；B002(B) 在途调整上级 103，B003(D) 在途变更 104（已有编码），B004(C) 含 101；102 在业务单元 BU2 且未启用；100 为根。
 */
class AdminOrgBatchChartHelperTest {

    /**
     * Prepends the word chart; for example, chart("disable", "B001", "900") runs the host with
     * "chart disable B001 900".
     */
    private static List<String> chart(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "chart";
        System.arraycopy(args, 0, command, 1, args.length);
        HostRunner run = HostRunner.run("/chart/data.json", command);
        assertEquals(0, run.code, run.text());
        return run.lines;
    }

    /**
     * Used where a single verdict is expected; a second printed line fails here before the message
     * is compared.
     */
    private static String one(String... args) throws Exception {
        List<String> lines = chart(args);
        assertEquals(1, lines.size(), String.join("\n", lines));
        return lines.get(0);
    }

    @Test
    void disableRejectsOrgInThisBillsAddEntry() throws Exception {
        assertEquals("新部门存在本单新增组织中，不可停用组织。", one("disable", "B001", "900"));
        assertEquals("OK", one("disable", "B001", "103"));
    }

    @Test
    void disableChecksEntriesThenManagingOrgThenRoot() throws Exception {
        // 名称取本单调整上级分录中的名称
        assertEquals("市场中心存在本单调整上级中，不可停用组织。", one("disable", "B001", "104"));
        assertEquals("法务部为本单合并组织中的合并后组织，不可停用组织。", one("disable", "B001", "106"));
        assertEquals("研发部为本单拆分组织中的拆分后组织（非拆分前组织），不可停用组织。", one("disable", "B001", "101"));
        assertEquals("“销售部”不在组织体系管理组织“集团业务单元”下，不可停用组织。", one("disable", "B001", "102"));
        assertEquals("根组织不可操作“停用组织”。", one("disable", "B001", "100"));
        // With 100 and 102 together, only the managing-org message for 102 is printed and the root
        // message for 100 is not. One failing org decides the verdict.
        assertEquals("“销售部”不在组织体系管理组织“集团业务单元”下，不可停用组织。", one("disable", "B001", "100", "102"));
    }

    @Test
    void parentRejectsOrgPendingInAnotherBill() throws Exception {
        assertEquals("“财务部”存在审批中的“调整上级”记录，不可调整上级。", one("parent", "B001", "103"));
        // 在途行已有编码的 104 不算；B004 已生效
        assertEquals("OK", one("parent", "B001", "104", "101"));
    }

    @Test
    void parentRejectsDisabledInBillOutsideManagingOrgAndRoot() throws Exception {
        assertEquals("采购部存在本单停用组织中，不可调整上级。", one("parent", "B001", "105"));
        assertEquals("“销售部”不在组织体系管理组织“集团业务单元”下，不可调整上级。", one("parent", "B001", "102"));
        assertEquals("根组织不可操作“调整上级”。", one("parent", "B001", "100"));
    }

    @Test
    void infoChecksManagingOrgAndPendingButNotRoot() throws Exception {
        assertEquals("“财务部”存在审批中的“调整上级”记录，不可变更信息。", one("info", "B001", "103"));
        assertEquals("“销售部”不在组织体系管理组织“集团业务单元”下，不可变更信息。", one("info", "B001", "102"));
        assertEquals("OK", one("info", "B001", "100", "104"));
    }

    @Test
    void splitCollectsEveryFailingCategory() throws Exception {
        // Split prints one line per failing category and joins the org names with commas inside
        // each line, so several orgs can share one message.
        assertEquals(Arrays.asList("研发部,财务部存在拆分组织记录，不可操作“拆分组织”。",
                "法务部存在合并组织记录，不可操作“拆分组织”。",
                "财务部,市场部存在其他在途调整，不可操作“拆分组织”。",
                "销售部业务状态不为“已启用”，不可操作“拆分组织”。"), chart("split", "B001", "101", "102", "103", "104", "106"));
        assertEquals("OK", one("split", "B001", "105"));
        // 排除正在编辑的拆分分录（来源 1）
        assertEquals("财务部存在其他在途调整，不可操作“拆分组织”。", one("split", "B001", "101", "103", "origin=1"));
    }

    @Test
    void pendingListsInTransitRowsWithoutNumber() throws Exception {
        assertEquals("bill=11 org=103 财务部 changetype=调整上级", one("pending", "101", "103", "104"));
    }

    @Test
    void namesTellWhetherTheRootIsAmongThem() throws Exception {
        // Prints one "id name" line per id, then a root flag, which is true here because 100 is
        // the root.
        assertEquals(Arrays.asList("100 总部", "101 研发部", "601 研发一部", "root=true"), chart("names", "100", "101", "601"));
        assertEquals(Arrays.asList("101 研发部", "root=false"), chart("names", "101"));
    }

    @Test
    void noIdsOrOrgOnlyInThisBillsAddEntryIsAnInputError() throws Exception {
        HostRunner run = HostRunner.run("/chart/data.json", "chart", "split", "B001");
        assertEquals(1, run.code);
        assertEquals("error: no ids given", run.text());
        // 本单新设的组织只能停用，其余校验读已有的组织
        run = HostRunner.run("/chart/data.json", "chart", "parent", "B001", "900");
        assertEquals(1, run.code);
        assertEquals("error: unknown org 900", run.text());
    }
}
