// 税务公共库 kd.taxc.bdtaxr 替身：税种编码。
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {
    /** 房产税 */
    public static final long FCS = 7L;
    /** 印花税 */
    public static final long YHS = 8L;
    /** 城镇土地使用税 */
    public static final long CZTDSYS = 9L;
}
