/*
 * Tests saving a batch change bill into stored rows, and picking numbers for newly added orgs, on
 * /save/data.json. Save output marks each row by its prefix: "* " for a written row, "- " for a
 * removed row, and two spaces for a stored row left as it was. The second test saves once through
 * the command, then edits the loaded bill and saves it again through OrgBatchBillSaveHelper. It
 * compares both sets of stored rows, which rows() reads keyed by id.
 */
package kd.hr.homs.business.service.orgbatch.save;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.HostRunner;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * save / numbers：单据 B001 有调整上级（A公司、F部门）、变更信息（B部门）、停用（C集团）各行，一条合并
 * （D部门并入E部门）和两个新设组织；F部门已存且未变，B部门以旧名称存储，行 40（旧的合并）和 41（无组织）已过时。
 */
class OrgBatchBillSaveTest {

    private static final String DATA = "/save/data.json";

    @Test
    void saveMarksNewChangedAndRemovedRows() throws Exception {
        // The asserts below pass run.text() as the message, so a failure shows the full output.
        HostRunner run = HostRunner.run(DATA, "save", "B001");
        assertEquals(0, run.code, run.text());
        // Exact line match: F部门 is stored and unchanged, so it carries the two-space prefix and is
        // not rewritten.
        assertTrue(run.lines.contains("  id=15 changetype=调整上级 adminorg=700 boid=700 number=ORG700 name=F部门 parentorg=200 seq=2"
                + " tobedisable=false address=null merge=0>0 split=0>0 coop=[] companytype=0 departmenttype=0"), run.text());
        // contains rather than equality, because the written line continues past the address
        // field.
        assertTrue(run.text().contains("* id=12 changetype=信息变更 adminorg=300 boid=300 number=ORG100 name=B部门新 parentorg=100 seq=1"
                + " tobedisable=false address=一号楼"), run.text());
        assertTrue(run.text().contains("* id=11 changetype=调整上级 adminorg=200 boid=200 number=ORG002 name=A公司 parentorg=400 seq=1"
                + " tobedisable=false address=null merge=0>0 split=0>0 coop=[1010:300] companytype=1"), run.text());
        assertTrue(run.text().contains("* id=13 changetype=停用 adminorg=400 boid=400 number=ORG003 name=C集团 parentorg=100 seq=1 tobedisable=true"), run.text());
        // The merge is expected as exactly one row per org: the source 500 prints merge=500>600
        // and the target 600 prints merge=0>600.
        assertEquals(1, run.lines.stream().filter(l -> l.startsWith("* ") && l.contains("adminorg=500") && l.contains("merge=500>600")).count(), run.text());
        assertEquals(1, run.lines.stream().filter(l -> l.startsWith("* ") && l.contains("adminorg=600") && l.contains("merge=0>600")).count(), run.text());
        // Rows 40 and 41 are stale, so save removes them instead of keeping them.
        assertTrue(run.lines.contains("- id=40") && run.lines.contains("- id=41"), run.text());
    }

    @Test
    void secondSaveRewritesOnlyTheChangedRow() throws Exception {
        // The first save must succeed before the bill is loaded, so the stored rows exist for the
        // snapshot below.
        assertEquals(0, HostRunner.run(DATA, "save", "B001").code);
        DynamicObject bill = new HRBaseServiceHelper("homs_orgbatchchgbill").loadDynamicObject(new QFilter("billno", "=", "B001"));
        HRBaseServiceHelper rowHelper = new HRBaseServiceHelper("homs_batchorgentity");
        Map<Long, DynamicObject> first = rows(rowHelper);
        // C集团：待停用标记与组织不同，取单据生效日期；index 为 0 时取同级最大值（6）+ 1
        assertEquals("2024-06-01", new SimpleDateFormat("yyyy-MM-dd").format(first.get(13L).getDate("tobedisabledate")));
        assertEquals(7, first.get(13L).getInt("index"));
        // 标记已存的 A公司 行：保存若重写了它，会重排其序号
        first.get(11L).set("sequence", 9);
        rowHelper.save(new DynamicObject[]{first.get(11L)});

        // Changing the address of the first info entry makes row 12 the only row with a real
        // change.
        bill.getDynamicObjectCollection("entryentity_info").get(0).set("info_detailaddress", "二号楼");
        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(bill);
        Map<Long, DynamicObject> second = rows(rowHelper);
        assertEquals("二号楼", second.get(12L).getString("detailaddress"));
        // Still 9, so the second save did not rewrite or re-sequence the untouched A公司 row.
        assertEquals(9, second.get(11L).getInt("sequence"));
        assertEquals(first.get(15L).getInt("sequence"), second.get(15L).getInt("sequence"));
        // Still two merge rows, so the merge was not written a second time.
        assertEquals(2, second.values().stream().filter(r -> r.getLong("changetype.id") == OrgBatchChgBillConstants.CHANGE_TYPE_MERGE).count());
        // Same row count, so the second save neither added nor removed rows.
        assertEquals(first.size(), second.size());
    }

    @Test
    void numbersSkipNumbersInUse() throws Exception {
        HostRunner run = HostRunner.run(DATA, "numbers", "B001");
        assertEquals(0, run.code, run.text());
        // ORG002 已被占用；编码规则（流水号 1）依次给出 ORG002、ORG003（都已占用），然后是 ORG004
        assertEquals(Arrays.asList("id=21 name=新组织1 number=ORG004", "id=22 name=新组织2 number=N-9"), run.lines);
    }

    @Test
    void billWithoutAddedOrgsIsAnInputError() throws Exception {
        // A bill with no added org is an input error: exit code 1 and a single error line.
        HostRunner numbers = HostRunner.run(DATA, "numbers", "B002");
        assertEquals(1, numbers.code);
        assertEquals(Arrays.asList("error: bill B002 has no added org"), numbers.lines);
        // 页面编号 ORG002 已被占用，但没有要编号的组织：直接返回
        assertDoesNotThrow(() -> OrgBatchBillSaveHelper.setOrgNumber(new ArrayList<>(), new ArrayList<>(), Arrays.asList("ORG002")));
    }

    /**
     * Loads every stored row whose billid is 1, keyed by row id; Collectors.toMap throws
     * IllegalStateException if two rows share an id.
     */
    private static Map<Long, DynamicObject> rows(HRBaseServiceHelper rowHelper) {
        return Arrays.stream(rowHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("billid", "=", 1L)}))
                .collect(Collectors.toMap(r -> r.getLong("id"), Function.identity()));
    }
}
