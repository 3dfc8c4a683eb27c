// 税务公共库 kd.taxc.bdtaxr 替身：数据升级插件基类，收集升级日志。
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {

    protected static final String SUCCESS_INFO = "SUCCESS";
    protected static final String ERROR_INFO = "ERROR";
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";

    protected StringBuilder logs = new StringBuilder();
    /** 最近一条日志，出错时说明正在处理的数据 */
    protected String currentData = "";

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String message) {
        currentData = message;
        logs.append(level).append(": ").append(message).append('\n');
        getLogger().info(level + ": " + message);
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    protected Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
