/*
 * Tests revision validation with the revise command, which takes an org version id and optional
 * field=value overrides on /revise/data.json. Rule messages print one per line with exit code 0;
 * the revise helper requires that exit code and returns the lines. Bad input exits with code 1 and
 * a single "error:" line, which mistakesAreInputErrors checks directly. assertHas and assertLacks
 * match substrings, so they only need part of a message. assertEquals pins both the count and the
 * order of the messages.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * 修订校验（revise ORGVERSIONID [field=value...]），经启动程序在 /revise/data.json 上运行：
 * 集团 100 > 公司 200 > 部门 300（版本 3001 至 2019 年，3002 自 2020 年）、400（4001 至 2019 年，
 * 4002 自 2020 年）> 500（BU2，允许在待停用组织下变动）；公司 600（待停用）、700（已停用）、800 在 100 下。
 * 在途 B-001：停用 800，变更 400 的信息并设为待停用；在途 B-002：500 调整到 400 下，300 下新设公司
 * 900“新部门”/NEW1（自 2024-06-01），100 改为部门类型；在途 B-003：停用 800（编码 D3）；已完成的 B-OLD 停用 200。
 */
class ReviseValidatorTest {

    /**
     * Prepends "revise" to the arguments; a non-zero exit fails the test with the printed output.
     */
    private static List<String> revise(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "revise";
        System.arraycopy(args, 0, command, 1, args.length);
        HostRunner result = HostRunner.run("/revise/data.json", command);
        assertEquals(0, result.code, result.text());
        return result.lines;
    }

    private static void assertHas(List<String> lines, String part) {
        assertTrue(lines.stream().anyMatch(line -> line.contains(part)), "missing \"" + part + "\" in " + lines);
    }

    private static void assertLacks(List<String> lines, String part) {
        assertTrue(lines.stream().noneMatch(line -> line.contains(part)), "unexpected \"" + part + "\" in " + lines);
    }

    @Test
    void cleanRevisionPrintsNothing() throws Exception {
        // 上级 200 只在已完成的单据中停用；400 自己的在途行带着它的名称和编码
        assertEquals(new ArrayList<>(), revise("4002", "name=市场营销部"));
        // 300 下在途新设的公司在 3001 结束后才生效
        assertEquals(new ArrayList<>(), revise("3001"));
    }

    @Test
    void mistakesAreInputErrors() throws Exception {
        // Each kind of bad input exits with code 1: an unknown version, a field that is not in
        // haos_adminorgdetail, a reference to an unknown id, and an invalid date.
        HostRunner unknown = HostRunner.run("/revise/data.json", "revise", "999");
        assertEquals(1, unknown.code);
        assertEquals("error: unknown org version 999", unknown.text());
        HostRunner field = HostRunner.run("/revise/data.json", "revise", "4001", "foo=1");
        assertEquals(1, field.code);
        assertEquals("error: expected field=value with a field of haos_adminorgdetail: foo=1", field.text());
        HostRunner ref = HostRunner.run("/revise/data.json", "revise", "4001", "parentorg=424242");
        assertEquals(1, ref.code);
        assertEquals("error: unknown haos_adminorgdetail id 424242", ref.text());
        // 2024-02-30 is rejected rather than rolled over to March.
        HostRunner date = HostRunner.run("/revise/data.json", "revise", "4001", "bsed=2024-02-30");
        assertEquals(1, date.code);
        assertEquals("error: not a date: 2024-02-30", date.text());
    }

    @Test
    void enableAndToBeDisabledParents() throws Exception {
        // Revising a version of a disabled org is refused outright.
        assertHas(revise("7001"), "停用公司已停用，不允许修订。");
        // A disabled parent yields exactly one message.
        assertEquals(List.of("上级行政组织已停用，请修改。"), revise("4001", "parentorg=700"));
        assertHas(revise("3002", "parentorg=800"), "上级行政组织在在途单据（编号：B-001）中做了“停用”操作，不能调整到该组织下，请修改。");
        // Enable 与 TobeDisabled 都报出待停用的上级
        assertEquals(List.of("上级行政组织已待停用，请修改。", "上级行政组织已待停用，请修改。"), revise("4001", "parentorg=600"));
        // 3002 是当前生效的版本：除 InBillTobeDisabled 外，Enable 也报出在途单据
        List<String> inForce = revise("3002", "parentorg=400");
        assertHas(inForce, "上级行政组在在途单据（编号：B-001）中做了“待停用”操作，不能调整到该组织下，请修改。");
        assertHas(inForce, "上级行政组织在在途单据（编号：B-001）中做了“待停用”操作，不能调整到该组织下，请修改。");
        // 3001 is not the current version, so only the in-transit to-be-disabled message appears.
        assertEquals(List.of("上级行政组织在在途单据（编号：B-001）中做了“待停用”操作，不能调整到该组织下，请修改。"), revise("3001", "parentorg=400"));
        // BU2 允许在待停用组织下变动
        assertEquals(new ArrayList<>(), revise("5001", "parentorg=400"));
    }

    @Test
    void establishmentAndStartDates() throws Exception {
        // Moving the founding date later than it is now is refused.
        assertEquals(List.of("成立日期只能往前修订，请修改。"), revise("4001", "establishmentdate=2013-01-01"));
        // A founding date before the parent 华东公司 was founded is refused.
        assertEquals(List.of("系统检测到您选择的行政组织“华东公司”在“2009-01-01”还未成立，不能修订到该组织下。"),
                revise("4001", "establishmentdate=2009-01-01"));
        // The new parent 300 was not yet founded at 4001's start, so the move is refused.
        assertEquals(List.of("系统检测到您选择的行政组织“研发中心”在“2012-01-01”还未成立，不能修订到该组织下。"),
                revise("4001", "parentorg=300"));
    }

    @Test
    void nameAndNumberTakenInOverlappingVersions() throws Exception {
        // 4001's period overlaps a sibling named 研发部, while 4002's period below does not, so the
        // same name passes there.
        assertEquals(List.of("“2015-01-01~2019-12-31”期间，上级行政组织“华东公司”下已存在“中文”名称“研发部”的行政组织，请修改。"),
                revise("4001", "name=研发部"));
        assertEquals(new ArrayList<>(), revise("4002", "name=研发部"));
        assertEquals(List.of("“2020-01-01~至今”期间，上级行政组织“华东公司”下已存在“中文”名称“研发中心”的行政组织，请修改。"),
                revise("4002", "name=研发中心"));
        // The number C1 is taken during 4001's period, given as a date range.
        assertEquals(List.of("2012-01-01~2019-12-31期间，行政组织编码C1已存在，请修改"), revise("4001", "number=C1"));
        assertEquals(List.of("行政组织编码中不允许有特殊的分隔符“!”，请修改。"), revise("4001", "number=D!1"));
        assertEquals(List.of("行政组织编码与“基础服务云>企业建模>组织管理>行政组织/业务单元”中编码重复，请修改。"),
                revise("4001", "number=DUP1"));
    }

    @Test
    void inTransitBillRows() throws Exception {
        // 400 的当前行在 B-001 的信息变更中
        assertEquals(List.of("“市场部”已存在单据“B-001” 的“信息变更”中，需等单据生效后再进行修订。"), revise("400"));
        // The in-transit B-002 adds 新部门 under 研发中心, so the same name clashes.
        assertEquals(List.of("在途单据（编号：B-002）中“研发中心”下已存在“中文”名称“新部门”的行政组织，请修改。"),
                revise("5001", "name=新部门"));
        // "|" is rejected as a separator in the Chinese name.
        assertEquals(List.of("行政组织“中文”名称不允许有特殊的分隔符（|），请修改。"), revise("5001", "name=测试|组"));
        // NEW1 is the number of the company B-002 adds.
        assertEquals(List.of("行政组织编码“NEW1”已存在在途单据（单据编号：B-002）中，请修改。"), revise("5001", "number=NEW1"));
        // D3 是 500 的编码，也在其后的 B-003 停用行中：B-002 的调整上级行仍要报出
        assertEquals(List.of("2020-01-01~至今期间，行政组织编码D3已存在，请修改",
                "行政组织编码“D3”已存在在途单据（单据编号：B-002）中，请修改。"), revise("4002", "number=D3"));
        // B-002 把 500 调到 400 下：400 调到 500 下自 2024-06-01 起成环，4001（至 2019 年）不涉及
        assertEquals(List.of("不能选择在途单据“B-002”中自己的下级行政组织为上级行政组织，请修改。"), revise("4002", "parentorg=500"));
        // Only checks that no cycle message appears for 4001; other messages may still be printed.
        assertLacks(revise("4001", "parentorg=500"), "自己的下级");
    }

    @Test
    void level4Model() throws Exception {
        // 800 生效日 400 的版本是 4001（部门）；B-001 中 400 仍是部门
        assertEquals(List.of("上级行政组在在途单据（编号：B-001）中做了“待停用”操作，不能调整到该组织下，请修改。",
                "行政组织类型“公司”的上级行政组织类型只能为“集团、公司”，请修改。",
                "上级行政组织在在途单据（编号：B-001）中做了“待停用”操作，不能调整到该组织下，请修改。",
                "行政组织类型“公司”的上级行政组织类型只能为“集团、公司”，目前有在途单“B-001”数据不满足，请修改。"),
                revise("8001", "parentorg=400"));
        // 集团改为部门：其下的公司（已存版本，及 B-001 中的 800）不符合模型
        assertEquals(List.of("行政组织类型“部门”的下级行政组织类型只能为“部门” ，请修改。",
                "行政组织类型“部门”的下级行政组织类型只能为“部门”，目前有在途单“B-001”数据不满足，请修改。"),
                revise("1001", "adminorgtype=4"));
        // B-002 于 2024-06-01 在 300 下新设公司
        assertEquals(List.of("行政组织类型“部门”的下级行政组织类型只能为“部门”，目前有在途单“B-002”数据不满足，请修改。"), revise("3002"));
    }
}
