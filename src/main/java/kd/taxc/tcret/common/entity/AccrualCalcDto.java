package kd.taxc.tcret.common.entity;

import java.util.Date;

/**
 * 计提计算参数
 */
public class AccrualCalcDto {

    private Long orgId;

    /** 报税种类：fcs、cztdsys、yhs */
    private String category;

    private Date skssqq;

    private Date skssqz;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }
}
