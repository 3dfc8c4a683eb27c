// 税务公共库 kd.taxc.bdtaxr 替身：UUID 工具。
package kd.taxc.bdtaxr.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
