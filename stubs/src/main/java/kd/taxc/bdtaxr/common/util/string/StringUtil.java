// 税务公共库 kd.taxc.bdtaxr 替身：字符串工具。
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtil {

    public static String join(Collection<?> collection, String separator) {
        return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNumeric(String str) {
        return str != null && str.matches("\\d+");
    }

    /** 去掉所有空白 */
    public static String formatStringNoBlank(String str) {
        return str == null ? null : str.replaceAll("[\\s\\u3000]", "");
    }
}
