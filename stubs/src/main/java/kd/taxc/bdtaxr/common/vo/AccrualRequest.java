// 税务公共库 kd.taxc.bdtaxr 替身：计提请求。
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class AccrualRequest {

    private Long orgId;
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
