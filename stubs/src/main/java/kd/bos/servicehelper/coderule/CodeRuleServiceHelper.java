// Stand-in for the platform type kd.bos.servicehelper.coderule.CodeRuleServiceHelper: code rules are bos_coderule rows.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final HRBaseServiceHelper CODE_RULE_HELPER = new HRBaseServiceHelper("bos_coderule");

    /**
     * 实体存在适用于所有业务单元(org 0)或给定业务单元的编码规则时为true。
     */
    public static boolean isExist(String entityNumber, DynamicObject data, String orgId) {
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(0L);
        if (orgId.matches("\\d+")) {
            orgIds.add(Long.valueOf(orgId));
        }
        return CODE_RULE_HELPER.isExists(new QFilter[]{new QFilter("entity", "=", entityNumber),
                new QFilter("org", "in", orgIds)});
    }

    /**
     * 每个对象取一个编码：规则前缀 + 下一个流水号(按长度补零)。对象有 org 时优先用该业务单元的规则，
     * 否则用 org 0 的规则。新的流水号写回规则行，编码不会重复。
     */
    public static List<String> getNumbers(String entityNumber, List<DynamicObject> data) {
        DynamicObject[] rules = CODE_RULE_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        Map<Long, DynamicObject> ruleByOrg = new HashMap<>(rules.length);
        for (DynamicObject rule : rules) {
            ruleByOrg.putIfAbsent(rule.getLong("org"), rule);
        }
        List<String> numbers = new ArrayList<>(data.size());
        for (DynamicObject dy : data) {
            DynamicObject rule = ruleByOrg.getOrDefault(dy.getLong("org.id"), ruleByOrg.get(0L));
            if (rule == null) {
                throw new KDException(new ErrorCode("CodeRuleServiceHelper", "No code rule for " + entityNumber + "."));
            }
            int serial = rule.getInt("serial") + 1;
            rule.set("serial", serial);
            int length = rule.getInt("length");
            String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
            // In this stub a number is only the prefix plus the serial, padded to the rule's
            // length; the platform builds numbers from the code rule's configured segments.
            numbers.add(prefix + (length > 0 ? String.format("%0" + length + "d", serial) : String.valueOf(serial)));
        }
        CODE_RULE_HELPER.save(rules);
        return numbers;
    }
}
