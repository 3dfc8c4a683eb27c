/*
 * Runs a permission upgrade step after the upgrade SQL by passing a fixed table of form and
 * permission-item ids to PermissionServiceHelper.appendPermItemAuthUpgrade. The helper's outcome
 * sets the success flag, and the text it writes into a shared StringBuilder becomes the error info
 * when it does not report ok. Any exception is logged and rethrown as a KDBizException.
 */
package kd.taxc.tcret.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TcretPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TcretPermItemUpgradeService.class);

    /**
     * 实体中的追加权限点升级信息
     **/
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[] {"tcret_pollution_basedata", "47156aff000000ac", "tcret_pollution_basedata", "4715a0df000000ac", null},
            new Object[] {"tcret_tdzzssy_list", "47150e89000000ac", "tcret_tdzzssy_list", "4730fc9f000004ae", null},
            new Object[] {"tcret_yj_declare", "0=KX5+QVF5+R", "tcret_yj_declare", "2+/GRX+Q1+5U", null},
            new Object[] {"tcret_wp_declare", "0=KX5+QVF5+R", "tcret_wp_declare", "2+/GRX+Q1+5U", null},
            new Object[] {"tcret_qs_declare", "0=KX5+QVF5+R", "tcret_qs_declare", "2+/GRX+Q1+5U", null}
    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level stays warning whether the upgrade succeeds or fails.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级开始。", "TcretPermItemUpgradeService_0", "taxc-tcret-mservice", new Object[0]));
            // 追加权限点的升级处理
            StringBuilder pProcessInfo = new StringBuilder();
            // The whole table goes to the helper in one call, and pProcessInfo is read back only
            // when the result is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加权限项-升级程序升级执行完毕。", "TcretPermItemUpgradeService_1", "taxc-tcret-mservice", new Object[0]));
        } catch (Exception exception) {
            result.setErrorInfo(exception.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加权限项-升级程序升级执行异常。", "TcretPermItemUpgradeService_2", "taxc-tcret-mservice", new Object[0]);
            logger.error(errorInfo, exception);
            // The stack text is appended and the exception rethrown, so the caller gets a failure
            // instead of the result built above.
            throw new KDBizException(errorInfo + printMyStatckTrace(exception));
        }

        return result;
    }
}
