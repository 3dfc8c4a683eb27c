/*
 * Resolves a service name to a shared implementation instance, using a static name-to-class table
 * filled once when the class loads. getService looks up the fully qualified class name for the
 * given key. If the key is not registered, it throws a RuntimeException with a localized message
 * naming the service, cluster and application. Otherwise it passes the class name to
 * TypesContainer, which loads the class and returns its registered singleton. Keys must match
 * exactly, including case.
 */
package kd.taxc.tcret.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

/**
 * 对外服务统一入口
 * 
 */
public class ServiceFactory {

	// serviceName : 具体实现类路径
	private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

	static {
		// Each key is the name callers pass to getService. Each value must be a fully qualified
		// class name that TypesContainer can load. Putting the same key again replaces the earlier
		// class.
		serviceMap.put("CcxwsZbHbUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.CcxwsZbHbUpgradePlugin");
		// 计提管理
		serviceMap.put("AccrualService", "kd.taxc.tcret.mservice.accrual.AccrualServiceImpl");
		// 纳税申报
		serviceMap.put("DeclareService", "kd.taxc.tcret.mservice.declare.DeclareServiceImpl");
        serviceMap.put("TaxableListQueryService", "kd.taxc.tcret.mservice.taxrange.TaxableListQueryServiceImpl");
		serviceMap.put("PollutionBaseDataUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.PollutionBaseDataUpgradePlugin");
		serviceMap.put("TcretQueryReportUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.TcretQueryReportUpgradePlugin");
        serviceMap.put("InvoiceNameUpgradeService", "kd.taxc.tcret.mservice.upgrade.InvoiceNameUpgradeService");
        serviceMap.put("AccrualProjectNameUpgradeService", "kd.taxc.tcret.mservice.upgrade.AccrualProjectNameUpgradeService");
		serviceMap.put("YhsTaxSourceService", "kd.taxc.tcret.mservice.yhs.YhsTaxSourceServiceImpl");
		serviceMap.put("SzysDeclareQueryUpgradeService", "kd.taxc.tcret.mservice.upgrade.SzysDeclareQueryUpgradeService");
		serviceMap.put("YhsTzSyxxBillnoUpgradeService", "kd.taxc.tcret.mservice.upgrade.YhsTzSyxxBillnoUpgradeService");
		serviceMap.put("FcsAccrualdetailUpgradeService", "kd.taxc.tcret.mservice.upgrade.FcsAccrualdetailUpgradeService");
		serviceMap.put("FcsTdsSourceDetailUpgradeService", "kd.taxc.tcret.mservice.upgrade.FcsTdsSourceDetailUpgradeService");
		serviceMap.put("YhsAccrualDetailTaxLimitUpgradeService", "kd.taxc.tcret.mservice.upgrade.YhsAccrualDetailTaxLimitUpgradeService");
		serviceMap.put("TcretCcxwsInfoDateUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretCcxwsInfoDateUpgradeService");
		serviceMap.put("SolidWasteSourceUpgradeService", "kd.taxc.tcret.mservice.upgrade.SolidWasteSourceUpgradeService");
		serviceMap.put("TcretQueryReportUpgradeNewPlugin", "kd.taxc.tcret.mservice.upgrade.TcretQueryReportUpgradeNewPlugin");
		// Here the key differs from the implementing class name, so callers must use the key, not
		// the class name.
		serviceMap.put("CcxwsTaxSourceDetailService", "kd.taxc.tcret.mservice.taxsource.CcxwsTaxSourceServiceImpl");
		serviceMap.put("DraftWriteBackService", "kd.taxc.tcret.mservice.draft.DraftWriteBackServiceImpl");
		serviceMap.put("TcretAppendPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretAppendPermItemUpgradeService");
		serviceMap.put("TcretPermItemUpgradeService", "kd.taxc.tcret.mservice.upgrade.TcretPermItemUpgradeService");
		serviceMap.put("TdsTaxSourceService", "kd.taxc.tcret.mservice.tds.TdsTaxSourceServiceImpl");
		serviceMap.put("TdzzsWpxsUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.TdzzsWpxsUpgradePlugin");
		serviceMap.put("YhsTaxSourceUpgradePlugin", "kd.taxc.tcret.mservice.upgrade.YhsTaxSourceUpgradePlugin");
	}

	/**
	 * 获取服务实现类(单例)
	 */
	public static Object getService(String serviceName) {

		// ConcurrentHashMap rejects null keys, so a null serviceName throws NullPointerException
		// here rather than the descriptive error below.
		String className = serviceMap.get(serviceName);

		// Only an unregistered key reaches this branch; a registered but unloadable class fails
		// later, inside TypesContainer.
		if (className == null) {
			// The application and cluster names are read only to build the error message.
			String appName = Instance.getAppName();
			String clusterName = Instance.getClusterName();
			// The message has three positional slots: %1$s takes serviceName, %2$s clusterName and
			// %3$s appName, so the argument order must match.
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_0", "taxc-tcret-mservice",
									new Object[0]),
							serviceName, clusterName, appName));
		}

		// 按类名加载并注册单例
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
