// Stand-in for the platform type kd.hr.haos.common.constants.masterdata.AdminOrgType: standard admin org types (haos_adminorgtypestd ids).
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {
    GROUP(1010L), COMPANY(1020L), DEPARTMENT(1040L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
