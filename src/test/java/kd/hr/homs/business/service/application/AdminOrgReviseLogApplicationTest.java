/*
 * Checks the host's revise-log and revise-log-open commands against the revise-log data set. It
 * expects one printed line per revised field, and an exit code of 1 with a single error for an
 * unknown log. It also checks the form-open request with and without org ids.
 */
package kd.hr.homs.business.service.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * 修订日志：日志 40 修订了 501 的名称(41)和无显示名的 sourcevid(42)，日志 43 修订了成立日期(44)；修订后为 502。
 */
class AdminOrgReviseLogApplicationTest {

    private static final String DATA = "/revlog/data.json";

    @Test
    void logContentPerDetailWithBeforeVersionPeriod() throws Exception {
        HostRunner run = HostRunner.run(DATA, "revise-log", "40", "43");
        assertEquals(0, run.code, run.text());
        // 42 的字段无显示名，不出文案；期间取修订前组织 501，值取修订后 502
        assertEquals(Arrays.asList("40/41 “2024-01-01”~“2999-12-31”的历史记录的“行政组织名称”修订为“研发中心”。",
                "43/44 “2024-01-01”~“2999-12-31”的历史记录的“成立日期”修订为“2023-07-15”。"), run.lines);
        // Log 99 is not in the data, so the command fails with code 1 and prints only the error
        // line.
        run = HostRunner.run(DATA, "revise-log", "99");
        assertEquals(1, run.code);
        assertEquals("error: no revise log found", run.text());
    }

    @Test
    void openLogListShowsTheLogListInANewTab() throws Exception {
        HostRunner run = HostRunner.run(DATA, "revise-log-open", "101", "205");
        assertEquals("form=homs_adminorgreviselog showType=MainNewTabPage params={adminOrgIds=101,205}", run.text());
        // 不给组织时不带参数
        run = HostRunner.run(DATA, "revise-log-open");
        assertEquals(0, run.code);
        assertEquals("form=homs_adminorgreviselog showType=MainNewTabPage params={}", run.text());
    }
}
