/*
 * Checks a batch-settings dialog for select-type indicators when it is saved, and passes the
 * values entered back to the page that opened it. After the save operation it reads four string
 * fields: the required flag, the PC layout, the mobile layout and the reason-required flag. If
 * none is filled it shows a tip and leaves the dialog open. Otherwise it returns only the filled
 * fields, keyed by field name, and closes the view. Other operations only run the base-class
 * handling.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 打开选择指标的批量设置页面插件
 */
public class OpenSelectBatchSettingPlugin extends HRDynamicFormBasePlugin {
	/**
	 * 操作执行后事件
	 * @param afterDoOperationEventArgs 事件参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (HRStringUtils.equals("save", operateKey)) {
			DynamicObject dataEntity = getModel().getDataEntity();
			String isRequired = dataEntity.getString("isrequired");
			String layout = dataEntity.getString("pclayout");
			String mobLayout = dataEntity.getString("moblayout");
			String reasonRequired = dataEntity.getString("isresrequired");
			// Null and empty strings both count as unfilled. Returning here keeps the dialog open,
			// so the user can still enter at least one value.
			if (HRStringUtils.isEmpty(isRequired) && HRStringUtils.isEmpty(layout) && HRStringUtils.isEmpty(reasonRequired) && HRStringUtils.isEmpty(mobLayout)) {
				String message = ResManager.loadKDString("未填写任何配置信息。", "OpenSelectBatchSettingPlugin_0", "sihc-soeem-formplugin", new Object[] {});
				this.getView().showTipNotification(message);
				return;
			}
			// Only non-empty fields are added, so an unset field is absent rather than blank. For
			// example, if only pclayout is set, the map has one entry.
			Map<String,String> map = new HashMap<>(3);
			if (HRStringUtils.isNotEmpty(isRequired)) {
				map.put("isrequired",isRequired);
			}
			if (HRStringUtils.isNotEmpty(layout)) {
				map.put("pclayout",layout);
			}
			if (HRStringUtils.isNotEmpty(mobLayout)) {
				map.put("moblayout",mobLayout);
			}
			if (HRStringUtils.isNotEmpty(reasonRequired)) {
				map.put("isresrequired",reasonRequired);
			}
			// The parent receives this map as the dialog's return data, and the dialog closes only
			// on this path.
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
}
