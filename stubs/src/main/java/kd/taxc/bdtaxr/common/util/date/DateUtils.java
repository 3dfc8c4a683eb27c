// 税务公共库 kd.taxc.bdtaxr 替身：日期工具，空日期得空。
package kd.taxc.bdtaxr.common.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtils {

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return date == null ? null : dayOfMonth(date, 1);
    }

    public static Date getLastDateOfMonth1(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return dayOfMonth(date, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private static Date dayOfMonth(Date date, int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 申报日期上月结束的该纳税期限的所属期 {skssqq, skssqz}；上月没有该期限的所属期结束时为空
     *
     * @param declareDate 申报日期
     * @param taxLimit 纳税期限：month、quarter、halfyear、year
     */
    public static Map<String, Date> getSkssqzMap(Date declareDate, String taxLimit) {
        int months;
        if ("month".equals(taxLimit)) {
            months = 1;
        } else if ("quarter".equals(taxLimit)) {
            months = 3;
        } else if ("halfyear".equals(taxLimit)) {
            months = 6;
        } else if ("year".equals(taxLimit)) {
            months = 12;
        } else {
            return null;
        }
        Date lastMonth = addMonth(getFirstDateOfMonth(declareDate), -1);
        if (lastMonth == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(lastMonth);
        if ((c.get(Calendar.MONTH) + 1) % months != 0) {
            return null;
        }
        Map<String, Date> map = new HashMap<>(4);
        map.put("skssqq", addMonth(lastMonth, 1 - months));
        map.put("skssqz", getLastDateOfMonth1(lastMonth));
        return map;
    }
}
