/*
 * Default methods shared by evaluation-task form plugins. They rebuild a content row's evaluator
 * sub-entry, which holds one row per evaluated object and evaluation body, from that row's object
 * rows, its outsider rows and function results returned by the bes service. They then paint those
 * rows into a person grid or an organisation grid. A plugin rebuilds through
 * renderEvaluatorInfoEntry and displays the result through renderEvaluatorInfoEntryPer or
 * renderEvaluatorInfoEntryOrg. showSetEvaluatorBody and showSetEvaluatorMsg open modal forms with
 * close callbacks "setevaluatorbody" and "setmsg"; setEvaluatorBody and setEvaluatorMsg apply the
 * data those modals return. All state lives in the DynamicObject content row and the view models
 * passed in; the interface itself holds only a logger and code constants. The evaledobjtype code
 * ('10' person, '20' organisation) picks which object sub-entry, grid and field names each method
 * uses.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.hrcsfun.bo.GetEvaluatorParam;
import kd.hrmp.bes.business.domain.hrcsfun.bo.GetEvaluatorResult;
import kd.sihc.soeem.business.domain.evalindicator.TaskAddevalIndicatorHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * kd.sihc.soeem.formplugin.web.task.evolor
 * 评价人工具类
 *
 */
public interface EvaluatorRealCommonPlugin {
	Log log = LogFactory.getLog(EvaluatorRealCommonPlugin.class);
	String SPECIFICEVALUATOR_YES = "10";
	String SPECIFICEVALUATOR_NO = "20";
	String EVALMAINBODY_YES = "10";
	String EVALMAINBODY_NO = "20";
	/**
	 * Codes compared with the content row's evaledobjtype: '10' selects the person sub-entry and
	 * grid, '20' the organisation ones. With any other value the render methods only normalize
	 * outsider tags.
	 */
	String EVALEDOBJTYPE_PER = "10";
	String EVALEDOBJTYPE_ORG = "20";

	/**
	 * 刷新内容表单评价人信息分录
	 *
	 * @param view
	 * @param model
	 * @param contentEntry
	 */
	default void renderEvaluatorInfoEntry(IFormView view,
										  AbstractFormDataModel model,
										  DynamicObject contentEntry,
										  DynamicObjectCollection evaluatorRealSubEntry,
										  boolean isDeleteRealOutsiderSubEntry) {
		// The type picks which object sub-entry drives the rebuild. When the flag is set, the
		// outsider rows are emptied first, so refreshEvaluatorModel's pruning step, which runs
		// only when the flag is false, has nothing to do.
		String evaledObjType = contentEntry.getString("evaledobjtype");
		if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
			DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
			if (isDeleteRealOutsiderSubEntry) {
				DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
				realOutsiderSubEntry.clear();
				contentEntry.set("realoutsidersubentry", realOutsiderSubEntry);
			}
			// The timestamp logs around the refresh let its duration be read from the log.
			log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis1: {}", System.currentTimeMillis());

			refreshEvaluatorModel(view, contentEntry, objInfoPerSubEntry, evaluatorRealSubEntry, evaledObjType, isDeleteRealOutsiderSubEntry);
			log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis2: {}", System.currentTimeMillis());
		}
		if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
			DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
			if (isDeleteRealOutsiderSubEntry) {
				DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
				realOutsiderSubEntry.clear();
				contentEntry.set("realoutsidersubentry", realOutsiderSubEntry);
			}
			refreshEvaluatorModel(view, contentEntry, objInfoOrgSubEntry, evaluatorRealSubEntry, evaledObjType, isDeleteRealOutsiderSubEntry);
		}
		// After the rebuild, an evaluator row keeps its outevaluator_tag only when the tag is
		// non-empty and the content row still has outsider rows. Otherwise the tag becomes a
		// single space, so with zero outsider rows no row keeps outsider ids.
		DynamicObjectCollection evaluatorRealColl = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
		DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
		for (DynamicObject evaluatorReal : evaluatorRealColl) {
			String outevaluator_tag = evaluatorReal.getString("outevaluator_tag");
			if (!HRStringUtils.isEmpty(outevaluator_tag) && !CollectionUtils.isEmpty(realOutsiderSubEntry)) {
				continue;
			}
			evaluatorReal.set("outevaluator_tag", " ");
		}

	}

	/**
	 * 向表单视图模型渲染评价人数据
	 * @param view 表单视图
	 * @param contentEntry
	 * @param objInfoSubEntry  评价对象分录
	 * @param evaluatorRealSubEntry  评价人分录
	 * @param evaledObjType  评价对象类型
	 */
	default void refreshEvaluatorModel(IFormView view, DynamicObject contentEntry,
									   DynamicObjectCollection objInfoSubEntry,
									   DynamicObjectCollection evaluatorRealSubEntry,
									   String evaledObjType, boolean isDeleteRealOutsiderSubEntry) {
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis11: {}", System.currentTimeMillis());
		// Copies keep the original ids because the live collection is cleared further down. Rows
		// reused in the rebuild are these copies, so data copied from existing rows survives the
		// clear.
		DynamicObjectCollection evaluatorRealSubEntryClone = new DynamicObjectCollection();
		for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
			DynamicObject evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
			HRDynamicObjectUtils.copy(evaluatorReal, evaluatorRealSubEntryObj);
			evaluatorRealSubEntryObj.set("id", evaluatorReal.get("id"));
			evaluatorRealSubEntryClone.add(evaluatorRealSubEntryObj);
		}
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis12: {}", System.currentTimeMillis());

		// Index of the copies by evaledobj id + '_' + evalbody id; on a duplicate key the first
		// row wins. A null evalbody.id string yields a key ending in '_null', which is the key the
		// no-body branch looks up.
		Map<String, DynamicObject> evaledObj2EvaluatorClone =
				evaluatorRealSubEntryClone.stream().collect(Collectors.toMap(obj -> obj.getString("evaledobj") + "_" + obj.getString("evalbody.id"), temp -> temp, (k1, k2) -> k1));
		//找出所有评价维度并去重
		Set<Long> evalBodys = new HashSet<>(16);
		List<DynamicObject> entryList = new ArrayList<>(10);
		Set<DynamicObject> evalBodyDOList = new HashSet<>(16);
		// Collects the distinct bodies in first-seen order. entryList holds one template row per
		// body, whose weight and description seed new rows, and evalBodyDOList holds the body
		// objects for the function call. Example: rows with bodies 7, 7, 9 give entryList [first
		// row of 7, row of 9].
		if (evaluatorRealSubEntry != null && evaluatorRealSubEntry.size() > 0) {
			for (DynamicObject entry : evaluatorRealSubEntry) {
				Long evalBody = entry.getLong("evalbody.id");
				if (Objects.nonNull(entry.get("evalbody.id"))) {
					if (evalBodys.add(evalBody)) {
						entryList.add(entry);
						evalBodyDOList.add(entry.getDynamicObject("evalbody"));
					}
				}
			}
		}
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis13: {}", System.currentTimeMillis());

		// The live collection is emptied and refilled object by object with seq counted from 1, so
		// its final order is objects × bodies.
		if (evaluatorRealSubEntry != null && evaluatorRealSubEntry.size() > 0) {
			evaluatorRealSubEntry.clear();
		}
		int seqInit = 1;
		// With no body on any row, each evaluated object gets exactly one row without a body. It
		// reuses the copy keyed '<object id>_null' when one exists; three objects give seq 1 to 3.
		if (CollectionUtils.isEmpty(entryList)) {
			log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis14: {}", System.currentTimeMillis());
			for (DynamicObject objInfoSubEntryObj : objInfoSubEntry) {
				// 获取评价人记录
				String key = objInfoSubEntryObj.get("id") + "_null";
				DynamicObject evaluatorRealSubEntryObj;
				if (evaledObj2EvaluatorClone.containsKey(key)) {
					evaluatorRealSubEntryObj = evaledObj2EvaluatorClone.get(key);
				} else {
					evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
					// A new row gets an id generated for the sub-entry type and carries the object
					// id and the content row's type, but no body.
					evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
					evaluatorRealSubEntryObj.set("evaledobj", objInfoSubEntryObj.get("id"));
					evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
				}
				evaluatorRealSubEntryObj.set("seq", seqInit++);
				evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);
			}
			log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis15: {}", System.currentTimeMillis());
		} else {
			//一次性根据所有的 评价对象 和所有的 评价维度 调用方法获取所有的评价人
			GetEvaluatorResult result = invokeHrcsFun(new ArrayList<>(evalBodyDOList), contentEntry, view);
			for (DynamicObject objInfoSubEntryObj : objInfoSubEntry) {
				// 获取评价人记录
				String objInfoPerId = objInfoSubEntryObj.getString("id");
				// Example: objects 11 and 12 with bodies 7 and 9 give rows 11_7, 11_9, 12_7, 12_9
				// with seq 1 to 4. Existing copies are reused as they are; only newly created rows
				// copy the template's weight and description and may receive function results.
				for (DynamicObject body : entryList) {
					String key = objInfoPerId + "_" + body.getString("evalbody.id");

					DynamicObject evaluatorRealSubEntryObj;
					if (evaledObj2EvaluatorClone.containsKey(key)) {
						evaluatorRealSubEntryObj = evaledObj2EvaluatorClone.get(key);
					} else {
						evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
						evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
						evaluatorRealSubEntryObj.set("evaledobj", objInfoSubEntryObj.get("id"));
						evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
						evaluatorRealSubEntryObj.set("evalbody", body.get("evalbody"));
						evaluatorRealSubEntryObj.set("evalbodyweightreal", body.get("evalbodyweightreal"));
						evaluatorRealSubEntryObj.set("evalbodydesreal", body.get("evalbodydesreal"));
						// Function results apply only to person rows whose perdatasource is '1'.
						// They are looked up by the object's depempid together with the body id.
						if (result != null && HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)
								&& HRStringUtils.equals(objInfoSubEntryObj.getString("perdatasource"), "1")) {
							//用HRCS函数结果填充内部评价人
							long evalBodyId = evaluatorRealSubEntryObj.getLong("evalbody.id");
							long evalObjId = objInfoSubEntryObj.getLong("depempid");
							List<DynamicObject> evaluatorDOList = result.getEvaluatorDO(evalObjId, evalBodyId);
							if (CollectionUtils.isNotEmpty(evaluatorDOList)) {
								DynamicObjectCollection inevaluatorCol = evaluatorRealSubEntryObj.getDynamicObjectCollection("inevaluator");
								for (DynamicObject innerEvaluatorDO : evaluatorDOList) {
									// An evaluator whose id already sits in inevaluator is
									// skipped, so the multi-select never holds the same evaluator
									// twice.
									if (inevaluatorCol.stream().anyMatch(
											inEvaluator -> Objects.equals(inEvaluator.getLong("fbasedataid_id"), innerEvaluatorDO.getLong("id")))) {
										continue;
									}
									DynamicObject dynamicObject = inevaluatorCol.addNew();
									dynamicObject.set("fbasedataid", innerEvaluatorDO);
								}
							}
						}
					}
					evaluatorRealSubEntryObj.set("seq", seqInit++);
					evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);
				}
			}
		}
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis16: {}", System.currentTimeMillis());
		//同步删除评价人中已不再引用的外部评价人
		if (!isDeleteRealOutsiderSubEntry) {
			//1.保存评价人中 外部人员 的id
			Set<String> evaluatorOuterSet = Sets.newHashSetWithExpectedSize(16);
			for (DynamicObject evaluatorReal : evaluatorRealSubEntry) {
				String evaluatorOuter = evaluatorReal.getString("outevaluator_tag");
				if (HRStringUtils.isNotEmpty(evaluatorOuter)) {
					String[] evaluatorOuters = evaluatorOuter.split(",");
					for (String evaluatorOuterId : evaluatorOuters) {
						if (HRStringUtils.isNotEmpty(evaluatorOuterId)) {
							evaluatorOuterSet.add(evaluatorOuterId.trim());
						}
					}
				}
			}
			//2.获取需要删除的外部人员行
			List<Integer> indexs = Lists.newArrayListWithExpectedSize(10);
			DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");
			// Indexes are gathered in ascending order and passed to a single batched deletion.
			for (int index = 0; index < realOutsiderSubEntry.size(); index++) {
				String entryId = realOutsiderSubEntry.get(index).getString("id");
				if (!evaluatorOuterSet.contains(entryId)) {
					indexs.add(index);
				}
			}
			//3.批量删除分录
			if (!indexs.isEmpty()) {
				int[] indexArray = indexs.stream().mapToInt(i -> i).toArray();
				// Deletion goes through the parent view's model. The content row found by
				// TaskAddevalIndicatorHelper.getContentIndex is made current first, so the rows
				// deleted are the sub-entry rows under this content row.
				view.getParentView().getModel().setEntryCurrentRowIndex("contententryentity", TaskAddevalIndicatorHelper.getContentIndex(contentEntry, view));
				view.getParentView().getModel().deleteEntryRows("realoutsidersubentry", indexArray);
			}
		}
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis17: {}", System.currentTimeMillis());
	}
	/**
	 * 向表单视图模型渲染评价人数据
	 * @param view
	 * @param contentEntry
	 * @param objInfoPerSubEntry  评价对象分录
	 * @param evaluatorRealSubEntry  评价人分录
	 */
	default void renderEvaluatorInfoEntryPer(IFormView view,
											 AbstractFormDataModel model,
											 DynamicObject contentEntry,
											 DynamicObjectCollection objInfoPerSubEntry,
											 DynamicObjectCollection evaluatorRealSubEntry) {
		// 根据顺序号排序
		List<DynamicObject> objinfoperList = objInfoPerSubEntry.stream().sorted(Comparator.comparing(obj -> obj.getLong("seq"))).collect(Collectors.toList());
		// 清除评价对象信息
		model.deleteEntryData("entryentity");
		// Grid rows follow the order of evaluatorRealSubEntry; the sorted object list only feeds
		// this id lookup. Every evaledobj must be an object id present here, or the lookup gives
		// null and the field reads throw. Duplicate object ids make toMap throw
		// IllegalStateException.
		Map<Long, DynamicObject> evaledObjMap = objinfoperList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
		TableValueSetter tableValueSetter = new TableValueSetter();
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis3: {}", System.currentTimeMillis());

		for (DynamicObject subEntry : evaluatorRealSubEntry) {
			// Each evaluator row adds one set of fields, starting with its own id so the grid row
			// and the sub-entry row share an id. The person columns come from the matching object
			// row and the evaluator columns from setEvaluatorValue.
			tableValueSetter.addField("id", subEntry.get("id"));
			DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
			// 评价对象信息            姓名
			tableValueSetter.addField("pername", evaledObj.get("pername"));
			// 工号
			tableValueSetter.addField("pernumber", evaledObj.get("pernumber"));
			// 公司
			tableValueSetter.addField("company", evaledObj.get("percompany"));
			// 行政组织
			tableValueSetter.addField("adminorg", evaledObj.get("peradminorg"));
			// 岗位
			tableValueSetter.addField("position", evaledObj.get("perposition"));
			// 标准岗位
			tableValueSetter.addField("stdposition", evaledObj.get("perstdpos"));
			// 职务
			tableValueSetter.addField("job", evaledObj.get("perjob"));

			tableValueSetter.addField("evalbody", subEntry.get("evalbody.id"));
			tableValueSetter.addField("evalbodyweightreal", subEntry.get("evalbodyweightreal"));
			tableValueSetter.addField("evalbodydesreal", subEntry.get("evalbodydesreal"));
			// 评价人
			setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
		}
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis4: {}", System.currentTimeMillis());

		// All rows are created in one batch after the old grid data was deleted above, then only
		// this grid is refreshed on the client.
		model.batchCreateNewEntryRow("entryentity", tableValueSetter);
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis5: {}", System.currentTimeMillis());

		view.updateView("entryentity");
		log.info("EvaluatorRealCommonPlugin#renderEvaluatorInfoEntry currentTimeMillis6: {}", System.currentTimeMillis());

	}

	/**
	 * 向表单视图模型渲染评价人数据
	 * @param view
	 * @param contentEntry
	 * @param objInfoOrgSubEntry  评价对象分录
	 * @param evaluatorRealSubEntry  评价人分录
	 */
	default void renderEvaluatorInfoEntryOrg(IFormView view,
											 AbstractFormDataModel model,
											 DynamicObject contentEntry,
											 DynamicObjectCollection objInfoOrgSubEntry,
											 DynamicObjectCollection evaluatorRealSubEntry) {
		// 根据顺序号排序
		List<DynamicObject> objinfoperList = objInfoOrgSubEntry.stream().sorted(Comparator.comparing(obj -> obj.getLong("seq"))).collect(Collectors.toList());
		// 清除评价对象信息
		model.deleteEntryData("entryentityorg");
		// Same flow as the person grid. It writes organisation fields and the '…org' variants of
		// the body and evaluator columns into entryentityorg, under the same preconditions on
		// evaledobj and unique object ids.
		Map<Long, DynamicObject> evaledObjMap = objinfoperList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
		TableValueSetter tableValueSetter = new TableValueSetter();
		for (DynamicObject subEntry : evaluatorRealSubEntry) {
			tableValueSetter.addField("id", subEntry.get("id"));
			DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
			// 评价对象信息            组织编号
			tableValueSetter.addField("orgnumber", evaledObj.get("orgnumber"));
			// 组织名称
			tableValueSetter.addField("orgname", evaledObj.get("orgname"));
			// 组织类型
			tableValueSetter.addField("institutionaltype", evaledObj.get("institutionaltype"));
			// 上级管理组织
			tableValueSetter.addField("parmanageorg", evaledObj.get("parmanageorg"));
			// 成立日期
			tableValueSetter.addField("registerdate", evaledObj.get("registerdate"));
			// 所属公司
			tableValueSetter.addField("subcompany", evaledObj.get("subcompany"));

			tableValueSetter.addField("evalbodyorg", subEntry.get("evalbody.id"));
			tableValueSetter.addField("evalbodyweightrealorg", subEntry.get("evalbodyweightreal"));
			tableValueSetter.addField("evalbodydesrealorg", subEntry.get("evalbodydesreal"));
			// 评价人
			setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
		}
		model.batchCreateNewEntryRow("entryentityorg", tableValueSetter);
		view.updateView("entryentityorg");
	}

	/**
	 * 调用设置评价维度页面
	 *
	 * @param view
	 * @param plugin
	 * @param evaledObjType 评价对象类型
	 */
	default void showSetEvaluatorBody(IFormView view, IFormPlugin plugin, String evaledObjType) {
		// Opens the body-setting form as a modal whose close callback is tagged
		// 'setevaluatorbody'.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("soeem_setevaluatorreal");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置回调
		CloseCallBack callBack = new CloseCallBack(plugin, "setevaluatorbody");
		parameter.setCloseCallBack(callBack);
		// Builds one map per distinct body from the current grid; the first occurrence wins. The
		// maps use the person field names even for the organisation grid, so the modal receives
		// one shape. With no bodies, or a type other than '10'/'20', no custom parameter is set.
		List<Map<String, Object>> list = new ArrayList<>(10);
		Set<Long> evalBodys = new HashSet<>(16);
		DynamicObjectCollection entryEntity;
		if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
			entryEntity = view.getModel().getEntryEntity("entryentity");
			for (DynamicObject entry : entryEntity) {
				Long evalBody = entry.getLong("evalbody.id");
				if (Objects.nonNull(entry.get("evalbody.id"))) {
					if (evalBodys.add(evalBody)) {
						Map<String, Object> map = new HashMap<>(16);
						map.put("evalbody", entry.get("evalbody"));
						map.put("evalbodyweightreal", entry.get("evalbodyweightreal"));
						map.put("evalbodydesreal", entry.get("evalbodydesreal"));
						list.add(map);
					}
				}
			}
		} else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
			entryEntity = view.getModel().getEntryEntity("entryentityorg");
			for (DynamicObject entry : entryEntity) {
				Long evalBody = entry.getLong("evalbodyorg.id");
				if (Objects.nonNull(entry.get("evalbodyorg.id"))) {
					if (evalBodys.add(evalBody)) {
						Map<String, Object> map = new HashMap<>(16);
						map.put("evalbody", entry.get("evalbodyorg"));
						map.put("evalbodyweightreal", entry.get("evalbodyweightrealorg"));
						map.put("evalbodydesreal", entry.get("evalbodydesrealorg"));
						list.add(map);
					}
				}
			}
		}
		if (list.size() > 0) {
			parameter.setCustomParam("setevaluatorbody", SerializationUtils.toJsonString(list));
		}
		view.showForm(parameter);
	}

	/**
	 * 评价维度提交数据处理
	 *
	 * @param returnData
	 * @param contentEntry
	 */
	default void setEvaluatorBody(Object returnData, DynamicObject contentEntry, IFormView view) {
		// Returned data must be a DynamicObjectCollection of body rows; null changes nothing.
		if (returnData != null) {
			DynamicObjectCollection bodyEntryEntity = (DynamicObjectCollection) returnData;
			DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");
			DynamicObjectCollection objInfoPerSubEntry = contentEntry.getDynamicObjectCollection("objinfopersubentry");
			DynamicObjectCollection objInfoOrgSubEntry = contentEntry.getDynamicObjectCollection("objinfoorgsubentry");
			DynamicObjectCollection objInfoSubEntry = new DynamicObjectCollection();
			String entryEntityId = "";
			String evaledObjType = contentEntry.getString("evaledobjtype");
			GetEvaluatorResult result = null;
			// Only the person type calls invokeHrcsFun. It goes through the overload that keeps
			// only bodies flagged isnew '1' that carry a function, so bodies set earlier are not
			// evaluated again. For the organisation type, result stays null.
			if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
				objInfoSubEntry = objInfoPerSubEntry;
				entryEntityId = "entryentity";
				result = invokeHrcsFun(returnData, contentEntry, view);
			} else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
				objInfoSubEntry = objInfoOrgSubEntry;
				entryEntityId = "entryentityorg";
			}
			// Old rows keyed '<evaledobj>_<evalbody id>' are reused when that pair still exists;
			// pairs whose body is no longer returned are dropped by the clear. This toMap has no
			// merge function, unlike the one in refreshEvaluatorModel, so a duplicate key throws
			// IllegalStateException.
			Map<String, DynamicObject> evaluatorOldMap = evaluatorRealSubEntry.stream().collect(Collectors.toMap(obj -> obj.getString("evaledobj") + "_" + obj.getString("evalbody.id"), Function.identity()));
			evaluatorRealSubEntry.clear();
			for (DynamicObject objInfoPer : objInfoSubEntry) {
				// 获取评价人记录
				String objInfoPerId = objInfoPer.getString("id");
				// Rebuilds objects × returned bodies in that order. Weight and description come
				// from the returned body for reused rows as well as new ones, so edits made in the
				// modal reach existing rows.
				for (DynamicObject body : bodyEntryEntity) {
					String bodyId = body.getString("evalbody.id");
					String key = objInfoPerId + "_" + bodyId;

					DynamicObject evaluatorRealSubEntryObj;
					if (evaluatorOldMap.containsKey(key)) {
						evaluatorRealSubEntryObj = evaluatorOldMap.get(key);
					} else {
						evaluatorRealSubEntryObj = new DynamicObject(evaluatorRealSubEntry.getDynamicObjectType());
						evaluatorRealSubEntryObj.set("id", ORM.create().genLongId(evaluatorRealSubEntry.getDynamicObjectType()));
						evaluatorRealSubEntryObj.set("evaledobj", objInfoPer.get("id"));
						evaluatorRealSubEntryObj.set("evalbody", body.get("evalbody"));
						evaluatorRealSubEntryObj.set("evaledobjtypereal", evaledObjType);
					}
					evaluatorRealSubEntryObj.set("evalbodyweightreal", body.get("evalbodyweightreal"));
					evaluatorRealSubEntryObj.set("evalbodydesreal", body.get("evalbodydesreal"));
					evaluatorRealSubEntry.add(evaluatorRealSubEntryObj);

					// Unlike refreshEvaluatorModel, function results are merged into reused rows
					// too, adding only evaluator ids not yet in inevaluator.
					if (result != null && HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)
							&& HRStringUtils.equals(objInfoPer.getString("perdatasource"), "1")) {
						//用HRCS函数结果填充内部评价人
						long evalBodyId = evaluatorRealSubEntryObj.getLong("evalbody.id");
						long evalObjId = objInfoPer.getLong("depempid");
						List<DynamicObject> evaluatorDOList = result.getEvaluatorDO(evalObjId, evalBodyId);
						if (CollectionUtils.isNotEmpty(evaluatorDOList)) {
							DynamicObjectCollection inevaluatorCol = evaluatorRealSubEntryObj.getDynamicObjectCollection("inevaluator");
							for (DynamicObject innerEvaluatorDO : evaluatorDOList) {
								if (inevaluatorCol.stream().anyMatch(
										inEvaluator -> Objects.equals(inEvaluator.getLong("fbasedataid_id"), innerEvaluatorDO.getLong("id")))) {
									continue;
								}
								DynamicObject dynamicObject = inevaluatorCol.addNew();
								dynamicObject.set("fbasedataid", innerEvaluatorDO);
							}
						}
					}
				}
			}
			// Refreshes the parent view's content and evaluator grids, and sendFormAction forwards
			// the parent view's updates together with this view's response.
			view.getParentView().updateView("contententryentity");
			view.getParentView().updateView("evaluatorrealsubentry");
			view.sendFormAction(view.getParentView());

			// The local grid is rebuilt with the same field mapping as
			// renderEvaluatorInfoEntryPer/Org. For a type other than '10' or '20', the entry id
			// stays as initialised and no rows are filled.
			AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
			model.deleteEntryData(entryEntityId);
			Map<Long, DynamicObject> evaledObjMap = objInfoSubEntry.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
			TableValueSetter tableValueSetter = new TableValueSetter();
			if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
				for (DynamicObject subEntry : evaluatorRealSubEntry) {
					tableValueSetter.addField("id", subEntry.get("id"));
					DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
					// 评价对象信息            姓名
					tableValueSetter.addField("pername", evaledObj.get("pername"));
					// 工号
					tableValueSetter.addField("pernumber", evaledObj.get("pernumber"));
					// 公司
					tableValueSetter.addField("company", evaledObj.get("percompany"));
					// 行政组织
					tableValueSetter.addField("adminorg", evaledObj.get("peradminorg"));
					// 岗位
					tableValueSetter.addField("position", evaledObj.get("perposition"));
					// 标准岗位
					tableValueSetter.addField("stdposition", evaledObj.get("perstdpos"));
					// 职务
					tableValueSetter.addField("job", evaledObj.get("perjob"));

					tableValueSetter.addField("evalbody", subEntry.get("evalbody.id"));
					tableValueSetter.addField("evalbodyweightreal", subEntry.get("evalbodyweightreal"));
					tableValueSetter.addField("evalbodydesreal", subEntry.get("evalbodydesreal"));
					// 评价人
					setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
				}
			} else if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_ORG)) {
				for (DynamicObject subEntry : evaluatorRealSubEntry) {
					tableValueSetter.addField("id", subEntry.get("id"));
					DynamicObject evaledObj = evaledObjMap.get(subEntry.getLong("evaledobj"));
					// 评价对象信息            组织编号
					tableValueSetter.addField("orgnumber", evaledObj.get("orgnumber"));
					// 组织名称
					tableValueSetter.addField("orgname", evaledObj.get("orgname"));
					// 组织类型
					tableValueSetter.addField("institutionaltype", evaledObj.get("institutionaltype"));
					// 上级管理组织
					tableValueSetter.addField("parmanageorg", evaledObj.get("parmanageorg"));
					// 成立日期
					tableValueSetter.addField("registerdate", evaledObj.get("registerdate"));
					// 所属公司
					tableValueSetter.addField("subcompany", evaledObj.get("subcompany"));

					tableValueSetter.addField("evalbodyorg", subEntry.get("evalbody.id"));
					tableValueSetter.addField("evalbodyweightrealorg", subEntry.get("evalbodyweightreal"));
					tableValueSetter.addField("evalbodydesrealorg", subEntry.get("evalbodydesreal"));
					// 评价人
					setEvaluatorValue(tableValueSetter, subEntry, contentEntry);
				}
			}
			model.batchCreateNewEntryRow(entryEntityId, tableValueSetter);
			view.updateView(entryEntityId);
		}
	}


	/**
	 * 调用hrcs的函数 根据评价对象，内容及维度获取评价人
	 *
	 * @param returnData
	 * @param contentDO
	 */
	default GetEvaluatorResult invokeHrcsFun(Object returnData, DynamicObject contentDO, IFormView formView) {
		// Keeps body rows whose evalbody has a function and whose isnew is '1', then delegates
		// with their evalbody objects. Null input or no matching rows gives null.
		if (returnData != null) {
			DynamicObjectCollection bodyEntryEntity = (DynamicObjectCollection) returnData;
			//新增的评价维度才进行处理
			List<DynamicObject> evalBodyList = bodyEntryEntity.stream().filter(entryRow -> Objects.nonNull(entryRow.get("evalbody.function"))
					&& HRStringUtils.equals(entryRow.getString("isnew"), "1"))
					.map(entryRow -> entryRow.getDynamicObject("evalbody")).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(evalBodyList)) {
				return null;
			}
			return invokeHrcsFun(evalBodyList, contentDO, formView);
		}
		return null;
	}

	/**
	 * 调用hrcs的函数 根据评价对象，内容及维度获取评价人
	 *
	 * @param evalBodyDOList
	 * @param contentDO
	 */
	default GetEvaluatorResult invokeHrcsFun(List<DynamicObject> evalBodyDOList, DynamicObject contentDO, IFormView formView) {
		//查看页面不进行处理
		if (formView.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
			return null;
		}
		//评价维度配置了函数才调用接口
		if (CollectionUtils.isEmpty(evalBodyDOList) || evalBodyDOList.stream().noneMatch(body -> body.get("function") != null)) {
			return null;
		}

		// The object ids sent to the functions are the distinct depempid values of person rows
		// with perdatasource '1'. The same ids key the later getEvaluatorDO lookups.
		Set<Long> evalObjIdSet = contentDO.getDynamicObjectCollection("objinfopersubentry").stream().filter(evalObjRow -> HRStringUtils.equals(evalObjRow.getString("perdatasource"), "1"))
				.map(evalObjRow -> evalObjRow.getLong("depempid")).collect(Collectors.toSet());
		//存在评价对象才有必要调用
		if (CollectionUtils.isEmpty(evalObjIdSet)) {
			return null;
		}

		// Function records are loaded from hrcs_function in one batch by the bodies' function ids,
		// then matched to each body. A body whose function did not load is skipped instead of
		// failing the whole call.
		Object[] functionIdArr = evalBodyDOList.stream().map(body -> body.getLong("function.id")).toArray();
		DynamicObject[] functionDOArr = HRBaseServiceHelper.create("hrcs_function").loadDynamicObjectArray(functionIdArr);
		List<GetEvaluatorParam> getEvaluatorParamList = new ArrayList<>(evalBodyDOList.size());
		for (DynamicObject evalBodyDO : evalBodyDOList) {
			//组织起函数入参
			GetEvaluatorParam getEvaluatorParam = new GetEvaluatorParam();
			// Each parameter carries the content id, the form's evalTaskId custom parameter (cast
			// to Long), the body, its loaded function and the full object id set.
			getEvaluatorParam.setEvalContentId(contentDO.getLong("id"));
			Long evalTaskId = (Long) formView.getFormShowParameter().getCustomParam("evalTaskId");
			getEvaluatorParam.setEvalTaskId(evalTaskId);
			getEvaluatorParam.setEvalBodyDO(evalBodyDO);

			long functionId = evalBodyDO.getLong("function.id");
			Optional<DynamicObject> functionOp =
					Arrays.stream(functionDOArr).filter(functionDO -> functionId == functionDO.getLong("id")).findFirst();
			if (!functionOp.isPresent()) {
				continue;
			}
			getEvaluatorParam.setFunctionDO(functionOp.get());
			getEvaluatorParam.setEvalObjIdList(evalObjIdSet);
			getEvaluatorParamList.add(getEvaluatorParam);
		}
		// A single remote call runs every parameter through the bes EvaluatorFunctionService. Only
		// a non-null result reporting success is returned, after convertEvaluatorId2Dy has been
		// called on it; anything else gives null.
		GetEvaluatorResult getEvaluatorResult = (GetEvaluatorResult) HRMServiceHelper.invokeHRMPService("bes",
				"EvaluatorFunctionService", "invokeHrcsFunction", new Object[]{getEvaluatorParamList});
		if (getEvaluatorResult != null && getEvaluatorResult.isSuccess()) {
			getEvaluatorResult.convertEvaluatorId2Dy();
			return getEvaluatorResult;
		}
		return null;
	}


	/**
	 * 获取评价人名称
	 *
	 * @param tableValueSetter
	 * @param evaluatorReal
	 */
	default void setEvaluatorValue(TableValueSetter tableValueSetter, DynamicObject evaluatorReal, DynamicObject contentEntry) {
		// Fills the evaluator columns for one grid row: the inner evaluator collection, the raw
		// outevaluator_tag id string and the display text. Type '10' uses the person field names;
		// every other type uses the '…org' names.
		DynamicObjectCollection realOutsiderSubEntry = contentEntry.getDynamicObjectCollection("realoutsidersubentry");

		DynamicObjectCollection innerEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
		String evaluatorRealString = evaluatorReal.getString("outevaluator_tag");
		String evaledObjType = contentEntry.getString("evaledobjtype");
		if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
			// 评价人原值
			tableValueSetter.addField("employee", innerEvaluatorCol);
			// 外部评价人id
			tableValueSetter.addField("evaluatorrealid_tag", evaluatorRealString);
		} else {
			// 评价人原值
			tableValueSetter.addField("employeeorg", innerEvaluatorCol);
			// 外部评价人id
			tableValueSetter.addField("evaluatorrealidorg_tag", evaluatorRealString);
		}


		// The display text is built against the whole content row, so duplicate-name detection
		// sees the evaluators of every body, not just this row.
		StringBuilder evaluator = new StringBuilder();
		appendEvaluatorName(innerEvaluatorCol, evaluatorRealString, evaluator, realOutsiderSubEntry, contentEntry, evaluatorReal);
		if (HRStringUtils.equals(evaledObjType, EVALEDOBJTYPE_PER)) {
			// 评价人
			tableValueSetter.addField("evaluator_tag", evaluator);
		} else {
			// 评价人
			tableValueSetter.addField("evaluatororg_tag", evaluator);
		}
	}

	/**
	 * 获取评价人名称
	 * @param	innerEvaluatorCol 内部评价人
	 * @param	evaluatorRealString 外部评价人id串
	 * @param	evaluator 拼接评价人
	 * @param	realOutsiderSubEntry 内容行的外部人员分录
	 *          contentEntry 当前内容行
	 *          nowEvaluatorReal 当前评价人行
	 */
	default void appendEvaluatorName(DynamicObjectCollection innerEvaluatorCol,
									 String evaluatorRealString, StringBuilder evaluator,
									 DynamicObjectCollection realOutsiderSubEntry,
									 DynamicObject contentEntry, DynamicObject nowEvaluatorReal) {
		//重名加工号用
		DynamicObjectCollection evaluatorRealSubEntry = contentEntry.getDynamicObjectCollection("evaluatorrealsubentry");

		// inAndOutEvalNamesMap holds this row's evaluators in display order, inner ones sorted by
		// employee number and then outsiders, keyed by employee number or telephone.
		// contentNameNumTeleMap holds every inner evaluator of the content row by employee number
		// plus every outsider by telephone, and serves only the name counts.
		Map<String, String> inAndOutEvalNamesMap = Maps.newLinkedHashMap();
		HashMap<String, String> contentNameNumTeleMap = Maps.newHashMap();


		// For an inner evaluator, the first name seen for an employee number wins; outsiders
		// overwrite by telephone. An inner number equal to an outsider telephone collapses into
		// one entry.
		evaluatorRealSubEntry.stream().forEach(evaluatorReal -> {
			DynamicObjectCollection inEvaluatorCol = evaluatorReal.getDynamicObjectCollection("inevaluator");
			inEvaluatorCol.forEach(inEvaluator -> {
				if (!contentNameNumTeleMap.containsKey(inEvaluator.getString("fbasedataid.empnumber")))
					contentNameNumTeleMap.put(inEvaluator.getString("fbasedataid.empnumber"), inEvaluator.getString("fbasedataid.person.name"));
			});
		});

		realOutsiderSubEntry.forEach(outEvaluator -> contentNameNumTeleMap.put(outEvaluator.getString("evalorouttel"), outEvaluator.getString("evaloroutname")));

		//按工号排序内部评价人
		List<DynamicObject> innerEvaluatorList = Lists.newArrayListWithExpectedSize(10);
		innerEvaluatorList.addAll(innerEvaluatorCol);
		// Inner evaluators are sorted by employee number compared as text, and a missing number
		// sorts first as an empty string; for example '010' comes before '9'.
		innerEvaluatorList.sort(Comparator.comparing((DynamicObject obj) -> {
			Object empNumber1 = obj.get("fbasedataid.empnumber");
			return empNumber1 != null ? empNumber1.toString() : "";
		}));

		//保存所有内部人员
		innerEvaluatorList.forEach(innerEvaluator -> inAndOutEvalNamesMap.put(innerEvaluator.getString("fbasedataid.empnumber"),
				innerEvaluator.getString("fbasedataid.person.name")));

		//保存当前评价主体的外部人员
		addCurrentOutNameList(evaluatorRealString, realOutsiderSubEntry, inAndOutEvalNamesMap);
		//统计内容行内各名字出现次数
		Map<String, Long> nameCountMap = contentNameNumTeleMap.values().stream()
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

		//拼接保存评价主体(内部加外部)
		for (Map.Entry<String, String> entry : inAndOutEvalNamesMap.entrySet()) {
			// A name counted more than once across the content row is followed by its key in
			// brackets: the employee number, or the telephone for an outsider. Every entry ends
			// with a full-width semicolon. Example: this row has employee 002 named N1 and
			// outsider tel T named N2, and another row has employee 001 named N1; the text is
			// 'N1(002)；N2；'.
			String empNumber = entry.getKey();
			String evaluatorName = entry.getValue();
			// 获取重复次数，为空表示未重复
			Long count = nameCountMap.get(evaluatorName);
			if (count != null && count > 1) {
				evaluator.append(evaluatorName).append("(").append(empNumber).append(")").append("；");
			} else {
				evaluator.append(evaluatorName).append("；");
			}
		}

	}

	/**
	 * 获取当前评价对象的外部评价主体
	 * @param evaluatorRealString
	 * @param realOutsiderSubEntry
	 * @param inAndOutEvalNamesMap
	 */
	default void addCurrentOutNameList(String evaluatorRealString, DynamicObjectCollection realOutsiderSubEntry, Map<String, String> inAndOutEvalNamesMap) {
		// Adds the outsider rows whose id appears in the comma-separated id string, keyed by
		// telephone and in outsider-row order. Each piece is parsed with Long.parseLong, so a
		// non-numeric piece throws NumberFormatException; an empty string adds nothing.
		if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
			String[] outerIds = evaluatorRealString.split(",");
			List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
			for (String outerId : outerIds) {
				outerList.add(Long.parseLong(outerId));
			}
			for (DynamicObject dynamicObject : realOutsiderSubEntry) {
				if (outerList.contains(dynamicObject.getLong("id"))) {
					String name = dynamicObject.getString("evaloroutname");
					String tel = dynamicObject.getString("evalorouttel");
					inAndOutEvalNamesMap.put(tel, name);
				}
			}
		}
	}

	/**
	 * 获取评价人名称
	 *
	 * @param innerEvaluatorCol
	 */
	default void appendEvaluatorName(DynamicObjectCollection innerEvaluatorCol, String evaluatorRealString, StringBuilder evaluator, DynamicObjectCollection subOutRealEntryCol) {
		// Works without the content row: duplicates are counted only in a list of this row's own
		// inner names and matched outsider names. Example: inner employee 003 named N1 and
		// outsider tel T named N1 give 'N1(003)；N1(T)；'.
		Map<String, String> emNameNumberMap = Maps.newLinkedHashMap();
		List<DynamicObject> innerDyList = Lists.newArrayListWithExpectedSize(10);
		innerDyList.addAll(innerEvaluatorCol);
		innerDyList.sort(Comparator.comparing((DynamicObject obj) -> {
			Object empNumber1 = obj.get("fbasedataid.empnumber");
			return empNumber1 != null ? empNumber1.toString() : "";
		}));
		//保存所有内部评价人和外部评价人的名字
		List<String> inAndOutEvalNames = Lists.newArrayListWithExpectedSize(10);
		for (DynamicObject inEmployee : innerDyList) {
			String empNumber = inEmployee.getString("fbasedataid.empnumber");
			String name = inEmployee.getString("fbasedataid.person.name");
			emNameNumberMap.put(empNumber, name);
			//保存所有内部评价人的名字
			inAndOutEvalNames.add(name);
		}
		//保存所有外部评价人的名字
		if (HRStringUtils.isNotEmpty(evaluatorRealString)) {
			String[] outerIds = evaluatorRealString.split(",");
			List<Long> outerList = Lists.newArrayListWithExpectedSize(10);
			for (String outerId : outerIds) {
				outerList.add(Long.parseLong(outerId));
			}
			for (DynamicObject dynamicObject : subOutRealEntryCol) {
				if (outerList.contains(dynamicObject.getLong("id"))) {
					String name = dynamicObject.getString("evaloroutname");
					String tel = dynamicObject.getString("evalorouttel");
					emNameNumberMap.put(tel, name);
					//保存所有名字
					inAndOutEvalNames.add(name);
				}
			}
		}
		// 记录每个名字对应的第一个工号
		Map<String, String> nameToEmpNumberMap = Maps.newHashMap();
		for (Map.Entry<String, String> entry : emNameNumberMap.entrySet()) {
			String empNumber = entry.getKey();
			String name = entry.getValue();
			if (!nameToEmpNumberMap.containsKey(name)) {
				nameToEmpNumberMap.put(name, empNumber);
			}
		}

		String keyFound = "";
		// Each entry whose name occurs more than once in the list gets its own key in brackets;
		// the others print the name alone. Both forms end with a full-width semicolon.
		for (Map.Entry<String, String> entry : emNameNumberMap.entrySet()) {
			String name = entry.getValue();
			//重名
			if (Collections.frequency(inAndOutEvalNames, name) > 1) {
				keyFound = entry.getKey();
				evaluator.append(name).append("(").append(keyFound).append(")").append("；");
			} else {
				//不重名
				evaluator.append(name).append("；");
			}
		}
	}

	/**
	 * 调用设置评价消息页面
	 * @param view
	 * @param plugin
	 */
	default void showSetEvaluatorMsg(IFormView view, IFormPlugin plugin, DynamicObject contentEntry) {
		// Opens the message-setting modal with the content row serialized to Base64 as the 'cont'
		// parameter; its close callback is tagged 'setmsg'.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("soeem_evaltasksetmsg");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置回调
		CloseCallBack callBack = new CloseCallBack(plugin, "setmsg");
		parameter.setCloseCallBack(callBack);
		parameter.setCustomParam("cont", SerializationUtils.serializeToBase64(contentEntry));
		view.showForm(parameter);
	}

	/**
	 * 设置评价消息提交数据处理
	 * @param returnData
	 * @param contentEntry
	 * @param view
	 */
	default void setEvaluatorMsg(Object returnData, DynamicObject contentEntry, IFormView view) {
		// Copies the modal's notice settings onto the content row, storing the evalnoticemsg
		// boolean as the string '1' or '0'. It then refreshes the parent's content grid, forwards
		// the parent's updates and shows a success notice. Null returned data changes nothing.
		if (returnData != null) {
			DynamicObject msg = (DynamicObject) returnData;
			contentEntry.set("evalnoticemsg", msg.getBoolean("evalnoticemsg") ? "1" : "0");
			contentEntry.set("sendchannel", msg.get("sendchannel"));
			contentEntry.set("emailtheme", msg.get("emailtheme"));
			contentEntry.set("emailrichtext_tag", msg.get("emailrichtext_tag"));
			contentEntry.set("smstemplate", msg.get("smstemplate"));
			contentEntry.set("systemplate", msg.get("systemplate"));
			contentEntry.set("msgtemplate", msg.get("msgtemplate"));
			view.getParentView().updateView("contententryentity");
			view.sendFormAction(view.getParentView());
			view.showSuccessNotification(ResManager.loadKDString("设置评价通知成功。", "EvaluatorRealCommonPlugin_0", "sihc-soeem-formplugin"));
		}
	}

}
