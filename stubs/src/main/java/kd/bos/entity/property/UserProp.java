// Stand-in for the platform type kd.bos.entity.property.UserProp: a reference to a user, entity bos_user (metadata type "user").
package kd.bos.entity.property;

/**
 * 用户字段：引用 bos_user 的基础资料字段。
 */
public class UserProp extends BasedataProp {

    public UserProp(String name, String displayName) {
        super(name, displayName, "bos_user");
    }
}
