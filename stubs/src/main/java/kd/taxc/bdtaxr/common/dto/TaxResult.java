// 税务公共库 kd.taxc.bdtaxr 替身：服务结果。
package kd.taxc.bdtaxr.common.dto;

public class TaxResult {

    private final boolean success;
    private final String message;
    private final Object data;

    public TaxResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
