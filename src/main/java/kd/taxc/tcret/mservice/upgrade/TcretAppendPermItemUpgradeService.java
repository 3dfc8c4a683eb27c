/*
 * Runs after the upgrade SQL to give existing permission grants an extra "view" permission item on
 * the sharing-scheme form, and reports the outcome as an UpgradeResult. A fixed table of mapping
 * rows is passed to PermissionServiceHelper.appendPermItemAuthUpgrade, which writes its progress
 * text into a shared StringBuilder. A failed PermResult becomes an unsuccessful result carrying
 * that text, while an exception is logged and rethrown.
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

public class TcretAppendPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(TcretAppendPermItemUpgradeService.class);

    private static String PERMITEM_SAVE = "0=KX5+QVF5+R";
    private static String PERMITEM_NEW = "47156aff000000ac";
    private static String PERMITEM_DELETE = "4715e1f1000000ac";
    private static String PERMITEM_VIEW = "47150e89000000ac"; // 查看（查询）

    /**
     * 为分摊方案的保存、新增、删除权限项追加"查看"权限项
     *
     * 数据元素一：老标识
     * 数据元素二：老权限项
     * 数据元素三：新标识
     * 数据元素四：新权限项
     * 数据元素五：权限规则
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[][]{
                {"tcret_edit_sharingscheme",PERMITEM_SAVE,"tcret_edit_sharingscheme",PERMITEM_VIEW,null},
                {"tcret_edit_sharingscheme",PERMITEM_NEW,"tcret_edit_sharingscheme",PERMITEM_VIEW,null},
                {"tcret_edit_sharingscheme",PERMITEM_DELETE,"tcret_edit_sharingscheme",PERMITEM_VIEW,null},
            }
    );

    /**
     * The result level is "warning" on every path, and success follows only PermResult.isOk().
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级开始。",
                    "TcretAppendPermItemUpgradeService_0", "taxc-tcret-mservice"));
            // Filled by the helper during the call and read only when the upgrade is not OK.
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if(upgradeResult.isOk()){
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级执行完毕。",
                    "TcretAppendPermItemUpgradeService_1", "taxc-tcret-mservice"));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“业务角色”的“查询”权限项-升级程序升级执行异常。",
                    "TcretAppendPermItemUpgradeService_2", "taxc-tcret-mservice");
            logger.error(errorInfo, e);
            throw new KDBizException(errorInfo+ printMyStatckTrace(e));
        }
    }
}
