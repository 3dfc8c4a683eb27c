// 金蝶云苍穹平台 kd.bos 替身：业务异常。
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
