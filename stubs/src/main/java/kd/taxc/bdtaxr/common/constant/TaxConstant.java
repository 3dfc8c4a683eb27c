// 税务公共库 kd.taxc.bdtaxr 替身：税务常量。
package kd.taxc.bdtaxr.common.constant;

public class TaxConstant {
    /** 纳税期限：按月、按季、按半年、按年 */
    public static final String[] TAX_LIMITS = {"month", "quarter", "halfyear", "year"};
}
