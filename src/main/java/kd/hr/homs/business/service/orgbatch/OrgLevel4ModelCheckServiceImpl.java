/*
 * Holds a nested value type that carries an upper administrative organization's type id and the
 * period over which that type breaks the four-level rule; the outer class has no members of its
 * own.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Date;

/**
 * 行政组织四层模型校验
 */
public class OrgLevel4ModelCheckServiceImpl {

    /**
     * 上级行政组织的类型及不满足规则的期间
     */
    public static class OrgAboveLevel4ModelParam {

        // 上级行政组织的行政组织类型id（haos_adminorgtype.id，非标准类型id）
        private Long type;

        // 起始时间
        private Date startTime;

        // 终止时间
        private Date endTime;

        /**
         * @param flag 组织快速维护传false，不读取
         */
        public OrgAboveLevel4ModelParam(boolean flag, long type, Date startTime, Date endTime) {
            // The primitive type id is boxed on assignment, so getType never returns null for an
            // object built here.
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Long getType() {
            return type;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }
}
