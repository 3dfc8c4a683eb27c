// 金蝶云苍穹平台 kd.bos 替身：当前实例的应用名和集群名（系统属性）。
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "taxc-tcret-mservice");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
