// 税务公共库 kd.taxc.bdtaxr 替身：许可服务器的替身，总是拒绝。
package kd.taxc.bdtaxr.common.tctb.helper;

public class LicenseCheckServiceHelper {

    /**
     * 许可校验：这里没有许可服务器，总是返回 false
     */
    public static boolean check(String orgId, String taxType, String appId) {
        return false;
    }
}
