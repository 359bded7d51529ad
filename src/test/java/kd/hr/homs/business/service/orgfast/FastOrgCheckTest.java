/*
 * Runs single-row checks of quick org maintenance through the check-entry command, with a bill
 * number, an org id and one or more check names. Each failed rule prints one line, prefixed by the
 * check's name. The exit code stays 0 when rules fail, so tests compare the printed lines in
 * order. Each test picks a bill and org from /orgfast/data.json whose row breaks specific rules.
 * It often runs the same check on several orgs to reach different messages.
 */
package kd.hr.homs.business.service.orgfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * 组织快速维护的九个单行校验，经启动程序 check-entry 运行。
 * 数据：B1 为在途单据（40 变更信息且与 30 业务协作、41 停用、70 架构上级为 20）；A0 为无误的调整上级；
 * A1（变更信息、新增）与 A2（调整上级、新增）各行分别触犯规则；A3 的协作组织是另一版本的组织。
 */
class FastOrgCheckTest {

    private static final String DATA = "/orgfast/data.json";

    /**
     * The exit code must be 0, so a broken rule shows up as an output line and never as an error.
     */
    private static List<String> check(String billNo, String orgId, String service) throws Exception {
        HostRunner run = HostRunner.run(DATA, "check-entry", billNo, orgId, service);
        assertEquals(0, run.code, run.text());
        return run.lines;
    }

    @Test
    void cleanParentChangePassesAllNineChecks() throws Exception {
        // All nine checks in one run on the clean row A0 must print nothing.
        HostRunner run = HostRunner.run(DATA, "check-entry", "A0", "30", "FastCoopOrgInfo", "FastOrgChgFeasible",
                "FastOrgEffectDate", "FastOrgLevel4Model", "FastOrgName", "FastOrgNumber", "FastOrgOperateTask",
                "FastOrgStructAffiliation", "FastParentOrg");
        assertEquals(0, run.code);
        assertEquals(Collections.emptyList(), run.lines);
    }

    @Test
    void coopOrgInfo() throws Exception {
        // 协作循环经由给定 SQL 读出的在途单据 B1（40 -> 30），协作组织已停用，协作关系重复
        assertEquals(Arrays.asList(
                "FastCoopOrgInfo: “业务协作”协作关系和在途单据“B1”的协作关系构成协作循环，请修改。",
                "FastCoopOrgInfo: “业务协作”对应的协作组织“旧部”已停用，请修改。",
                "FastCoopOrgInfo: “业务协作”协作关系出现重复，请修改。"), check("A1", "30", "FastCoopOrgInfo"));
        // 与现有协作关系（40 -> 70）构成循环
        assertEquals(Collections.singletonList("FastCoopOrgInfo: “业务协作”协作关系出现协作循环，请修改。"),
                check("A1", "70", "FastCoopOrgInfo"));
        // 协作组织是 50、41 的另一版本（id 与 boid 不同）：按 boid 查停用
        assertEquals(Arrays.asList(
                "FastCoopOrgInfo: “业务协作”对应的协作组织“旧部”已停用，请修改。",
                "FastCoopOrgInfo: “所属关系”对应的协作组织“推广组”在在途单据“B1”中已停用，请修改。"),
                check("A3", "30", "FastCoopOrgInfo"));
        // 调整上级：现有所属关系与 SQL 读出的在途单据上级关系都成环
        assertEquals(Arrays.asList(
                "FastCoopOrgInfo: 不能选择自己或自己的下级行政组织为上级行政组织，请修改。",
                "FastCoopOrgInfo: 不能选择在途单据“B1”中自己的下级行政组织为上级行政组织，请修改。"),
                check("A2", "20", "FastCoopOrgInfo"));
    }

    @Test
    void orgChgFeasible() throws Exception {
        // 40 is already in B1's info change, so a second kind of change on it is refused.
        assertEquals(Collections.singletonList(
                "FastOrgChgFeasible: “市场部”已存在单据“B1”的“变更信息”中，不允许同时对组织进行多种变动操作。"),
                check("A1", "40", "FastOrgChgFeasible"));
        // 41 is disabled in B1, so an info change on it is refused.
        assertEquals(Collections.singletonList("FastOrgChgFeasible: “推广组”已存在单据“B1” 的“停用组织”中，不允许“变更信息”。"),
                check("A1", "41", "FastOrgChgFeasible"));
        // 50 is already disabled.
        assertEquals(Collections.singletonList("FastOrgChgFeasible: “旧部”已停用，不允许“变更信息”。"),
                check("A1", "50", "FastOrgChgFeasible"));
    }

    @Test
    void orgEffectDate() throws Exception {
        // A2 on org 30 breaks four date rules at once, printed in this order: the structure's
        // effective date, the parent's founding date, the current effective date, and the coop
        // org's earliest date.
        assertEquals(Arrays.asList(
                "FastOrgEffectDate: 生效日期不能早于[行政架构]的生效日期[2020-01-01]，请修改",
                "FastOrgEffectDate: 组织调整生效日期应晚于或等于上级行政组织的成立日期“2021-01-01”，请修改。",
                "FastOrgEffectDate: 组织调整的生效日期应晚于或等于所调整内容当前的生效日期“2020-01-01”，请修改。",
                "FastOrgEffectDate: 组织调整的生效日期应晚于或等于协作类型为“业务协作”的协作组织“西区公司”的最早生效日期“2023-01-01”，请修改。"),
                check("A2", "30", "FastOrgEffectDate"));
    }

    @Test
    void orgLevel4Model() throws Exception {
        // 公司调到部门下
        assertEquals(Collections.singletonList(
                "FastOrgLevel4Model: 行政组织类型“公司”的上级行政组织类型只能为“集团、公司”，在“2025-01-01~至今”期间不满足规则，请修改。"),
                check("A2", "70", "FastOrgLevel4Model"));
        // 公司调到部门 41 下，41 也在在途单据 B1 中
        assertEquals(Arrays.asList(
                "FastOrgLevel4Model: 行政组织类型“公司”的上级行政组织类型只能为“集团、公司”，在“2025-01-01~至今”期间不满足规则，请修改。",
                "FastOrgLevel4Model: 行政组织类型“公司”的上级行政组织类型只能为“集团、公司”，目前有在途单“B1”数据不满足，请修改。"),
                check("A2", "20", "FastOrgLevel4Model"));
    }

    @Test
    void orgName() throws Exception {
        // The name 市场部 is taken both by a stored org and in the in-transit bill B1 under the same
        // parent, so both messages appear.
        assertEquals(Arrays.asList(
                "FastOrgName: 2025-01-01至今，行政组织“华东公司”下已存在中文名称为“市场部”的行政组织，请修改。",
                "FastOrgName: 在途单据（编号：B1）中“华东公司”下已存在“中文”名称“市场部”的行政组织，请修改。"),
                check("A1", "70", "FastOrgName"));
        // The name on org 30's row contains the "/" separator.
        assertEquals(Collections.singletonList("FastOrgName: 行政组织“中文”名称不允许有特殊的分隔符（/），请修改。"),
                check("A1", "30", "FastOrgName"));
    }

    @Test
    void orgNumber() throws Exception {
        // Org 30's row has an empty number.
        assertEquals(Collections.singletonList("FastOrgNumber: 行政组织编码不能为空，请填写。"), check("A1", "30", "FastOrgNumber"));
        // 新增行有编码规则时可不填编码
        assertEquals(Collections.emptyList(), check("A1", "900", "FastOrgNumber"));
        // Org 40's number "S" is already held by a stored org.
        assertEquals(Collections.singletonList("FastOrgNumber: 2025-01-01至今，行政组织编码“S”已存在，请修改。"),
                check("A1", "40", "FastOrgNumber"));
        // Org 41's number already appears in B1.
        assertEquals(Collections.singletonList("FastOrgNumber: 行政组织编码已存在在途单据（单据编号：B1）中，请修改。"),
                check("A1", "41", "FastOrgNumber"));
        // Org 70's number clashes with a number in the base org module.
        assertEquals(Collections.singletonList(
                "FastOrgNumber: 行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。"),
                check("A1", "70", "FastOrgNumber"));
        // Org 20's number contains the "!" separator.
        assertEquals(Collections.singletonList("FastOrgNumber: 行政组织编码中不允许有特殊的分隔符“!”，请修改。"),
                check("A1", "20", "FastOrgNumber"));
    }

    @Test
    void orgOperateTask() throws Exception {
        // 运行中的任务在 40（01!02!04）上
        List<String> own = check("A1", "40", "FastOrgOperateTask");
        // startsWith is used because the message continues past this prefix; exactly one line is
        // expected.
        assertEquals(1, own.size());
        assertTrue(own.get(0).startsWith("FastOrgOperateTask: 该组织正在执行“变更”，请稍后进行操作。"), own.get(0));
        // 41 is blocked through its parent 市场部 (M), which has the running task.
        List<String> parent = check("A1", "41", "FastOrgOperateTask");
        assertEquals(1, parent.size());
        assertTrue(parent.get(0).startsWith("FastOrgOperateTask: 因上级组织“市场部”/“M”变更同步更新本组织的信息"), parent.get(0));
        // 20 is blocked because subordinate orgs sit under 市场部 (M), which has the running task.
        List<String> child = check("A1", "20", "FastOrgOperateTask");
        assertEquals(1, child.size());
        assertTrue(child.get(0).startsWith("FastOrgOperateTask: 因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织“市场部”/“M”"),
                child.get(0));
    }

    @Test
    void orgStructAffiliation() throws Exception {
        // 20 在架构中选下级 70 为上级；B1 中 70 的架构上级为 20
        assertEquals(Arrays.asList(
                "FastOrgStructAffiliation: 在“行政架构”中，不能选择自己的下级组织为上级组织，请修改。",
                "FastOrgStructAffiliation: 在“行政架构”中，不能选择在途单据“B1”中自己的下级组织为上级组织，请修改。"),
                check("A1", "20", "FastOrgStructAffiliation"));
    }

    @Test
    void parentOrg() throws Exception {
        // Three failures for A2 on 20, in this order: the parent is disabled in B1, a stored
        // cycle, and a cycle through B1.
        assertEquals(Arrays.asList(
                "FastParentOrg: 上级行政组织在在途单据（编号：B1）中做了“停用”操作，不能调整到该组织下，请修改。",
                "FastParentOrg: 不能选择自己或自己的下级行政组织为上级行政组织，请修改。",
                "FastParentOrg: 不能选择在途单据“B1”中自己的下级行政组织为上级行政组织，请修改。"),
                check("A2", "20", "FastParentOrg"));
        // 40 as parent is already disabled.
        assertEquals(Collections.singletonList("FastParentOrg: 上级行政组织已停用，请修改。"), check("A2", "40", "FastParentOrg"));
        // 41 is to be disabled, and choosing it leaves the parent unchanged.
        assertEquals(Arrays.asList(
                "FastParentOrg: “市场部” 为待停用组织，不能调整到该组织下。",
                "FastParentOrg: 调整后上级行政组织未发生变化，请修改。"), check("A2", "41", "FastParentOrg"));
        // 901 is an added row, so the disabled-parent message speaks of adding under the org
        // rather than moving.
        assertEquals(Collections.singletonList(
                "FastParentOrg: 上级行政组织在在途单据（编号：B1）中做了“停用”操作，不能在该组织下新增组织，请修改。"),
                check("A2", "901", "FastParentOrg"));
    }
}
