package kd.hr.homs.business.service.validcommon;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/**
 * 批量调整校验常量
 */
public interface OrgBatchCheckConstants {

    /** 有效的数据状态 */
    Set<String> DATASTATUS_EFFECT_SET = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("1", "2")));

    /** 根组织允许的行政组织类型标准：集团、公司 */
    Set<Long> LEVEL4_COMPANY_GROPU = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.COMPANY.getId())));

    /** 集团的上级只能为：集团 */
    Set<Long> LEVEL4_ABOVE_GROUP = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AdminOrgType.GROUP.getId())));

    /** 公司的上级只能为：集团、公司 */
    Set<Long> LEVEL4_ABOVE_COMPANY = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AdminOrgType.GROUP.getId(), AdminOrgType.COMPANY.getId())));

    /** 公司的下级只能为：公司、部门 */
    Set<Long> LEVEL4_LOWER_COMPANY = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AdminOrgType.COMPANY.getId(), AdminOrgType.DEPARTMENT.getId())));

    /** 部门的下级只能为：部门 */
    Set<Long> LEVEL4_LOWER_DEPT = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(AdminOrgType.DEPARTMENT.getId())));

    /** 单据分录中没有的字段 */
    List<String> BILL_ENTRY_NOTEXIST_FIELD = Collections.unmodifiableList(Arrays.asList("oriparentorg_name", "parentorg_name"));
}
