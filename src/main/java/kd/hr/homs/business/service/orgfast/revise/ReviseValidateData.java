/*
 * Mutable holder that one revise validation run fills through its setters and then hands, as the
 * same instance, to every link of the ReviseValidator chain, so each validator reads the same
 * versions, in-transit rows and overlap arrays. Validators report by appending to the list from
 * getCalibratorBeans. There is no setter for that list, so the list created with the object
 * collects all prompts of the run.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 闪电修订校验数据：修订的版本、库中原版本、在途单据行、重叠版本及校验提示
 */
public class ReviseValidateData {

    /**
     * 需要修订的新对象（haos_adminorgdetail 版本，已带修订后的值）
     */
    private DynamicObject needRevisedHisOrg;

    /**
     * 数据库中修订前的同一版本
     */
    private DynamicObject hisDynamicObjectFromDb;

    /**
     * 校验提示，各校验器向其中追加
     */
    private List<CalibratorBean> calibratorBeans = new ArrayList<>();

    /**
     * 在途单据行
     */
    private List<OrgBatchCheckDto> checkDtoList = new ArrayList<>();

    /**
     * 前四层允许的行政组织类型名称：level4_above_group、level4_above_company、level4_lower_company、level4_lower_dept
     */
    private Map<String, String> adminOrgTypeNameMap;

    /**
     * 与修订期间重叠的行政组织版本；不为空时优先于下面三个数组
     */
    private DynamicObject[] overLapAdminArray;

    /**
     * 与修订期间重叠、名称相关的行政组织版本
     */
    private DynamicObject[] overLapAdminNameArray;

    /**
     * 与修订期间重叠、编码相关的行政组织版本
     */
    private DynamicObject[] overLapAdminNumberArray;

    /**
     * 与修订期间重叠的下级行政组织版本（校验下级行政组织类型）
     */
    private DynamicObject[] overLapAdminOrgTypeArray;

    /**
     * 修订的是否为当前生效版本
     */
    private boolean currentVersion;

    /**
     * 修订是否改变了成立日期
     */
    private boolean establishmentDateChanged;

    public DynamicObject getNeedRevisedHisOrg() {
        return needRevisedHisOrg;
    }

    public void setNeedRevisedHisOrg(DynamicObject needRevisedHisOrg) {
        this.needRevisedHisOrg = needRevisedHisOrg;
    }

    public DynamicObject getHisDynamicObjectFromDb() {
        return hisDynamicObjectFromDb;
    }

    public void setHisDynamicObjectFromDb(DynamicObject hisDynamicObjectFromDb) {
        this.hisDynamicObjectFromDb = hisDynamicObjectFromDb;
    }

    /**
     * Returns the live list, not a copy, so additions made through it stay in this object.
     */
    public List<CalibratorBean> getCalibratorBeans() {
        return calibratorBeans;
    }

    public List<OrgBatchCheckDto> getCheckDtoList() {
        return checkDtoList;
    }

    /**
     * Replaces the list reference. Until this is called, the getter returns the default empty
     * list, so a run with no in-transit rows does not see null.
     */
    public void setCheckDtoList(List<OrgBatchCheckDto> checkDtoList) {
        this.checkDtoList = checkDtoList;
    }

    /**
     * Stays null until set, unlike the two list fields, which start as empty lists.
     */
    public Map<String, String> getAdminOrgTypeNameMap() {
        return adminOrgTypeNameMap;
    }

    public void setAdminOrgTypeNameMap(Map<String, String> adminOrgTypeNameMap) {
        this.adminOrgTypeNameMap = adminOrgTypeNameMap;
    }

    /**
     * Null until set; the overlap arrays have no default, so they must be checked for null before
     * use.
     */
    public DynamicObject[] getOverLapAdminArray() {
        return overLapAdminArray;
    }

    public void setOverLapAdminArray(DynamicObject[] overLapAdminArray) {
        this.overLapAdminArray = overLapAdminArray;
    }

    public DynamicObject[] getOverLapAdminNameArray() {
        return overLapAdminNameArray;
    }

    public DynamicObject[] getOverLapAdminNumberArray() {
        return overLapAdminNumberArray;
    }

    public DynamicObject[] getOverLapAdminOrgTypeArray() {
        return overLapAdminOrgTypeArray;
    }

    /**
     * Primitive flags read as false when never set.
     */
    public boolean isCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(boolean currentVersion) {
        this.currentVersion = currentVersion;
    }

    public boolean isEstablishmentDateChanged() {
        return establishmentDateChanged;
    }

    public void setEstablishmentDateChanged(boolean establishmentDateChanged) {
        this.establishmentDateChanged = establishmentDateChanged;
    }
}
