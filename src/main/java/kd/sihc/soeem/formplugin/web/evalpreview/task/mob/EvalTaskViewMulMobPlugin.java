/*
 * Fills a mobile preview of one indicator across many evaluated objects, from custom parameters: a
 * serialized indicator, its option list, the object rows (subentry), the names of the object
 * fields to display (discontent), the object type and a score accuracy. afterCreateNewData appends
 * one card-entry row per object and fills either the person panel or the organization panel from
 * that object's fields. It then applies the same indicator layout to every row through a handler
 * picked by indicatortype. The handlers decode the indicator and options again on each call. Each
 * row is finally passed to EvalViewFormService.setIndicatorReasonShow.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.task.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.formservice.EvalViewFormService;
import kd.sihc.soeem.common.constants.EvalPreviewConstants;

/**
 * description: 评估任务移动端-预览查看，部分复用评估模板预览查看
 */

public class EvalTaskViewMulMobPlugin extends AbstractFormPlugin implements EvalPreviewConstants {
    /**
     * One service instance per plugin, used for every row's reason display and for the option
     * layout whenever moblayout is not "20".
     */
    private final EvalViewFormService EVAL_VIEW_FORM_SERVICE = new EvalViewFormService();

    @Override
    public void afterCreateNewData(EventObject evt) {
        // 调整分录显示
        DynamicObject indicator = (DynamicObject) SerializationUtils
                .deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("indicator"));
        String indicatorType = indicator.getString("indicatortype");
        DynamicObjectCollection subEntry = (DynamicObjectCollection)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("subentry"));
        List<String> discontentNameList = (List<String>)SerializationUtils
                .deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("discontent"));
        String evalObjType = (String)getView().getFormShowParameter().getCustomParam("type");
        // personAllContent and orgAllContent name every field the person or organization panel can
        // show; once the fields named in discontent are removed, whatever remains is hidden on
        // each row.
        List<String> personAllContent = new ArrayList<String>(10);
        personAllContent.add("pernumber");
        personAllContent.add("pername");
        personAllContent.add("gender");
        personAllContent.add("birthday");
        personAllContent.add("age");
        personAllContent.add("percompany");
        personAllContent.add("peradminorg");
        personAllContent.add("perposition");
        personAllContent.add("perstdpos");
        personAllContent.add("perjob");
        personAllContent.add("cadrecategory");
        List<String> orgAllContent = new ArrayList<String>(10);
        orgAllContent.add("orgnumber");
        orgAllContent.add("orgname");
        orgAllContent.add("parmanageorg");
        orgAllContent.add("subcompany");
		// One row per object in subentry; the indicator and its options are the same for all rows.
		for(int i = 0; i < subEntry.size(); i++) {
			CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
			// The row is appended after the control is fetched and sits at index i only because
			// the entry starts empty and rows are added in order.
			getModel().createNewEntryRow("entryentity");
			// 评估对象
			switch (evalObjType) {
				// "10" fills the person panel and "20" the organization panel; any other type
				// leaves both panels as they are and goes straight to the indicator layout.
				case "10" :
					// 设置需要展示的评价对象字段内容
					personAllContent.removeAll(discontentNameList);
					// 人员
					cardEntry.setChildVisible(true, i, new String[] {"perinfoflex"});
					cardEntry.setChildVisible(false, i, new String[] {"orginfoflex"});
					// The removal above leaves personAllContent with only the fields not named in
					// discontent, and it gives the same result on every row.
					DynamicObject perSub = subEntry.get(i);
					List<String> perInfo = new ArrayList<String>(10);
					// Fields are visited in PERALLINFO order; only those named in discontent are
					// written and made visible, and they are made visible even when the object has
					// no value for them.
					for(String contentName : PERALLINFO) {
						if(discontentNameList.contains(contentName)) {
							String text = "";
							if(HRStringUtils.equals("birthday", contentName)) {
								// birthday is read as a date and formatted as yyyy-MM-dd; a null
								// birthday leaves the text empty, and every other field is read as
								// a string.
								if(perSub.getDate("birthday") != null) {
									text = new SimpleDateFormat("yyyy-MM-dd").format(perSub.getDate("birthday"));
								}
							}else {
								text = perSub.getString(contentName);
							}
							if(!HRStringUtils.isEmpty(text)) {
								// Each non-empty value goes to the field named after it with
								// "card" appended, for example pername fills pernamecard.
								getModel().setValue(contentName+"card", text, i);
								// Fields also listed in PERINFO are collected for the one-line
								// summary; an age of "0" is kept out of the summary but is still
								// written to agecard.
								if(Arrays.asList(PERINFO).contains(contentName)) {
									if(HRStringUtils.equals("age", contentName)) {
										if(!HRStringUtils.equals(text, "0")) {
											perInfo.add(text);
										}
									}else {
										perInfo.add(text);
									}
								}
							}
							cardEntry.setChildVisible(true, i, new String[] {contentName});
						}
					}
					// Summary values are joined with " | ", so "X" and "Y" give "X | Y"; if none
					// are collected the summary is an empty string.
					String textShow = String.join(" | ", perInfo);
					getModel().setValue("perinfos", textShow, i);
					// 隐藏未展示的字段
					for(String perContent : personAllContent) {
						cardEntry.setChildVisible(false, i, new String[] {perContent});
					}
					// 处理用户头像
					String personHeadImage = perSub.getString("headsculpture");
					// The stored image value is turned into a full URL by HRImageUrlUtil; an empty
					// value leaves headsculpture unset.
					if(!HRStringUtils.isEmpty(personHeadImage)) {
						personHeadImage = HRImageUrlUtil.getImageFullUrl(personHeadImage);
						getModel().setValue("headsculpture", personHeadImage, i);
					}
					break;
				case "20" :
					// 设置需要展示的评价对象字段内容
					orgAllContent.removeAll(discontentNameList);
					// 组织
					cardEntry.setChildVisible(true, i, new String[] {"orginfoflex"});
					cardEntry.setChildVisible(false, i, new String[] {"perinfoflex"});
					DynamicObject orgSub = subEntry.get(i);
					List<String> orgInfo = new ArrayList<String>(10);
					// Organization fields follow the same rules as person fields, except that
					// there is no date formatting and no "0" exclusion.
					for(String contentName : ORGALLINFO) {
						if(discontentNameList.contains(contentName)) {
							String text = orgSub.getString(contentName);
							if(!HRStringUtils.isEmpty(text)) {
								getModel().setValue(contentName+"card", text, i);
								// Summary entries get a label first: parmanageorg gets the
								// superior administrative organization label and any other field
								// in ORGINFO gets the company label, so a value V becomes that
								// label followed by V.
								if(Arrays.asList(ORGINFO).contains(contentName)) {
									StringBuilder labText = new StringBuilder();
									if("parmanageorg".equals(contentName)) {
										// 上级行政组织
										labText.append(ResManager.loadKDString("上级行政组织：", "EvalViewFormService_11", "hrmp-bes-business"));
									}else {
										// 所属公司
										labText.append(ResManager.loadKDString("所属公司：", "EvalViewFormService_13", "hrmp-bes-business"));
									}
									labText.append(text);
									orgInfo.add(labText.toString());
								}
							}
							cardEntry.setChildVisible(true, i, new String[] {contentName});
						}
					}
					String text = String.join(" | ", orgInfo);
					getModel().setValue("orginfos", text, i);
					// 隐藏未展示的字段
					for(String orgContent : orgAllContent) {
						// Fields not named in discontent are hidden after the visible ones are
						// set, so each row ends with only the chosen fields shown.
						cardEntry.setChildVisible(false, i, new String[] {orgContent});
					}
					break;
				default:
					break;
			}
			// scoreaccuracy is read for each row and passed both to handleNum, which reads it
			// again, and to the reason service.
			int scoreAccuracy = (int) getView().getFormShowParameter().getCustomParam("scoreaccuracy");
			// 根据指标类型调整默认设置
			switch (indicatorType) {
				// Unlike the group preview, these handlers write no type label; they only switch
				// sections and fill option or range values.
				case "A" :
					handleSingle(cardEntry, i);
					break;
				case "B" :
					handleMultiple(cardEntry, i);
					break;
				case "C" :
					handleNum(cardEntry, i);
					break;
				case "D" :
					handleText(cardEntry, i);
					break;
				default:
					break;
			}
			// 设置理由显示
			EVAL_VIEW_FORM_SERVICE.setIndicatorReasonShow(cardEntry, indicator, scoreAccuracy, i);
		}
	}
	
	/** 处理指标为单选的 */
	private void handleSingle(CardEntry cardEntry, int i) {
		// cardentryreason starts hidden here and is re-shown below only when some option needs a
		// reason.
		cardEntry.setChildVisible(true, i, new String[] {"cardentrysingle"});
		cardEntry.setChildVisible(false, i, new String[] {"cardentrymultiple", "cardentrynum", "cardentryreason", "cardentrytext", "cardentrymob_row"});
		// The option list is decoded from the option parameter on every call; hiding all
		// SIN_SELECTS slots first keeps slots beyond the option count hidden, and a null list
		// leaves the row with none shown.
		List<DynamicObject> option = (List<DynamicObject>)SerializationUtils
				.deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("option"));
		// 将选项隐藏
		cardEntry.setChildVisible(false, i, SIN_SELECTS);
		if (option == null) {
			return;
		}
		DynamicObject indicator = (DynamicObject)SerializationUtils.deSerializeFromBase64
				((String)getView().getFormShowParameter().getCustomParam("indicator"));
		// 移动端布局
		String mobLayout = indicator.getString("moblayout");
		// 布局为一行一个
		if(HRStringUtils.equals(mobLayout, "20")) {
			// At most 20 options fill slots 0 to 19; an indicator with 25 options shows only its
			// first 20 here.
			for (int o = 0; o < Math.min(option.size(), 20); o++) {
				StringBuilder select = new StringBuilder("sin_text");
				// 显示选项o
				cardEntry.setChildVisible(true, i, new String[]{"sin_selectbox" + o});
				select.append(o);
				getModel().setValue(select.toString(), option.get(o).getString("optname"), i);
				// 是否需要填写理由
				if(option.get(o).getBoolean("isneedresopt")) {
					cardEntry.setChildVisible(true, i, new String[] {"cardentryreason"});
				}
			}
		} else {
			// 布局为一行两个
			EVAL_VIEW_FORM_SERVICE.handleMobRow(getView(), option, cardEntry, i, "preview");
		}
	}

	/** 处理指标为多选的 */
	private void handleMultiple(CardEntry cardEntry, int i) {
		// Same flow as handleSingle, using the multiple-choice section, the MUL_SELECTS slots and
		// the mul_selectbox/mul_text field names.
		cardEntry.setChildVisible(true, i, new String[] {"cardentrymultiple"});
		cardEntry.setChildVisible(false, i, new String[] {"cardentrysingle", "cardentrynum", "cardentryreason", "cardentrytext", "cardentrymob_row"});
		List<DynamicObject> option = (List<DynamicObject>)SerializationUtils
				.deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam("option"));
		// 将选项隐藏
		cardEntry.setChildVisible(false, i, MUL_SELECTS);
		if (option == null) {
			return;
		}
		DynamicObject indicator = (DynamicObject)SerializationUtils.deSerializeFromBase64
				((String)getView().getFormShowParameter().getCustomParam("indicator"));
		// 移动端布局
		String mobLayout = indicator.getString("moblayout");
		// 布局为一行一个
		if(HRStringUtils.equals(mobLayout, "20")) {
			// The same 20-slot cap applies; options past index 19 are not shown.
			for (int o = 0; o < Math.min(option.size(), 20); o++) {
				// 显示选项o
				cardEntry.setChildVisible(true, i, new String[]{"mul_selectbox" + o});
				getModel().setValue("mul_text" + o, option.get(o).getString("optname"), i);
				// 是否需要填写理由
				if(option.get(o).getBoolean("isneedresopt")) {
					cardEntry.setChildVisible(true, i, new String[] {"cardentryreason"});
				}
			}
		} else {
			// 布局为一行两个
			EVAL_VIEW_FORM_SERVICE.handleMobRow(getView(), option, cardEntry, i, "preview");
		}
	}

	/** 处理指标为数值的 */
	private void handleNum(CardEntry cardEntry, int i) {
		// Shows the number section and hides the others, then writes the range and the default
		// score.
		cardEntry.setChildVisible(true, i, new String[] {"cardentrynum"});
		cardEntry.setChildVisible(false, i, new String[] {"cardentrysingle", "cardentrymultiple", "cardentryreason", "cardentrytext", "cardentrymob_row"});
		DynamicObject indicator = (DynamicObject)SerializationUtils.deSerializeFromBase64
				((String)getView().getFormShowParameter().getCustomParam("indicator"));
		int scoreAccuracy = (int)getView().getFormShowParameter().getCustomParam("scoreaccuracy");
		// When indicatorclassify equals "2" the score field is disabled for this row, though a
		// default is still written into it below.
		if (indicator.getString("indicatorclassify").equals("2")) {
			cardEntry.setChildEnable(false, i, new String[] {"score"});
		}
		// 数值类型将最大值、最小值、默认值按照设置的分数精度展示，超出位数直接舍去
		BigDecimal minimum = indicator.getBigDecimal("minimum").setScale(scoreAccuracy, RoundingMode.DOWN);
		// RoundingMode.DOWN truncates: with scoreaccuracy 1, a minimum of 0 and a maximum of
		// 99.95, the row reads "分值范围：0.0 - 99.9，1位小数".
		BigDecimal maximum = indicator.getBigDecimal("maximum").setScale(scoreAccuracy, RoundingMode.DOWN);
		String textMumStr = ResManager.loadKDString("分值范围：", "EvalViewFormService_5", "hrmp-bes-business");
		String textStr = ResManager.loadKDString("位小数", "EvalViewFormService_7", "hrmp-bes-business");
		String text = textMumStr + minimum + " - " + maximum + "，" + scoreAccuracy + textStr;
		getModel().setValue("numvalue", text, i);
		// With no defaultmum the score is left unset; otherwise it is truncated to the same
		// accuracy as the range.
		if(indicator.getBigDecimal("defaultmum") != null) {
			BigDecimal defaultMum = indicator.getBigDecimal("defaultmum").setScale(scoreAccuracy, RoundingMode.DOWN);
			getModel().setValue("score", defaultMum, i);
		}
	}

	/**
	 * Shows only the text-answer section; nothing is written to the row.
	 */
	private void handleText(CardEntry cardEntry, int i) {
		cardEntry.setChildVisible(true, i, new String[] {"cardentrytext"});
		cardEntry.setChildVisible(false, i, new String[] {"cardentrynum", "cardentrysingle", "cardentryreason", "cardentrymultiple", "cardentrymob_row"});
	}
}
