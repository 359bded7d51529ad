/*
 * Checks the bill form's state and control visibility for each status letter through the view
 * command. viewOn builds the command, requires exit code 0 and parses each printed key=value line
 * into a map. In that map "visible" and "hidden" become sets of control keys and every other key
 * stays a string. Options such as appId, parentPageId, tasktype, isEdit and formId are passed as
 * key=value arguments. wf() prefixes WF_TODO to mimic opening the bill from a to-handle workflow
 * task. The noperm data set supplies a user without modify permission.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.hr.homs.business.service.HostRunner;

/**
 * 各审核状态的单据界面（view 命令）。当前用户 7 有单据修改权限；noperm 数据集的用户 8 没有。
 */
class AdminOrgBatchViewStrategyTest {

    /**
     * Toolbar buttons, checked as a group when a status hides every bar.
     */
    private static final String[] BARS = {"bar_save", "bar_submit", "bar_unsubmit", "bar_submiteffect"};
    private static final String[] COLUMNS = {"operationcolumnap_add", "operationcolumnap_parent", "operationcolumnap_info",
            "operationcolumnap_disable", "operationcolumnap_merge", "operationcolumnap_split"};
    /**
     * Five entries with no disable detail, unlike COLUMNS, which has six.
     */
    private static final String[] DETAILS = {"operationdetail_add", "operationdetail_info", "operationdetail_parent",
            "operationdetail_merge", "operationdetail_split"};
    private static final String[] WF_TODO = {"appId=wftask", "parentPageId=P1", "tasktype=toHandle"};

    /** 打印结果：billstatus、isEdit 原样，visible/hidden 为控件集合 */
    private static Map<String, Object> viewOn(String data, String status, String... opts) throws Exception {
        // Command layout: "view", the status letter, then each option in the order given.
        String[] command = new String[opts.length + 2];
        command[0] = "view";
        command[1] = status;
        System.arraycopy(opts, 0, command, 2, opts.length);
        HostRunner run = HostRunner.run(data, command);
        assertEquals(0, run.code, run.text());
        Map<String, Object> result = new HashMap<>();
        for (String line : run.lines) {
            // Limit 2 keeps any '=' inside the value, for example in a comma list.
            String[] kv = line.split("=", 2);
            // An empty value gives an empty set, because "".split(",") would yield one empty
            // string. Other keys stay strings, so a missing status compares as the text "null".
            result.put(kv[0], kv[0].equals("visible") || kv[0].equals("hidden")
                    ? new HashSet<>(kv[1].isEmpty() ? Arrays.asList() : Arrays.asList(kv[1].split(","))) : kv[1]);
        }
        return result;
    }

    private static Map<String, Object> view(String status, String... opts) throws Exception {
        return viewOn("/view/data.json", status, opts);
    }

    /**
     * Arrays.copyOf pads with nulls that the arraycopy then overwrites, so WF_TODO always comes
     * before the extra options.
     */
    private static String[] wf(String... more) {
        String[] opts = Arrays.copyOf(WF_TODO, WF_TODO.length + more.length);
        System.arraycopy(more, 0, opts, WF_TODO.length, more.length);
        return opts;
    }

    /**
     * containsAll checks only that these controls are present; the set may hold others. A key that
     * was not printed makes the cast value null and the call throw.
     */
    @SuppressWarnings("unchecked")
    private static void listed(Map<String, Object> view, String key, String... controls) {
        assertTrue(((Set<String>) view.get(key)).containsAll(Arrays.asList(controls)), key + " " + view);
    }

    /**
     * Both values are compared as printed strings, for example "EDIT" and "true".
     */
    private static void state(Map<String, Object> view, String billStatus, String isEdit) {
        assertEquals(billStatus, view.get("billstatus"), view.toString());
        assertEquals(isEdit, view.get("isEdit"), view.toString());
    }

    @Test
    void savedDraftIsEdited() throws Exception {
        // No workflow options: this status is editable with save, submit and every operation
        // column shown.
        Map<String, Object> v = view("A");
        state(v, "EDIT", "true");
        listed(v, "visible", "bar_save", "bar_submit", "bar_submiteffect", "org_add", "org_split", "toolbarap");
        listed(v, "visible", COLUMNS);
        listed(v, "hidden", "bar_unsubmit");
        listed(v, "hidden", DETAILS);
    }

    @Test
    void discardedBillIsReadOnly() throws Exception {
        // Even a to-handle task with isEdit=1 cannot open this status for editing.
        Map<String, Object> v = view("F", wf("isEdit=1"));
        state(v, "VIEW", "false");
        listed(v, "hidden", BARS);
        listed(v, "hidden", COLUMNS);
        listed(v, "hidden", "org_add", "del_row", "org_merge", "flexpanelap4");
        listed(v, "visible", DETAILS);
    }

    @Test
    void submittedBillIsEditableOnlyInAToHandleTask() throws Exception {
        // Outside a workflow task this status is read-only, shows only unsubmit, and unlocks no
        // fields (an empty string).
        Map<String, Object> v = view("B");
        state(v, "VIEW", "false");
        listed(v, "visible", "bar_unsubmit");
        listed(v, "visible", DETAILS);
        listed(v, "hidden", "bar_save", "bar_submit", "bar_submiteffect", "org_add", "flexpanelap4");
        assertEquals("", v.get("unlocked"));
        // Inside a to-handle task the same bill becomes editable and unlocks the five header
        // fields, printed comma-separated in this order.
        v = view("B", wf());
        state(v, "EDIT", "true");
        assertEquals("description,disorg,dispatchname,dispatchnumber,effdt", v.get("unlocked"));
        listed(v, "visible", COLUMNS);
        listed(v, "visible", "org_add", "entryentity_bar_flex", "bar_unsubmit");
        listed(v, "hidden", "titlepanelflex", "create_magic", "toolbarap");
        state(view("B", wf("isEdit=1")), "EDIT", "true");
        // isEdit=0 overrides the task and forces view mode; a handled task also stays read-only.
        state(view("B", wf("isEdit=0")), "VIEW", "false");
        state(view("B", "appId=wftask", "parentPageId=P1", "tasktype=handled"), "VIEW", "false");
        // 图表单据须显式 isEdit=1
        state(view("B", wf("formId=homs_orgbatchchartbill")), "VIEW", "false");
        state(view("B", wf("formId=homs_orgbatchchartbill", "isEdit=1")), "EDIT", "true");
    }

    @Test
    void auditedBillIsAlwaysReadOnly() throws Exception {
        Map<String, Object> v = view("C", wf("isEdit=1"));
        state(v, "VIEW", "false");
        listed(v, "hidden", BARS);
        listed(v, "hidden", COLUMNS);
        listed(v, "visible", DETAILS);
    }

    @Test
    void auditingBillOpensEntriesOnlyForToHandleTaskWithIsEdit() throws Exception {
        // With isEdit=1 in a to-handle task, billstatus stays VIEW while isEdit is true: the
        // toolbar is hidden but the entry columns open.
        Map<String, Object> v = view("D", wf("isEdit=1"));
        state(v, "VIEW", "true");
        listed(v, "hidden", BARS);
        listed(v, "visible", COLUMNS);
        listed(v, "visible", "entryentity_bar_flex");
        listed(v, "hidden", DETAILS);
        // The same task without isEdit keeps the entries closed and shows the details instead.
        v = view("D", wf());
        state(v, "VIEW", "false");
        listed(v, "hidden", COLUMNS);
        listed(v, "visible", DETAILS);
        // A different appId, or missing parentPageId and tasktype, keeps the bill read-only even
        // with isEdit=1.
        state(view("D", "appId=other", "parentPageId=P1", "tasktype=toHandle", "isEdit=1"), "VIEW", "false");
        state(view("D", "appId=wftask", "isEdit=1"), "VIEW", "false");
    }

    @Test
    void rejectedBillNeedsModifyPermission() throws Exception {
        // This status is editable without any workflow options, but only for a user who holds
        // modify permission.
        Map<String, Object> v = view("G");
        state(v, "EDIT", "true");
        listed(v, "visible", "bar_save", "bar_submit", "bar_submiteffect", "entryentity_bar_flex");
        listed(v, "visible", COLUMNS);
        listed(v, "hidden", "bar_unsubmit");
        state(view("G", wf()), "EDIT", "true");
        state(view("G", wf("isEdit=1")), "EDIT", "true");
        state(view("G", wf("isEdit=0")), "VIEW", "false");
        state(view("G", "appId=wftask", "parentPageId=P1", "tasktype=handled"), "VIEW", "false");
        // appId alone, without the to-handle task options, gives view mode, unlike opening with no
        // options at all.
        state(view("G", "appId=wftask"), "VIEW", "false");
        // Without modify permission the bill is read-only, yet the submit and submit-effect
        // buttons stay visible.
        v = viewOn("/view/noperm.json", "G");
        state(v, "VIEW", "false");
        listed(v, "hidden", "bar_save", "bar_unsubmit", "org_add");
        listed(v, "hidden", COLUMNS);
        listed(v, "visible", "bar_submit", "bar_submiteffect");
        listed(v, "visible", DETAILS);
    }

    @Test
    void unknownStatusLeavesViewUntouched() throws Exception {
        // An unknown status prints billstatus as "null", isEdit false, and leaves both control
        // sets empty.
        Map<String, Object> v = view("X", wf("isEdit=1"));
        state(v, "null", "false");
        assertEquals(new HashSet<>(), v.get("visible"));
        assertEquals(new HashSet<>(), v.get("hidden"));
        // An option without '=' makes the command exit with code 1 and an error message.
        HostRunner run = HostRunner.run("/view/data.json", "view", "B", "bad");
        assertEquals(1, run.code);
        assertEquals("error: expected key=value: bad", run.text());
    }
}
