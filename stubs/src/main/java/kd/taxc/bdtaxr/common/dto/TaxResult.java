// 税务公共库 kd.taxc.bdtaxr 替身：服务结果。
package kd.taxc.bdtaxr.common.dto;

public class TaxResult {

    private final boolean success;
    private final Object data;

    public TaxResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
