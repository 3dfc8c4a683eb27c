/*
 * Checks an accrual request and fills in its period, changing the dto in place. The organisation
 * must be set and non-zero, and the category must be one of the three supported codes. A missing
 * period start or end defaults to the first or last day of the current month. The start may not
 * fall after the end.
 */
package kd.taxc.tcret.business.accrual;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * 计提请求校验
 */
public class AccrualRequestValidator {

    /**
     * These are the codes AccrualServiceHelper.generate branches on; any other value, null
     * included, is rejected here.
     */
    private static final List<String> CATEGORIES = Arrays.asList("fcs", "cztdsys", "yhs");

    /**
     * 校验计提参数，所属期为空时取当月
     */
    public static void validateAndSetDefault(AccrualCalcDto dto) {
        if (dto.getOrgId() == null || dto.getOrgId() == 0L) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "AccrualRequestValidator_0", "taxc-tcret-mservice"));
        }
        if (!CATEGORIES.contains(dto.getCategory())) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的报税种类：%s", "AccrualRequestValidator_1", "taxc-tcret-mservice"),
                    dto.getCategory()));
        }
        if (dto.getSkssqq() == null) {
            dto.setSkssqq(DateUtils.getFirstDateOfMonth(new Date()));
        }
        if (dto.getSkssqz() == null) {
            dto.setSkssqz(DateUtils.getLastDateOfMonth1(new Date()));
        }
        // This runs after the defaults are filled in. A start given in a later month with no end
        // therefore fails, because the end falls back to the last day of this month.
        if (dto.getSkssqq().after(dto.getSkssqz())) {
            throw new KDBizException(ResManager.loadKDString("所属期起不能晚于所属期止", "AccrualRequestValidator_2", "taxc-tcret-mservice"));
        }
    }
}
