/*
 * Runs the batch-settings dialog for scoring single-choice indicators. When data is bound, it
 * hides weightss for two calculation methods and then calls setOptionEntity. That method fills one
 * entry row per option name sent by the opener and sets the precision of the score column. When
 * the dialog is saved, it gathers the filled settings, plus a map from option name to score under
 * "optscore". It then shows a tip if nothing was filled, or otherwise returns the map to the
 * parent and closes.
 */
package kd.sihc.soeem.formplugin.web.setindicators;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 单项选择型指标打分的批量设置插件。
 */
public class ScoreSelectBatchSettingPlugin extends HRDynamicFormBasePlugin {
	/**
	 * 绑定数据后执行
	 *
	 * @param e 事件参数
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String method = (String) this.getView().getFormShowParameter().getCustomParam("calcmethod");
		// Only the values "2" and "3" hide the weight field; any other value leaves it visible.
		if(HRStringUtils.equals("2", method) || "3".equals(method)){
			this.getView().setVisible(false,"weightss");
		}
		// The option grid and its score precision are rebuilt each time data is bound.
		this.setOptionEntity();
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
			// The map can hold at most six keys: five settings plus optscore.
			Map<String,Object> map = new HashMap<>(4);
			DynamicObject dataEntity = getModel().getDataEntity();
			Object weight = dataEntity.get("weightss");
			if (weight != null) {
				map.put("weightss",dataEntity.getBigDecimal("weightss"));
			}
			String isRequired = dataEntity.getString("isrequiredss");
			if (HRStringUtils.isNotEmpty(isRequired)) {
				map.put("isrequiredss",isRequired);
			}
			String layout = dataEntity.getString("pclayoutss");
			if (HRStringUtils.isNotEmpty(layout)) {
				map.put("pclayoutss",layout);
			}
			String mobLayout = dataEntity.getString("moblayoutss");
			if (HRStringUtils.isNotEmpty(mobLayout)) {
				map.put("moblayoutss",mobLayout);
			}
			String reasonRequired = dataEntity.getString("isresrequiredss");
			if (HRStringUtils.isNotEmpty(reasonRequired)) {
				map.put("isresrequiredss",reasonRequired);
			}
			// Each row pairs an option name with an optional score, and rows without a score are
			// dropped. For example, options A (score 5) and B (blank) give optscore {A=5}.
			DynamicObjectCollection optionCollection = dataEntity.getDynamicObjectCollection("entryentity");
			Map<String,BigDecimal> optionMap = new HashMap<>(optionCollection.size());
			for (DynamicObject optionDyn : optionCollection) {
				if (optionDyn.getBigDecimal("score") != null) {
					// Option names are the keys, so two rows with the same name would leave only
					// the later row's score.
					optionMap.put(optionDyn.getString("option"),optionDyn.getBigDecimal("score"));
				}
			}
			// optscore is added only when at least one score was entered. A dialog where only
			// option scores were filled still counts as filled in the check below.
			if (MapUtils.isNotEmpty(optionMap)) {
				map.put("optscore",optionMap);
			}
			if (map.size() == 0) {
				String message = ResManager.loadKDString("未填写任何配置信息。", "ScoreSelectBatchSettingPlugin_0", "sihc-soeem-formplugin", new Object[] {});
				this.getView().showTipNotification(message);
				return;
			}
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
	/**
	 * 设置选项分录的数据
	 */
	@SuppressWarnings("unchecked")
	private void setOptionEntity() {
		// The opener must pass the option names as a Base64-serialized Set<String>, since the
		// result is cast to that type.
		Set<String> optionName = (Set<String>)SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("optname"));
		if (optionName.size() > 0) {
			// Creates exactly one row per option. The names are then written to rows 0, 1, 2 and
			// so on, in the set's iteration order.
			this.getModel().batchCreateNewEntryRow("entryentity",optionName.size());
			int index = 0;
			for (String option : optionName) {
				this.getModel().setValue("option",option,index++);
			}
			// Refreshes the grid so the option names set on the model appear on the client.
			this.getView().updateView("entryentity");
		}
		/*
		 *设置不同的分值精度
		 */
		int sc = (int) this.getView().getFormShowParameter().getCustomParam("scoreaccuracy");
		ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
		// Score is a grid column rather than a single field, so its precision is set by calling
		// setColEditorProp on the entry control with the column key, the property name sc and the
		// value.
		clientViewProxy.invokeControlMethod("entryentity","setColEditorProp",new Object[]{"score","sc",sc});
	}
}
