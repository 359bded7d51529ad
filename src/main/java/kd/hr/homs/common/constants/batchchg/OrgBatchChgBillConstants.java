package kd.hr.homs.common.constants.batchchg;

/**
 * 行政组织批量调整单常量：变动类型（haos_orgchangetype 的 id）
 * 变动场景常量与同名变动类型取值相同。
 */
public interface OrgBatchChgBillConstants {

    /** 新设组织 */
    Long CHANGE_TYPE_ADD = 1010L;

    /** 调整上级 */
    Long CHANGE_TYPE_PARENT = 1020L;

    /** 变更信息 */
    Long CHANGE_TYPE_INFO = 1030L;

    /** 停用组织 */
    Long CHANGE_TYPE_DISABLE = 1040L;

    /** 合并组织 */
    Long CHANGE_TYPE_MERGE = 1050L;

    /** 拆分组织 */
    Long CHANGE_TYPE_SPLIT = 1060L;

    /** 变动场景-停用组织 */
    Long CHANGE_SCENE_DISABLE = CHANGE_TYPE_DISABLE;

    /** 变动场景-变更信息 */
    Long CHANGE_SCENE_INFO = CHANGE_TYPE_INFO;

    /** 变动场景-调整上级 */
    Long CHANGE_SCENE_PARENT = CHANGE_TYPE_PARENT;
}
