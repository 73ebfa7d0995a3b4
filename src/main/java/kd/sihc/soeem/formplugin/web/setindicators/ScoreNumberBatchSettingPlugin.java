/*
 * Runs the batch-settings dialog for number-type indicators. When data is bound, it applies the
 * score precision passed by the opener to the five score fields, and hides the weight field for
 * two calculation methods. When the dialog is saved, it gathers every numeric field that is set,
 * as a BigDecimal, and every non-empty flag into a map keyed by field name. An empty map triggers
 * a tip and keeps the dialog open. Any other map is returned to the parent, and then the dialog
 * closes.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 数值型指标的批量设置页面插件
 */
public class ScoreNumberBatchSettingPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		/*
		 *设置不同的分值精度
		 */
		int sc = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
		// The same nested map, {item={sc=value}}, is reused for all five controls below. For
		// example, sc = 2 sends {item={sc=2}} to each of them.
		HashMap<String,Object> fieldMap = new HashMap<>();
		HashMap<String,Object> itemMap = new HashMap<>();
		itemMap.put("sc",sc);
		fieldMap.put("item",itemMap);
		// Maximum, minimum, default and both reason thresholds all get the same precision, so they
		// are entered to the same number of decimal places.
		this.getView().updateControlMetadata("maximum", fieldMap);
		this.getView().updateControlMetadata("minimum", fieldMap);
		this.getView().updateControlMetadata("defaultmum", fieldMap);
		this.getView().updateControlMetadata("needresscorebelow", fieldMap);
		this.getView().updateControlMetadata("needresscorehigh", fieldMap);

		//计算方式为2或3时隐藏权重字段
		String method = (String) this.getView().getFormShowParameter().getCustomParam("calcmethod");
		// Only the values "2" and "3" hide the weight field; any other value leaves it visible.
		if(HRStringUtils.equals("2", method) || "3".equals(method)){
			this.getView().setVisible(false,"weight");
		}
	}

	/**
	 * 操作执行后事件
	 * @param afterDoOperationEventArgs 事件参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (HRStringUtils.equals("save", operateKey)) {
			// Numeric fields go in as BigDecimal and the two flags as String, so the parent must
			// read each key with the matching type.
			Map<String,Object> map = new HashMap<>(8);
			DynamicObject dataEntity = getModel().getDataEntity();
			// Each numeric field is first checked through get() for null and only then read as
			// BigDecimal. A blank field is therefore left out, while any non-null value, including
			// 0, is kept.
			Object weight = dataEntity.get("weight");
			if (weight != null) {
				map.put("weight",dataEntity.getBigDecimal("weight"));
			}
			Object maximum = dataEntity.get("maximum");
			if (maximum != null) {
				map.put("maximum",dataEntity.getBigDecimal("maximum"));
			}
			Object minimum = dataEntity.get("minimum");
			if (minimum != null) {
				map.put("minimum",dataEntity.getBigDecimal("minimum"));
			}
			Object defaultMum = dataEntity.get("defaultmum");
			if (defaultMum != null) {
				map.put("defaultmum",dataEntity.getBigDecimal("defaultmum"));
			}
			String isRequired = dataEntity.getString("isrequiredsn");
			if (HRStringUtils.isNotEmpty(isRequired)) {
				map.put("isrequiredsn",isRequired);
			}
			Object needReasonBelow = dataEntity.get("needresscorebelow");
			if (needReasonBelow != null) {
				map.put("needresscorebelow",dataEntity.getBigDecimal("needresscorebelow"));
			}
			Object needReasonHigh = dataEntity.get("needresscorehigh");
			if (needReasonHigh != null) {
				map.put("needresscorehigh",dataEntity.getBigDecimal("needresscorehigh"));
			}

			String reasonRequired = dataEntity.getString("isresrequiredsn");
			if (HRStringUtils.isNotEmpty(reasonRequired)) {
				map.put("isresrequiredsn",reasonRequired);
			}
			// Emptiness is judged only after all fields are collected, by the map's size. For
			// example, if only weight = 0.5 is filled, the size is 1 and the map is returned.
			if (map.size() == 0) {
				String message = ResManager.loadKDString("未填写任何配置信息。", "ScoreNumberBatchSettingPlugin_0", "sihc-soeem-formplugin", new Object[] {});
				this.getView().showTipNotification(message);
				return;
			}
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
}
