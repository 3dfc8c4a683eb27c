// 金蝶云苍穹平台 kd.bos 替身：多语言资源，直接给出原文。
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
