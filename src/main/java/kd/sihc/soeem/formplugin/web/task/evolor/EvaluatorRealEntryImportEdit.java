/*
 * Import plugin for the actual-evaluator entry: it shapes the Excel template, checks the uploaded
 * template, sets up row validation and writes imported evaluators back to the page and to the
 * parent form. Every hook reads the page cache values evaledobjtype, evalmainbody and
 * setouterevaluator, which keeps the person/org switch, the evaluation-body column and the
 * outer-evaluator columns consistent across template creation, template checking and back-fill.
 * beforeBackFillData must run before afterBackFillData. It stores the pre-import row count and the
 * raw import rows in the page cache, and the later hook reads them and then removes them.
 * Back-fill matches imported rows to page rows by a composite key of evaluated object plus
 * evaluation body. It then writes tags and outer fields on the page, and inevaluator and outsider
 * sub-entries on the selected contententryentity row of the parent form.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 实际评价者分录导入插件
 * 
 * 按被测评对象类型（人员/组织）、是否启用评价主体及外部评价者生成导入模板列并校验模板，
 * 将导入的内部/外部评价者回填到当前分录及父页面的实际评价者子分录。
 * 
 */
public class EvaluatorRealEntryImportEdit implements HREntryImportPlugin {

	private static final Log LOG = LogFactory.getLog(EvaluatorRealEntryImportEdit.class);

	/**
	 * Value of the cached evaledobjtype for a person target; also the fallback sent to the
	 * validator when the cache holds no type.
	 */
	private static final String EVALEDOBJTYPE_PER = "10";

	/**
	 * Value of evaledobjtype that switches every hook to the org column keys and the
	 * entryentityorg entry.
	 */
	private static final String EVALEDOBJTYPE_ORG = "20";

	/**
	 * Shared "yes" value for both evalmainbody and setouterevaluator; any other value, including a
	 * missing one, counts as no.
	 */
	private static final String NEED_YES = "10";

	/**
	 * Instructions attached as a cell comment to the first template column only, through
	 * addColumnWithDesc; loaded via ResManager so they can be localized.
	 */
	private static final String IMPORT_DESCRIPTION =
			"1.请将鼠标移到标题行查看字段录入要求；"
			+ "2.带星号（*）的字段为必录字段；"
			+ "3.如需更新已有数据，请先按导入模板导出数据，修改后再次导入；"
			+ "4.暂不支持对外部被测评对象的评价者进行导入。";

	// ==================== Column helpers ====================

	private int addColumn(List<KeyValue> columns, String key, String label, boolean mustInput, int seq,
			List<String> dropdownValues) {
		// Appends one header column and returns the next sequence number. seq is post-incremented
		// into the KeyValue, so a call with seq 2 writes column 2 and returns 3. The label is
		// localized with a key built from the field key, and required columns get a leading
		// asterisk, matching point 2 of the description.
		FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
		format.setMustInput(mustInput);
		String resKey = "EvaluatorRealEntryImportEdit_" + key;
		String localizedLabel = ResManager.loadKDString(label, resKey, "sihc-soeem-formplugin");
		String displayLabel = mustInput ? "*" + localizedLabel : localizedLabel;
		columns.add(new KeyValue(key, displayLabel, new Object[] { format }, seq++));
		return seq;
	}

	/**
	 * Overload without dropdown values; same sequence contract as the full version.
	 */
	private int addColumn(List<KeyValue> columns, String key, String label, boolean mustInput, int seq) {
		return addColumn(columns, key, label, mustInput, seq, null);
	}

	private int addColumnWithBd(List<KeyValue> columns, String key, String label, boolean mustInput, int seq,
			String bdEntityName, List<String> dropdownValues) {
		// Like addColumn, but also names the base-data entity for the column. A dropdown is
		// attached only when at least one value is given, so an empty list leaves the cell as free
		// input.
		FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
		format.setMustInput(mustInput);
		format.setBdEntityName(bdEntityName);
		if (dropdownValues != null && !dropdownValues.isEmpty()) {
			format.setDropdownValues(dropdownValues);
		}
		String resKey = "EvaluatorRealEntryImportEdit_" + key;
		String localizedLabel = ResManager.loadKDString(label, resKey, "sihc-soeem-formplugin");
		String displayLabel = mustInput ? "*" + localizedLabel : localizedLabel;
		columns.add(new KeyValue(key, displayLabel, new Object[] { format }, seq++));
		return seq;
	}

	private int addColumnWithDesc(List<KeyValue> columns, String key, String label, boolean mustInput, int seq) {
		// Variant used for the first column of the template: the localized IMPORT_DESCRIPTION
		// becomes its comment, so the instructions sit on the leading header cell.
		FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
		format.setMustInput(mustInput);
		String desc = ResManager.loadKDString(IMPORT_DESCRIPTION, "EvaluatorRealEntryImportEdit_desc",
				"sihc-soeem-formplugin");
		format.setComment(desc);
		String resKey = "EvaluatorRealEntryImportEdit_" + key;
		String localizedLabel = ResManager.loadKDString(label, resKey, "sihc-soeem-formplugin");
		String displayLabel = mustInput ? "*" + localizedLabel : localizedLabel;
		columns.add(new KeyValue(key, displayLabel, new Object[] { format }, seq++));
		return seq;
	}

	// ==================== buildColumns ====================

	private List<KeyValue> buildColumns(BeforeCreateHeaderColumnEventArgs args) {
		// Column order is fixed: evaluated object, optional evaluation body, inner evaluator,
		// optional outer evaluator. afterTemplateValidate rebuilds the same key set on its own, so
		// adding or renaming a column here needs the same change there.
		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		String evalmainbody = pageCache.get("evalmainbody");
		String setouterevaluator = pageCache.get("setouterevaluator");
		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		boolean needEvalSubject = NEED_YES.equals(evalmainbody);
		boolean needOuterEvaluator = NEED_YES.equals(setouterevaluator);
		// When outer evaluators are enabled, a row may carry only an outer evaluator, so the inner
		// columns lose their asterisk; otherwise they are required.
		boolean innerMust = !needOuterEvaluator;

		List<KeyValue> columns = new ArrayList<KeyValue>();
		int seq = 0;

		// 1. 被测评对象列 - supports both person and org
		if (isOrg) {
			seq = addColumnWithDesc(columns, "orgnumber", "组织编码", true, seq);
			seq = addColumn(columns, "orgname", "组织名称", true, seq);
		} else {
			seq = addColumnWithDesc(columns, "pernnametxt", "被测评对象姓名", true, seq);
			seq = addColumn(columns, "pernumber", "被测评对象工号", true, seq);
		}

		// 2. 评价主体 (can be specified during import)
		if (needEvalSubject) {
			// Org mode uses the evalbodyorg field key. The dropdown is filled from evaluation
			// bodies already present on the parent form and is empty when none can be read.
			String evalBodyKey = isOrg ? "evalbodyorg" : "evalbody";
			List<String> evalBodyNames = collectEvalBodyNames(args);
			seq = addColumnWithBd(columns, evalBodyKey, "评价主体", true, seq, "bes_evalbody", evalBodyNames);
		}

		// 3. 内部评价者列 - supports both person and org
		String innerNameKey = isOrg ? "evaluatororgname" : "evaluatorname";
		String innerNumberKey = isOrg ? "evaluatororgnumber" : "evaluatornumber";
		seq = addColumn(columns, innerNameKey, "内部评价者姓名", innerMust, seq);
		seq = addColumn(columns, innerNumberKey, "内部评价者工号", innerMust, seq);

		// 4. 外部评价者列
		if (needOuterEvaluator) {
			seq = addOuterEvaluatorColumns(columns, isOrg, seq);
		}

		return columns;
	}

	/**
	 * Appends the six outer-evaluator columns, all optional in the header, with a prefix that
	 * differs between org and person mode. The same prefixes are read back by
	 * extractOuterEvaluatorInfo and written by setOuterEvaluatorFields.
	 */
	private int addOuterEvaluatorColumns(List<KeyValue> columns, boolean isOrg, int seq) {
		// 组织时前缀: outerevalorg, 人员时前缀: outereval
		String prefix = isOrg ? "outerevalorg" : "outereval";
		seq = addColumn(columns, prefix + "name", "外部评价者姓名", false, seq);
		seq = addColumn(columns, prefix + "phone", "外部评价者手机号", false, seq);
		seq = addColumn(columns, prefix + "email", "外部评价者邮箱", false, seq);
		seq = addColumn(columns, prefix + "company", "外部评价者公司", false, seq);
		seq = addColumn(columns, prefix + "dept", "外部评价者部门", false, seq);
		seq = addColumn(columns, prefix + "position", "外部评价者职位", false, seq);
		return seq;
	}

	/**
	 * 从contententryentity(分录) realsubentry获取评价主体（根据当前内容entry的id定位）
	 */
	private List<String> collectEvalBodyNames(BeforeCreateHeaderColumnEventArgs args) {
		List<String> result = new ArrayList<String>();
		try {
			IFormView parentView = args.getFormView().getParentView();
			// Without a parent view there is no content row to read, so the dropdown stays empty.
			if (parentView == null) {
				return result;
			}

			IPageCache pageCache = args.getFormView().getPageCache();
			String evalBodyField = "evalbody";
			String contentEntryEntityId = pageCache.get("contententryentityid");
			// getContentIndex falls back to 0 when the id is missing or unmatched, so the first
			// content row is used in that case; the bounds check below covers an empty content
			// entry.
			int contentIndex = getContentIndex(parentView.getModel(), contentEntryEntityId);
			DynamicObjectCollection contents = parentView.getModel().getEntryEntity("contententryentity");
			if (contents != null && contentIndex >= 0 && contentIndex < contents.size()) {
				DynamicObject contentEntry = contents.get(contentIndex);
				DynamicObjectCollection realSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
				// 基于 realsubentry 已有 evalbody 收集评价主体
				if (realSubEntry == null) {
					return result;
				}
				// Names are de-duplicated in first-seen order. For example, bodies X, Y, X on
				// three rows give [X, Y]. Rows without a body or with an empty name are skipped.
				Set<String> seen = new HashSet<String>();
				for (DynamicObject row : realSubEntry) {
					DynamicObject body = row.getDynamicObject(evalBodyField);
					if (body == null) {
						continue;
					}
					String name = body.getString("name");
					if (HRStringUtils.isNotEmpty(name) && seen.add(name)) {
						result.add(name);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the names gathered so far are returned, so building the
			// template is not blocked.
			LOG.warn("collectEvalBodyNames exception", e);
		}
		return result;
	}

	// ==================== afterTemplateValidate ====================

	@Override
	public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
		// An error set by an earlier check is kept as it is; this comparison only runs on a
		// template that has passed so far.
		if (HRStringUtils.isNotEmpty(args.getErrorMsg())) {
			return;
		}

		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		String evalmainbody = pageCache.get("evalmainbody");
		String setouterevaluator = pageCache.get("setouterevaluator");

		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		boolean needEvalBody = NEED_YES.equals(evalmainbody);
		boolean needOuter = NEED_YES.equals(setouterevaluator);

		// Check actual imported fields
		Set<String> actualKeys = new HashSet<String>();
		Collection<String> entryFields = args.getEntryFields();
		if (entryFields != null) {
			actualKeys.addAll(entryFields);
		}

		// With no header fields reported there is nothing to compare, so the template is accepted
		// here.
		if (actualKeys.isEmpty()) {
			return;
		}

		// Columns allowed in the template
		Set<String> allowedKeys = new HashSet<String>();

		// 被测评对象
		if (isOrg) {
			allowedKeys.add("orgnumber");
			allowedKeys.add("orgname");
		} else {
			allowedKeys.add("pernnametxt");
			allowedKeys.add("pernumber");
		}

		// 评价主体
		if (needEvalBody) {
			allowedKeys.add(isOrg ? "evalbodyorg" : "evalbody");
		}

		// 评价者
		allowedKeys.add(isOrg ? "evaluatororgname" : "evaluatorname");
		allowedKeys.add(isOrg ? "evaluatororgnumber" : "evaluatornumber");

		// 外部评价者
		if (needOuter) {
			String prefix = isOrg ? "outerevalorg" : "outereval";
			allowedKeys.add(prefix + "name");
			allowedKeys.add(prefix + "phone");
			allowedKeys.add(prefix + "email");
			allowedKeys.add(prefix + "company");
			allowedKeys.add(prefix + "dept");
			allowedKeys.add(prefix + "position");
		}

		// Required keys: all allowedKeys except optional outer evaluator detail fields
		Set<String> expectedKeys = new HashSet<String>(allowedKeys);
		if (needOuter) {
			String prefix = isOrg ? "outerevalorg" : "outereval";
			expectedKeys.remove(prefix + "email");
			expectedKeys.remove(prefix + "company");
			expectedKeys.remove(prefix + "dept");
			expectedKeys.remove(prefix + "position");
		}

		// Two checks run in turn: every required column must be present, then no column may fall
		// outside the allowed set. The first failure stops the scan, and a single generic message
		// is reported.
		boolean mismatch = false;
		// Check that all required keys are present
		for (String key : expectedKeys) {
			if (!actualKeys.contains(key)) {
				mismatch = true;
				break;
			}
		}
		// Check that no unexpected (unknown) keys exist
		if (!mismatch) {
			for (String key : actualKeys) {
				if (!allowedKeys.contains(key)) {
					mismatch = true;
					break;
				}
			}
		}

		if (mismatch) {
			args.setErrorMsg(ResManager.loadKDString("请使用正确的导入模板", "EvaluatorRealEntryImportEdit_tplmatch",
					"sihc-soeem-formplugin"));
		}
	}

	// ==================== beforeCreateHeaderColumn ====================

	@Override
	public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
		List<KeyValue> headerWriterFormats = args.getHeaderWriterFormats();
		// The default header list is cleared and fully replaced, so only the columns built by
		// buildColumns appear in the template.
		headerWriterFormats.clear();

		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		String entryKey = isOrg ? "entryentityorg" : "entryentity";

		headerWriterFormats.addAll(buildColumns(args));
	}

	// ==================== beforeQueryRefBd ====================

	@Override
	public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
		String fieldId = args.getFieldId();
		// Only the evaluation-body lookups are narrowed; other reference fields keep their filters
		// unchanged.
		if (!"evalbody".equals(fieldId) && !"evalbodyorg".equals(fieldId)) {
			return;
		}
		List<Long> evalBodyIds = collectEvalBodyIds(args.getFormView());
		// With no body ids on the page, no restriction is added and the lookup keeps its original
		// scope.
		if (evalBodyIds.isEmpty()) {
			return;
		}
		// Restricts the lookup to bodies already used on the page rows. The filter is appended to
		// any existing filters rather than replacing them.
		QFilter scopeFilter = new QFilter("id", "in", evalBodyIds.toArray());
		QFilter[] existing = args.getFilters();
		// 处理QFilter追加
		if (existing != null && existing.length != 0) {
			// 创建新数组保存过滤条件
			QFilter[] merged = new QFilter[existing.length + 1];
			System.arraycopy(existing, 0, merged, 0, existing.length);
			merged[existing.length] = scopeFilter;
			args.setFilters(merged);
		} else {
			// 无原始QFilter直接设置
			args.setFilters(new QFilter[]{scopeFilter});
		}
	}

	private List<Long> collectEvalBodyIds(IFormView formView) {
		List<Long> ids = new ArrayList<Long>();
		try {
			IPageCache pageCache = formView.getPageCache();
			String evaledobjtype = pageCache.get("evaledobjtype");
			boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
			String entryKey = isOrg ? "entryentityorg" : "entryentity";
			String evalBodyField = isOrg ? "evalbodyorg" : "evalbody";

			DynamicObjectCollection entryRows = formView.getModel().getEntryEntity(entryKey);
			if (entryRows == null || entryRows.isEmpty()) {
				return ids;
			}
			Set<Long> seen = new HashSet<Long>();
			for (DynamicObject row : entryRows) {
				// The body id is read through the field's .id path. Rows with a non-positive id
				// (no body set) are skipped, and duplicates are kept once in first-seen order.
				long bodyId = row.getLong(evalBodyField + ".id");
				if (bodyId > 0 && seen.add(bodyId)) {
					ids.add(bodyId);
				}
			}
		} catch (Exception e) {
			// Errors are logged and the ids gathered so far are returned; an empty result leaves
			// the lookup unfiltered.
			LOG.warn("collectEvalBodyIds exception", e);
		}
		return ids;
	}

	// ==================== beforeInitValidator ====================

	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		// Set custom validator with required params (被测评对象 list, existing evaluator data)
		JSONObject validatorParams = buildValidatorParams(args);
		// The custom validator receives the parameters gathered from the page and parent form,
		// together with the form view.
		args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR,
				new EvaluatorRealEntryImportValidateHandler(validatorParams, args.getFormView()));
	}

	/**
	 * Collect params needed by the custom validator: evaledObjList, existing evaluators,
	 * and existing outer evaluator phones/emails.
	 */
	private JSONObject buildValidatorParams(BeforeInitValidatorEventArgs args) {
		JSONObject params = new JSONObject();
		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		String evalmainbody = pageCache.get("evalmainbody");
		String setouterevaluator = pageCache.get("setouterevaluator");
		// Missing cache values fall back to person mode and to "20" for both flags, so the
		// validator always receives all three keys. isOrg below is still computed from the raw
		// cache value.
		params.put("evaledobjtype", evaledobjtype != null ? evaledobjtype : EVALEDOBJTYPE_PER);
		params.put("evalmainbody", evalmainbody != null ? evalmainbody : "20");
		params.put("setouterevaluator", setouterevaluator != null ? setouterevaluator : "20");

		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		String entryEntityKey = isOrg ? "entryentityorg" : "entryentity";

		// Collect 被测评对象 list
		try {
			DynamicObjectCollection entryEntity = args.getFormView().getModel().getEntryEntity(entryEntityKey);
			// Both collectors share one try block. If the first one throws, outer contacts are not
			// collected, and params holds only what was put before the failure.
			collectEvaledObjAndEvaluatorCount(args, entryEntity, isOrg, params);
			// Collect existing outer evaluator contact info for uniqueness check
			collectExistingOuterContacts(args, params);
		} catch (Exception e) {
			LOG.warn("buildValidatorParams exception", e);
		}

		return params;
	}

	private void collectEvaledObjAndEvaluatorCount(BeforeInitValidatorEventArgs args,
			DynamicObjectCollection entryEntity, boolean isOrg, JSONObject params) {
		// 被测评对象列表
		JSONArray evaledObjList = new JSONArray();
		// Evaluated objects are de-duplicated by name_number, so two page rows for the same person
		// with different evaluation bodies yield one list item.
		Set<String> addedObjKeys = new HashSet<String>();
		if (entryEntity != null) {
			for (DynamicObject entry : entryEntity) {
				// Person mode reads the page field pername here, not the pernnametxt template
				// column.
				String name = isOrg ? entry.getString("orgname") : entry.getString("pername");
				String number = isOrg ? entry.getString("orgnumber") : entry.getString("pernumber");
				String objKey = name + "_" + number;
				if (addedObjKeys.add(objKey)) {
					JSONObject objItem = new JSONObject();
					objItem.put("name", name);
					objItem.put("number", number);
					evaledObjList.add(objItem);
				}
			}
		}
		// evaledObjList is always put, empty when the entry collection is null.
		params.put("evaledObjList", evaledObjList);
		// Collect existing evaluators already configured on the parent form (from contententryentity分录)
		try {
			IFormView parentView = args.getFormView().getParentView();
			if (parentView != null) {
				IPageCache pageCache = args.getFormView().getPageCache();
				String contentEntryEntityId = pageCache.get("contententryentityid");
				DynamicObjectCollection contentsEntry = parentView.getModel()
						.getEntryEntity("contententryentity");
				// The content row is located by its id string; without an id or a matching row,
				// existingEvaluatorsByGroup is not put into params.
				if (contentsEntry != null && HRStringUtils.isNotEmpty(contentEntryEntityId)) {
					// Find the currently selected contententryentity row by its id
					DynamicObject nowContentObj = null;
					for (DynamicObject content : contentsEntry) {
						if (contentEntryEntityId.equals(content.getString("id"))) {
							nowContentObj = content;
							break;
						}
					}
					if (nowContentObj != null) {
						collectExistingEvaluatorsByGroup(nowContentObj, isOrg, params);
					}
				}
			}
		} catch (Exception e) {
			LOG.warn("collectEvaledObjAndEvaluatorCount: failed to get existing evaluators", e);
		}
	}

	private void collectExistingEvaluatorsByGroup(DynamicObject content, boolean isOrg,
			JSONObject params) {
		// Builds existingEvaluatorsByGroup as {groupKey: {innerEmpNumbers: [...], outerPhones:
		// [...]}} from the content row's actual-evaluator sub-entry; nothing is put when that
		// sub-entry is null or empty.
		DynamicObjectCollection evaluatorRealSubEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
		if (evaluatorRealSubEntry == null || evaluatorRealSubEntry.isEmpty()) {
			return;
		}

		// 构建 id -> 被评对象键 映射
		String objInfoKey = isOrg ? "objinfoorgsubentry" : "objinfopersubentry";
		DynamicObjectCollection objInfoEntry = content.getDynamicObjectCollection(objInfoKey);
		java.util.Map<String, String> evaledObjIdToKeyMap = new java.util.HashMap<>();

		if (objInfoEntry != null) {
			for (DynamicObject obj : objInfoEntry) {
				String id = obj.getString("id");
				// Maps each evaluated-object sub-entry id to a text key. Org keys are number_name
				// and person keys are name_number, with null parts turned into empty strings.
				String objKey = isOrg
						? nullSafe(obj.getString("orgnumber")) + "_" + nullSafe(obj.getString("orgname"))
						: nullSafe(obj.getString("pername")) + "_" + nullSafe(obj.getString("pernumber"));
				if (HRStringUtils.isNotEmpty(id)) {
					evaledObjIdToKeyMap.put(id, objKey);
				}
			}
		}

		// Build realoutsidersubentry id -> phone mapping
		DynamicObjectCollection realOutsiderSubEntry = content.getDynamicObjectCollection("realoutsidersubentry");
		// Outsider id to phone, both trimmed. Outsiders with a blank id or phone are left out and
		// so never appear in outerPhones.
		java.util.Map<String, String> outerIdToPhoneMap = new java.util.HashMap<>();
		if (realOutsiderSubEntry != null) {
			for (DynamicObject outsider : realOutsiderSubEntry) {
				String outerId = outsider.getString("id");
				String phone = outsider.getString("evalorouttel");
				if (HRStringUtils.isNotEmpty(outerId) && HRStringUtils.isNotEmpty(phone)) {
					outerIdToPhoneMap.put(outerId.trim(), phone.trim());
				}
			}
		}

		// 按 (被评对象 + 评价主体) 分组收集现有评价者工号和手机号
		JSONObject groupedData = new JSONObject();

		for (DynamicObject evalReal : evaluatorRealSubEntry) {
			String evaledObjId = evalReal.getString("evaledobj");
			// An evaledobj id with no entry in the map gives an empty object key. Such rows are
			// grouped under the body name alone, or under the empty key when there is no body
			// either.
			String objKey = nullSafe(evaledObjIdToKeyMap.get(nullSafe(evaledObjId)));

			// 获取评价主体名称
			String evalBodyName = "";
			DynamicObject evalbody = evalReal.getDynamicObject("evalbody");
			if (evalbody != null) {
				evalBodyName = nullSafe(evalbody.getString("name"));
			}

			// 组合键: 被评对象 + 评价主体
			String groupKey = HRStringUtils.isNotEmpty(evalBodyName)
					? objKey + "_" + evalBodyName
					: objKey;

			JSONObject groupItem = groupedData.getJSONObject(groupKey);
			if (groupItem == null) {
				groupItem = new JSONObject();
				groupItem.put("innerEmpNumbers", new JSONArray());
				groupItem.put("outerPhones", new JSONArray());
				groupedData.put(groupKey, groupItem);
			}

			JSONArray innerArr = groupItem.getJSONArray("innerEmpNumbers");
			JSONArray outerArr = groupItem.getJSONArray("outerPhones");

			// Inner evaluators: get empnumber via fbasedataid
			DynamicObjectCollection inevaluator = evalReal.getDynamicObjectCollection("inevaluator");
			if (inevaluator != null) {
				for (DynamicObject inner : inevaluator) {
					// The employee number is read through the multi-select's fbasedataid.
					// Duplicates within a group are dropped with a linear contains check.
					String empNumber = inner.getString("fbasedataid.empnumber");
					if (HRStringUtils.isNotEmpty(empNumber) && !innerArr.contains(empNumber)) {
						innerArr.add(empNumber);
					}
				}
			}

			// Outer evaluators: map id to phone via outevaluator_tag (comma-separated ids)
			String outerIds = evalReal.getString("outevaluator_tag");
			// A single space stands for "no outer evaluators" in outevaluator_tag
			// (clearExistingEvaluatorsInParent writes it), so it is skipped like an empty tag. Ids
			// with no known phone are ignored.
			if (HRStringUtils.isNotEmpty(outerIds) && !" ".equals(outerIds)) {
				for (String id : outerIds.split(",")) {
					String phone = outerIdToPhoneMap.get(id.trim());
					if (HRStringUtils.isNotEmpty(phone) && !outerArr.contains(phone)) {
						outerArr.add(phone);
					}
				}
			}
		}

		params.put("existingEvaluatorsByGroup", groupedData);
	}

	/**
	 * Collect all existing outer evaluator phones and emails from the parent form's
	 * realoutsidersubentry so that new imported outer evaluators do not duplicate them.
	 *
	 * @param args    the init-validator event args
	 * @param params  the validator params to populate
	 */
	private void collectExistingOuterContacts(BeforeInitValidatorEventArgs args, JSONObject params) {
		// Phones and emails are trimmed and de-duplicated. Both arrays are always put into params,
		// empty when the parent view or its entry cannot be read.
		Set<String> existingPhones = new HashSet<String>();
		Set<String> existingEmails = new HashSet<String>();
		try {
			DynamicObjectCollection outsiderEntry = args.getFormView().getParentView()
					.getModel().getEntryEntity("realoutsidersubentry");
			if (outsiderEntry != null) {
				for (DynamicObject outer : outsiderEntry) {
					String phone = outer.getString("evalorouttel");
					String email = outer.getString("evaloroutemail");
					if (!HRStringUtils.isEmpty(phone)) {
						existingPhones.add(phone.trim());
					}
					if (!HRStringUtils.isEmpty(email)) {
						existingEmails.add(email.trim());
					}
				}
			}
		} catch (Exception e) {
			// A missing parent view surfaces as an exception from the chained call and is logged
			// at info level only.
			LOG.info("collectExistingOuterContacts: parentView not available");
		}
		params.put("existingOuterPhones", new JSONArray(new ArrayList<String>(existingPhones)));
		params.put("existingOuterEmails", new JSONArray(new ArrayList<String>(existingEmails)));
	}

	// ==================== beforeBackFillData ====================

	/**
	 * 记录回填前的分录行数，并缓存完整的导入数据，供afterBackFillData使用。
	 */
	@Override
	public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		String entryEntityKey = isOrg ? "entryentityorg" : "entryentity";

		// 记录导入前当前页面的分录行数
		DynamicObjectCollection entryEntity = args.getFormView().getModel().getEntryEntity(entryEntityKey);
		// Counting before the framework writes rows lets afterBackFillData delete exactly the rows
		// it appended. For example, 4 rows here and 6 after back-fill means rows 4 and 5 are
		// removed.
		int beforeRowCount = entryEntity != null ? entryEntity.size() : 0;
		pageCache.put("beforeBackFillRowCount", String.valueOf(beforeRowCount));

		// 将完整的import数据缓存
		List<ImportBillData> rowDatas = args.getRowData();
		JSONArray importDataArray = new JSONArray();
		for (ImportBillData data : rowDatas) {
			// Data may contain full entryEntityKey path
			JSONObject entryData = data.getData().getJSONObject(entryEntityKey);
			importDataArray.add(entryData != null ? entryData : data.getData());
		}
		// Serialized into the page cache because the data must last until afterBackFillData;
		// cleanCache removes it again.
		pageCache.put("importEvaluatorData", importDataArray.toJSONString());
	}

	// ==================== afterBackFillData ====================

	@Override
	public void afterBackFillData(AfterBackFillDataEventArgs args) {
		IPageCache pageCache = args.getFormView().getPageCache();
		String evaledobjtype = pageCache.get("evaledobjtype");
		String evalmainbody = pageCache.get("evalmainbody");
		// evaledobjtype 10:个人 20:组织
		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		// need 主体评价 10:是(need) 20:否(noneed)
		boolean needEvalBody = NEED_YES.equals(evalmainbody);

		String entryEntityKey = isOrg ? "entryentityorg" : "entryentity";
		// Clean up rows from import: framework may have added empty rows
		DynamicObjectCollection entryEntity = removeFrameworkAddedRows(args, pageCache, entryEntityKey);
		if (entryEntity == null || entryEntity.isEmpty()) {
			// Even with no rows left, the cached import data and row count are cleared so they
			// cannot carry over into a later import.
			cleanCache(pageCache);
			return;
		}

		// Build 被测评对象 key -> entry row index mapping from the current form, key for (objName_evalbody)
		Map<String, Integer> objKeyToRowMap = new HashMap<String, Integer>(8);
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			String objKey = buildPageEntryObjKey(entry, isOrg, needEvalBody);
			objKeyToRowMap.put(objKey, i);
		}

		// Get cached import data (with evalbody info)
		JSONArray importDataArray = getImportDataFromCache(pageCache);
		if (importDataArray == null || importDataArray.isEmpty()) {
			cleanCache(pageCache);
			// The view is refreshed on this path too, because removeFrameworkAddedRows may already
			// have deleted rows.
			args.getFormView().updateView(entryEntityKey);
			return;
		}

		fillEvaluatorDataToEntry(args, importDataArray, objKeyToRowMap);
		cleanCache(pageCache);
		args.getFormView().updateView(entryEntityKey);
	}

	/**
	 * 根据导入前记录的原始行数，删除框架导入后多出的空行，避免空行残留在视图中。
	 *
	 * @param args          导入回填事件参数
	 * @param pageCache     页面缓存，读取导入前的原始行数
	 * @param entryEntityKey 当前分录实体key
	 * @return 清理后的分录集合
	 */
	private DynamicObjectCollection removeFrameworkAddedRows(AfterBackFillDataEventArgs args,
			IPageCache pageCache, String entryEntityKey) {
		// A missing cached count reads as 0, in which case every current row counts as added and
		// is deleted. Rows are deleted only when the entry grew; an equal or smaller count returns
		// the collection as read.
		int beforeRowCount = Integer.parseInt(Objects.toString(pageCache.get("beforeBackFillRowCount"), "0"));
		DynamicObjectCollection entryEntity = args.getFormView().getModel().getEntryEntity(entryEntityKey);
		int currentRowCount = entryEntity != null ? entryEntity.size() : 0;
		if (currentRowCount > beforeRowCount) {
			int addedCount = currentRowCount - beforeRowCount;
			int[] deleteRows = new int[addedCount];
			for (int i = 0; i < addedCount; i++) {
				// The added rows are taken to be the trailing ones: indexes beforeRowCount through
				// currentRowCount - 1.
				deleteRows[i] = beforeRowCount + i;
			}
			args.getFormView().getModel().deleteEntryRows(entryEntityKey, deleteRows);
			// The collection is read again after deletion so the caller gets the trimmed rows.
			entryEntity = args.getFormView().getModel().getEntryEntity(entryEntityKey);
		}
		return entryEntity;
	}

	/**
	 * 从页面缓存中读取之前序列化存储的导入评价者数据（JSON格式）。
	 *
	 * @param pageCache 页面缓存
	 * @return 导入数据的JSON数组，若缓存为空则返回null
	 */
	private JSONArray getImportDataFromCache(IPageCache pageCache) {
		String json = pageCache.get("importEvaluatorData");
		// Returns null for a missing or empty cache value; the caller handles null the same way as
		// an empty array.
		if (HRStringUtils.isEmpty(json)) {
			return null;
		}
		return JSONArray.parseArray(json);
	}

	/**
	 * 将导入的评价者（内部工号/外部手机号）回填到页面分录和parentView(contententryentity分录)。
	 * 内部评价者通过工号批量查询职位关系获取员工ID；外部评价者直接取字段值。
	 *
	 * @param args          导入回填事件参数
	 * @param importDataArray 从缓存读取的导入数据
	 * @param objKeyToRowMap  被评对象key到分录行索引的映射（被评对象 + 评价主体作为 key）
	 */
	private void fillEvaluatorDataToEntry(AfterBackFillDataEventArgs args, JSONArray importDataArray,
			Map<String, Integer> objKeyToRowMap) {
		IPageCache pageCache = args.getFormView().getPageCache();
		// evaledobjtype 10:个人 20:组织
		String evaledobjtype = pageCache.get("evaledobjtype");
		// evalmainbody 10:是(need) 20:否(noneed)
		String evalmainbody = pageCache.get("evalmainbody");
		boolean isOrg = EVALEDOBJTYPE_ORG.equals(evaledobjtype);
		boolean needEvalBody = NEED_YES.equals(evalmainbody);

		// 三步：分组导入数据 → 写入当前表单 → 写入parentView
		GroupedImportData groupedData = groupImportData(importDataArray, objKeyToRowMap, isOrg, needEvalBody);
		writeToCurrentForm(args, objKeyToRowMap, isOrg, groupedData);
		writeToParentForm(args, objKeyToRowMap, isOrg, groupedData);
	}

	/**
	 * 按被评对象键分组的导入数据容器
	 */
	private static class GroupedImportData {
		/**
		 * All three maps are keyed by the composite object key. Names and numbers are appended in
		 * import order, so innerNumbersMap and innerNamesMap hold parallel lists for each key.
		 */
		Map<String, List<String>> innerNumbersMap = new HashMap<String, List<String>>();
		Map<String, List<String>> innerNamesMap = new HashMap<String, List<String>>();
		/**
		 * Each outer item is a map with keys name, phone, email, company, dept and position, as
		 * built by extractOuterEvaluatorInfo.
		 */
		Map<String, List<Map<String, String>>> outerEvaluatorsMap = new HashMap<String, List<Map<String, String>>>();
	}

	/**
	 * 将导入数据按被评对象键分组，同时区分内部评价者（工号、姓名）和外部评价者详细信息。
	 *
	 * @param importDataArray 导入数据JSON数组
	 * @param objKeyToRowMap  被评对象key→行索引映射
	 * @param isOrg           是否组织模式
	 * @param needEvalBody    是否含评价主体
	 * @return 分组后的导入数据容器
	 */
	private GroupedImportData groupImportData(JSONArray importDataArray, Map<String, Integer> objKeyToRowMap,
			boolean isOrg, boolean needEvalBody) {
		GroupedImportData result = new GroupedImportData();
		for (int i = 0; i < importDataArray.size(); i++) {
			JSONObject row = importDataArray.getJSONObject(i);
			String objKey = buildExcelEntryObjKey(row, isOrg, needEvalBody);
			// Imported rows whose key matches no page row are dropped without a message. For
			// example, with evaluation bodies on, a row naming a different body than the page row
			// will not match.
			if (!objKeyToRowMap.containsKey(objKey)) {
				continue;
			}
			String innerName = row.getString(isOrg ? "evaluatororgname" : "evaluatorname");
			String innerNumber = row.getString(isOrg ? "evaluatororgnumber" : "evaluatornumber");
			// A row counts as inner only when both the inner name and number are filled; otherwise
			// it is treated as outer. A row that has neither the inner pair nor an outer name
			// contributes nothing.
			if (HRStringUtils.isNotEmpty(innerName) && HRStringUtils.isNotEmpty(innerNumber)) {
				result.innerNumbersMap.computeIfAbsent(objKey, k -> new ArrayList<String>()).add(innerNumber);
				result.innerNamesMap.computeIfAbsent(objKey, k -> new ArrayList<String>()).add(innerName);
			} else {
				Map<String, String> outerInfo = extractOuterEvaluatorInfo(row, isOrg);
				if (outerInfo != null) {
					result.outerEvaluatorsMap.computeIfAbsent(objKey, k -> new ArrayList<Map<String, String>>())
							.add(outerInfo);
				}
			}
		}
		return result;
	}

	/**
	 * 将分组后的内部评价者姓名和外部评价者信息写入当前表单分录。
	 *
	 * @param args        导入回填事件参数
	 * @param objKeyToRowMap 被评对象key→行索引映射
	 * @param isOrg       是否组织模式
	 * @param groupedData 分组后的导入评价者数据
	 */
	private void writeToCurrentForm(AfterBackFillDataEventArgs args, Map<String, Integer> objKeyToRowMap,
			boolean isOrg, GroupedImportData groupedData) {
		IDataModel model = args.getFormView().getModel();
		String tagField = isOrg ? "evaluatororg_tag" : "evaluator_tag";
		String employeeField = isOrg ? "employeeorg" : "employee";

		// 只清空有导入数据的行的旧值，避免未提供导入数据的行被误清空
		Set<String> importedObjKeys = new HashSet<String>();
		importedObjKeys.addAll(groupedData.innerNumbersMap.keySet());
		importedObjKeys.addAll(groupedData.outerEvaluatorsMap.keySet());

		for (String objKey : importedObjKeys) {
			Integer rowIndex = objKeyToRowMap.get(objKey);
			if (rowIndex == null) {
				continue;
			}
			// Imported rows are reset first, so the import replaces earlier evaluators on those
			// rows rather than adding to them.
			model.setValue(employeeField, new Long[0], rowIndex);
			model.setValue(tagField, "", rowIndex);
		}

		for (Map.Entry<String, Integer> entry : objKeyToRowMap.entrySet()) {
			String objKey = entry.getKey();
			int rowIndex = entry.getValue();
			// 只写入本次有导入数据的行，避免未提供导入数据的行被误清空
			if (!importedObjKeys.contains(objKey)) {
				continue;
			}
			List<String> names = new ArrayList<String>();
			List<String> innerNames = groupedData.innerNamesMap.get(objKey);
			if (innerNames != null) {
				names.addAll(innerNames);
			}
			List<Map<String, String>> outerList = groupedData.outerEvaluatorsMap.get(objKey);
			if (outerList != null) {
				for (Map<String, String> outer : outerList) {
					names.add(outer.get("name"));
				}
			}
			if (!names.isEmpty()) {
				// Inner names come first, then outer names, joined by ";". For example, inner A
				// and B plus outer C gives "A;B;C". The employee field cleared above is not
				// written again in this method.
				model.setValue(tagField, String.join(";", names), rowIndex);
			}
		}

		// The page row has a single set of outer fields, so it shows only the last outer evaluator
		// imported for that key; all of them go to the parent form.
		for (Map.Entry<String, List<Map<String, String>>> entry : groupedData.outerEvaluatorsMap.entrySet()) {
			Integer rowIndex = objKeyToRowMap.get(entry.getKey());
			if (rowIndex != null && !entry.getValue().isEmpty()) {
				setOuterEvaluatorFields(model, entry.getValue().get(entry.getValue().size() - 1), isOrg, rowIndex);
			}
		}
	}

	/**
	 * 将分组后的导入评价者数据写入parentView(contententryentity分录)的evaluatorrealsubentry 实际评估者子分录中。 包括内部评价者（根据工号查询员工ID）和外部评价者。
	 *
	 * @param args        导入回填事件参数
	 * @param objKeyToRowMap 被评对象key→行索引映射
	 * @param isOrg       是否组织模式
	 * @param groupedData 分组后的导入评价者数据
	 */
	private void writeToParentForm(AfterBackFillDataEventArgs args, Map<String, Integer> objKeyToRowMap,
			boolean isOrg, GroupedImportData groupedData) {
		IFormView parentView;
		try {
			// An exception while reading the parent view, or a null view, ends the write-back
			// without touching the parent; the current form has already been updated by then.
			parentView = args.getFormView().getParentView();
		} catch (Exception e) {
			LOG.warn("writeToParentForm: parentView not available");
			return;
		}
		if (parentView == null) {
			return;
		}

		IDataModel parentModel = parentView.getModel();
		IPageCache pageCache = args.getFormView().getPageCache();
		String contentEntryEntityId = pageCache.get("contententryentityid");
		int contentIndex = getContentIndex(parentModel, contentEntryEntityId);
		if (contentIndex < 0) {
			LOG.warn("writeToParentForm: contentIndex not found");
			return;
		}
		// Makes the matched content row current on the parent before its sub-entries are changed.
		parentModel.setEntryCurrentRowIndex("contententryentity", contentIndex);

		// evaluatorrealsubentry 实际评估者子分录
		List<DynamicObject> matchContentObjList = parentModel.getEntryEntity("contententryentity").stream()
				.filter(dynamicObject -> Objects.equals(contentEntryEntityId, dynamicObject.getString("id")))
				.collect(Collectors.toList());

		if (matchContentObjList.isEmpty()) {
			return;
		}

		DynamicObject nowContentObj = matchContentObjList.get(0);

		ParentFormCtx ctx = new ParentFormCtx();
		ctx.parentModel = parentModel;
		ctx.evaluatorRealSubEntry = nowContentObj.getDynamicObjectCollection("evaluatorrealsubentry");
		ctx.realOutsiderSubEntry = nowContentObj.getDynamicObjectCollection("realoutsidersubentry");
		ctx.objKeyToRowMap = objKeyToRowMap;
		ctx.contentIndex = contentIndex;

		// 只处理有导入数据的行，避免未提供导入数据的行被误清空，并清空这些行已存在的内部/外部评价者
		Set<String> importedObjKeys = new HashSet<String>();
		importedObjKeys.addAll(groupedData.innerNumbersMap.keySet());
		importedObjKeys.addAll(groupedData.outerEvaluatorsMap.keySet());

		// Clearing must run before both writers. It drops existing inner evaluators and outsider
		// rows for the imported keys and sets their tag to a single space.
		clearExistingEvaluatorsInParent(ctx, importedObjKeys);
		writeInnerEvaluatorsToParent(ctx, groupedData.innerNumbersMap);
		writeOuterEvaluatorsToParent(ctx, groupedData.outerEvaluatorsMap);

		parentView.updateView("evaluatorrealsubentry");
		parentView.updateView("realoutsidersubentry");
		// Pushes the parent view's pending changes to the client, because the parent is not the
		// form that handles this event.
		args.getFormView().sendFormAction(parentView);
	}

	/**
	 * 封装parentView写入所需的共有数据，避免在方法间传递大量参数
	 */
	private static class ParentFormCtx {
		IDataModel parentModel;
		DynamicObjectCollection evaluatorRealSubEntry;
		DynamicObjectCollection realOutsiderSubEntry;
		/**
		 * Row indexes from the current page entry, used directly as indexes into
		 * evaluatorRealSubEntry, so the two are treated as aligned row by row.
		 */
		Map<String, Integer> objKeyToRowMap;
		/**
		 * Index of the content row, passed as the parent row index when setting sub-entry values
		 * through the model.
		 */
		int contentIndex;
	}

	/**
	 * 清空parentView中指定行的内部评价者和对应的外部评价者子分录。 仅处理 importedObjKeys 中的行，避免未提供导入数据的行被误清空。
	 */
	private void clearExistingEvaluatorsInParent(ParentFormCtx ctx, Set<String> importedObjKeys) {
		Set<String> outerIdsToRemove = new HashSet<String>();
		for (String objKey : importedObjKeys) {
			Integer rowIndex = ctx.objKeyToRowMap.get(objKey);
			// Keys without a row, or whose row index is beyond the sub-entry size, are skipped.
			if (rowIndex == null || rowIndex >= ctx.evaluatorRealSubEntry.size()) {
				continue;
			}
			DynamicObject evaluatorReal = ctx.evaluatorRealSubEntry.get(rowIndex);
			// 清空内部评价者（inner evaluator）列表
			DynamicObjectCollection inevaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
			if (inevaluatorCol != null) {
				inevaluatorCol.clear();
			}
			// Both the collection and the model value are emptied, so the data object and the
			// model agree on an empty list.
			ctx.parentModel.setValue("inevaluator", new Long[0], rowIndex, ctx.contentIndex);
			// 收集外部评价者的id，稍后从realOutsiderSubEntry中删除记录
			String outerIds = evaluatorReal.getString("outevaluator_tag");
			if (HRStringUtils.isNotEmpty(outerIds) && !" ".equals(outerIds)) {
				for (String id : outerIds.split(",")) {
					if (HRStringUtils.isNotEmpty(id.trim())) {
						outerIdsToRemove.add(id.trim());
					}
				}
			}
			// 重置外部评价者标签
			evaluatorReal.set("outevaluator_tag", " ");
		}
		// Outsider rows are matched by id string against the ids collected from all imported rows,
		// then deleted in one call with ascending indexes.
		if (!outerIdsToRemove.isEmpty() && ctx.realOutsiderSubEntry != null) {
			List<Integer> deleteIndexes = new ArrayList<Integer>();
			for (int i = 0; i < ctx.realOutsiderSubEntry.size(); i++) {
				String entryId = ctx.realOutsiderSubEntry.get(i).getString("id");
				if (outerIdsToRemove.contains(entryId)) {
					deleteIndexes.add(i);
				}
			}
			if (!deleteIndexes.isEmpty()) {
				int[] deleteRows = deleteIndexes.stream().mapToInt(Integer::intValue).toArray();
				ctx.parentModel.deleteEntryRows("realoutsidersubentry", deleteRows);
			}
		}
	}

	/**
	 * 将内部评价者（根据工号查询员工ID后）写入parentView实际评估者子分录的inevaluator字段
	 */
	private void writeInnerEvaluatorsToParent(ParentFormCtx ctx, Map<String, List<String>> innerNumbersMap) {
		for (Map.Entry<String, List<String>> entry : innerNumbersMap.entrySet()) {
			Integer rowIndex = ctx.objKeyToRowMap.get(entry.getKey());
			if (rowIndex == null || rowIndex >= ctx.evaluatorRealSubEntry.size()) {
				continue;
			}
			// Each group is queried on its own. When no employee is found, the field stays empty
			// from the clearing step.
			Long[] employeeIds = queryEmployeeIdsByNumbers(entry.getValue());
			if (employeeIds.length > 0) {
				ctx.parentModel.setValue("inevaluator", employeeIds, rowIndex, ctx.contentIndex);
			}
		}
	}

	/**
	 * 将外部评价者信息写入parentView realoutsidersubentry子分录，并更新实际评估者子分录的外部评价者关联标签(outevaluator_tag)。
	 */
	private void writeOuterEvaluatorsToParent(ParentFormCtx ctx,
			Map<String, List<Map<String, String>>> outerEvaluatorsMap) {
		for (Map.Entry<String, List<Map<String, String>>> entry : outerEvaluatorsMap.entrySet()) {
			Integer rowIndex = ctx.objKeyToRowMap.get(entry.getKey());
			if (rowIndex == null || rowIndex >= ctx.evaluatorRealSubEntry.size()) {
				continue;
			}
			DynamicObject evaluatorReal = ctx.evaluatorRealSubEntry.get(rowIndex);

			// 删除旧的外部评价者
			deleteOldOuterEvaluators(evaluatorReal, ctx.realOutsiderSubEntry);

			// 写入所有外部评价者信息，并将outevaluator_tag设为逗号分隔的全部ID
			List<Map<String, String>> outerList = entry.getValue();
			StringBuilder outerIdBuilder = new StringBuilder();
			for (Map<String, String> outerInfo : outerList) {
				DynamicObject outerEntry = ctx.realOutsiderSubEntry.addNew();
				// Each outsider row gets a freshly generated id, and that id is what links it to
				// the tag. For example, two outer evaluators give a tag of the form "id1,id2".
				long outerId = ID.genLongId();
				outerEntry.set("id", outerId);
				outerEntry.set("evaloroutname", outerInfo.get("name"));
				outerEntry.set("evalorouttel", outerInfo.get("phone"));
				outerEntry.set("evaloroutemail", outerInfo.get("email"));
				outerEntry.set("evaloroutcompany", outerInfo.get("company"));
				// dept and position are stored in evaloroutadminorg and evaloroutjob.
				outerEntry.set("evaloroutadminorg", outerInfo.get("dept"));
				outerEntry.set("evaloroutjob", outerInfo.get("position"));
				if (outerIdBuilder.length() > 0) {
					outerIdBuilder.append(",");
				}
				outerIdBuilder.append(outerId);
			}
			if (outerIdBuilder.length() > 0) {
				evaluatorReal.set("outevaluator_tag", outerIdBuilder.toString());
			}
		}
	}

	/**
	 * 删除 realoutsidersubentry 中被当前评价行引用的旧外部评价者记录（根据 outevaluator_tag）
	 */
	private void deleteOldOuterEvaluators(DynamicObject evaluatorReal,
			DynamicObjectCollection realOutsiderSubEntry) {
		String oldOuterIds = evaluatorReal.getString("outevaluator_tag");
		if (HRStringUtils.isEmpty(oldOuterIds) || " ".equals(oldOuterIds)) {
			return;
		}
		Set<String> idsToDelete = new HashSet<String>();
		for (String id : oldOuterIds.split(",")) {
			String trimmedId = id.trim();
			if (HRStringUtils.isNotEmpty(trimmedId)) {
				idsToDelete.add(trimmedId);
			}
		}
		if (idsToDelete.isEmpty()) {
			return;
		}
		// 从后向前删除旧外部评价者
		for (int i = realOutsiderSubEntry.size() - 1; i >= 0; i--) {
			String entryId = realOutsiderSubEntry.get(i).getString("id");
			if (idsToDelete.contains(entryId)) {
				realOutsiderSubEntry.remove(i);
			}
		}
	}

	/**
	 * 根据员工工号查询员工ID，通过 hrpi_empposorgrel 表批量查询（指定岗位类型，主任职，业务状态有效）
	 *
	 * @param numbers 工号列表
	 * @return 员工ID数组
	 */
	private Long[] queryEmployeeIdsByNumbers(List<String> numbers) {
		if (numbers == null || numbers.isEmpty()) {
			return new Long[0];
		}
		try {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_empposorgrel");
			// Looks up relations by person number with the primary, position-type and
			// business-status filters; numbers that match nothing simply yield no id.
			DynamicObject[] empPosOrgRels = helper.query("id,employee.id,person.number",
					new QFilter[] { new QFilter("person.number", "in", numbers.toArray()),
							new QFilter("isprimary", "=", "1"), new QFilter("postype.id", "=", 1010L),
							new QFilter("businessstatus", "=", "1")});
			if (empPosOrgRels == null || empPosOrgRels.length == 0) {
				return new Long[0];
			}
			// Null and non-positive ids are dropped and duplicates removed, so several relations
			// for one employee give one id. Failures return an empty array.
			return Arrays.stream(empPosOrgRels).map(e -> e.getLong("employee.id"))
					.filter(id -> id != null && id > 0).distinct()
					.toArray(Long[]::new);
		} catch (Exception e) {
			LOG.warn("queryEmployeeIdsByNumbers exception", e);
			return new Long[0];
		}
	}

	/**
	 * 根据contententryentityid获取内容分录的row index
	 */
	private int getContentIndex(IDataModel parentModel, String contentEntryEntityId) {
		// An empty id, an unmatched id, a null entry or an unparsable id all resolve to 0, so the
		// method never returns a negative index.
		if (HRStringUtils.isEmpty(contentEntryEntityId)) {
			return 0;
		}
		// 获取当前的内容分录
		try {
			long contentId = Long.parseLong(contentEntryEntityId);
			DynamicObjectCollection contentEntry = parentModel.getEntryEntity("contententryentity");
			if (contentEntry != null) {
				for (int i = 0; i < contentEntry.size(); i++) {
					if (contentEntry.get(i).getLong("id") == contentId) {
						return i;
					}
				}
				// 如果找不到则默认使用第一条
				return 0;
			}
		} catch (Exception e) {
			LOG.warn("getContentIndex exception", e);
		}
		return 0;
	}

	// ==================== Common internal methods ====================

	/**
	 * 从导入的JSONObject数据中提取外部评价者详细信息。 字段名前缀根据组织/人员模式取不同前缀，若外部评价者姓名为空则视为无外部评价者，返回null。
	 *
	 * @param row    导入行中的JSON对象数据
	 * @param isOrg  是否组织模式
	 * @return 外部评价者信息Map（name/phone/email/company/dept/position），姓名为空时返回null
	 */
	private Map<String, String> extractOuterEvaluatorInfo(JSONObject row, boolean isOrg) {
		String prefix = isOrg ? "outerevalorg" : "outereval";
		String name = row.getString(prefix + "name");
		// A missing outer name means the row carries no outer evaluator. Phone and the other
		// fields may still be null in the returned map.
		if (HRStringUtils.isEmpty(name)) {
			return null;
		}
		Map<String, String> info = new HashMap<>(6);
		info.put("name", name);
		info.put("phone", row.getString(prefix + "phone"));
		info.put("email", row.getString(prefix + "email"));
		info.put("company", row.getString(prefix + "company"));
		info.put("dept", row.getString(prefix + "dept"));
		info.put("position", row.getString(prefix + "position"));
		return info;
	}

	private void setOuterEvaluatorFields(IDataModel model, Map<String, String> outerInfo, boolean isOrg, int rowIndex) {
		// Writes the same prefixed keys that the template columns use, so the page row shows the
		// outer evaluator as it was imported.
		String prefix = isOrg ? "outerevalorg" : "outereval";
		model.setValue(prefix + "name", outerInfo.get("name"), rowIndex);
		model.setValue(prefix + "phone", outerInfo.get("phone"), rowIndex);
		model.setValue(prefix + "email", outerInfo.get("email"), rowIndex);
		model.setValue(prefix + "company", outerInfo.get("company"), rowIndex);
		model.setValue(prefix + "dept", outerInfo.get("dept"), rowIndex);
		model.setValue(prefix + "position", outerInfo.get("position"), rowIndex);
	}

	/**
	 * 构建页面entry中某行对应的被评对象+评价主体复合key
	 */
	private String buildPageEntryObjKey(DynamicObject entry, boolean isOrg, boolean needEvalBody) {
		// Must give the same string as buildExcelEntryObjKey for a matching row. Person keys are
		// name_number from pername and pernumber, org keys are number_name, and _bodyId is added
		// when evaluation bodies are on. For example, name "A", number "001" and body id 5 give
		// "A_001_5".
		String objKey;
		if (isOrg) {
			objKey = nullSafe(entry.getString("orgnumber")) + "_" + nullSafe(entry.getString("orgname"));
			if (needEvalBody) {
				String bodyId = String.valueOf(entry.getLong("evalbodyorg" + ".id"));
				objKey = objKey + "_" + bodyId;
			}
		} else {
			objKey = nullSafe(entry.getString("pername")) + "_" + nullSafe(entry.getString("pernumber"));
			if (needEvalBody) {
				String bodyId = String.valueOf(entry.getLong("evalbody" + ".id"));
				objKey = objKey + "_" + bodyId;
			}
		}
		return objKey;
	}

	/**
	 * 构建Excel导入数据中某行对应的被评对象+评价主体复合key
	 */
	private String buildExcelEntryObjKey(JSONObject entryData, boolean isOrg, boolean needEvalBody) {
		// Person mode reads the template column pernnametxt, where the page key uses pername. The
		// body part is the id of the evaluation body object in the row. For example,
		// {evalbody:{id:"5"}} adds "_5". A missing body leaves a trailing "_", which never equals
		// a page key because the page always appends a number.
		String objKey;
		if (isOrg) {
			objKey = nullSafe(entryData.getString("orgnumber")) + "_" + nullSafe(entryData.getString("orgname"));
		} else {
			objKey = nullSafe(entryData.getString("pernnametxt")) + "_" + nullSafe(entryData.getString("pernumber"));
		}
		if (needEvalBody) {
			// evalbody 未传入时使用空字符串占位
			String evalBodyKey = isOrg ? "evalbodyorg" : "evalbody";
			JSONObject evalBodyObj = entryData.getJSONObject(evalBodyKey);
			String bodyId = evalBodyObj != null ? nullSafe(evalBodyObj.getString("id")) : "";
			objKey = objKey + "_" + bodyId;
		}
		return objKey;
	}

	private String nullSafe(String value) {
		// Turns null into an empty string so key parts never print as "null".
		return value != null ? value : "";
	}

	private void cleanCache(IPageCache pageCache) {
		// Removes only the two entries written by beforeBackFillData; evaledobjtype and the other
		// flags stay in the cache for later hooks.
		pageCache.remove("importEvaluatorData");
		pageCache.remove("beforeBackFillRowCount");
	}

}
