/*
 * Copies the parent form's person rows whose datasources is "2" into this form's entryentity grid
 * so the user can edit them, then validates them and hands them back when btnok runs.
 * beforeDoOperation runs first on btnok. It collects a message for every telephone already known
 * as an inner person, every repeated telephone and every repeated email, and cancels the operation
 * if there is any message. afterDoOperation then turns each row that has a telephone into a map of
 * strings and returns the list to the parent view. A row keeps its id, or gets a new one if it has
 * none.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.sihc.soeem.common.constants.task.EvalObjectSetConstants;

/**
 * @Description 考核对象选用外部人员表单插件
 */
public class EvalOuterObjectPlugin extends HRDynamicFormBasePlugin implements  EvalObjectSetConstants {
	
	   private static final Log LOG = LogFactory.getLog(EvalOuterObjectPlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Reads the grid of the view that opened this form, so the form is expected to be opened
		// from a parent whose model has a personentryentity entry.
		DynamicObjectCollection personentryentity = getView().getParentView().getModel().getEntryEntity("personentryentity");
		if (!personentryentity.isEmpty()){
			List<DynamicObject> outerObject = (List<DynamicObject>) personentryentity.stream()
					.filter(dynamicObject -> dynamicObject.getString("datasources").equals("2")).collect(Collectors.toList());
			if(!outerObject.isEmpty()) {
				// Clears old rows and then creates exactly one row per matched person, so the loop
				// counter lines up with row indexes: three matches fill rows 0, 1 and 2.
				this.getModel().deleteEntryData("entryentity");
				this.getModel().batchCreateNewEntryRow("entryentity", outerObject.size());
				int line = 0;
				for (DynamicObject outer : outerObject){
					this.getModel().setValue("name", outer.get("name"), line);
					this.getModel().setValue("telephone", outer.get("telephone"), line);
					this.getModel().setValue("email", outer.get("email"), line);
					this.getModel().setValue("company", outer.get("company"), line);
					this.getModel().setValue("adminorg", outer.get("adminorg"), line);
					this.getModel().setValue("position", outer.get("position"), line);
					this.getModel().setValue("stdposition", outer.get("stdposition"), line);
					this.getModel().setValue("job", outer.get("job"), line);
					// Carrying the parent row's id across lets afterDoOperation return the same id
					// instead of generating a new one.
					this.getModel().setValue("id", outer.get("id"), line);
					line ++ ;
				}
			}
		}

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The rows are read before the operate key is checked, but they are used only for btnok.
		DynamicObjectCollection outerObject = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		List<Map<String,String>> returnList = new ArrayList<>(10);
		if (operateKey.equals("btnok")){
			for (DynamicObject outer : outerObject){
				Map<String,String> returnMap = new HashMap<>(16);
				// A row with an empty telephone is left out of the returned list, even if its
				// other fields are filled.
				if (HRStringUtils.isNotEmpty(outer.getString("telephone"))){
					returnMap.put("name",outer.getString("name"));
					returnMap.put("telephone",outer.getString("telephone"));
					returnMap.put("email",outer.getString("email"));
					returnMap.put("company",outer.getString("company"));
					returnMap.put("adminorg",outer.getString("adminorg"));
					returnMap.put("position",outer.getString("position"));
					returnMap.put("stdposition",outer.getString("stdposition"));
					returnMap.put("job",outer.getString("job"));
					// An id of "0" or an empty id marks a row added in this form, which gets a
					// fresh ID.genLongId(). A row copied from the parent with, say, id "123" keeps
					// "123".
					if (HRObjectUtils.equals("0",outer.getString("id")) || HRStringUtils.isEmpty(outer.getString("id"))){
						long id = ID.genLongId();
						returnMap.put("id", String.valueOf(id));
					}else {
						returnMap.put("id",outer.getString("id"));
					}
					returnList.add(returnMap);
				}
			}
			// The list is returned even when it is empty, for example when every row lacks a
			// telephone.
			getView().returnDataToParent(returnList);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (operateKey.equals("btnok")){
			DynamicObjectCollection outPersonDoc = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			Set<String> outPer = new HashSet<>(10);
			Set<String> outPerEmail = new HashSet<>(10);
			// Messages are joined with CRLF so that the number of problems can be counted later by
			// splitting on the same separator.
			StringJoiner stringJoiner = new StringJoiner("\r\n");
			for (DynamicObject outPerson : outPersonDoc){
				String telephone = outPerson.getString("telephone");
				if(!telephone.isEmpty()) {
					// Calls existInnerPerson once for each row that has a telephone.
					boolean result = EvalTaskSetObHelper.existInnerPerson(telephone);
					if (result) {
	                    String message = ResManager.loadKDString("手机号码“%s”在内部人员系统中已存在。", "EvalOuterObjectPlugin_0", "sihc-soeem-formplugin", new Object[] { telephone });
						stringJoiner.add(message);
					}
					// Set.add returns false when an earlier row had the same number. With three
					// rows sharing a telephone, the second and the third each add a message.
					boolean outIsAdd = outPer.add(telephone);
					if (!outIsAdd) {
						String message = ResManager.loadKDString("手机号码“%s”在外部人员中已存在。", "EvalOuterObjectPlugin_1", "sihc-soeem-formplugin", new Object[] { telephone });
						stringJoiner.add(message);
					}
				}
				String email = outPerson.getString("email");
				if(!email.isEmpty()) {
					boolean emailAdd = outPerEmail.add(email);
					if (!emailAdd){
	                    String message = ResManager.loadKDString("邮箱“%s”在外部人员中已存在。", "EvalOuterObjectPlugin_3", "sihc-soeem-formplugin", new Object[] { email });
						stringJoiner.add(message);
					}	
				}
			}
			if(!stringJoiner.toString().isEmpty()) {
				// A single message is shown as a tip. Two or more messages, which split into a
				// length of 2 or more, go into a dialog titled with the failure text. Either way
				// the operation is cancelled.
				if (stringJoiner.toString().split("\r\n").length == 1){
					getView().showTipNotification(stringJoiner.toString());
					args.setCancel(true);
				}else {
					getView().showMessage(ResManager.loadKDString("操作失败", "EvalOuterObjectPlugin_4", "sihc-soeem-formplugin", new Object[0]), stringJoiner.toString(),
	                        MessageTypes.Default);
					args.setCancel(true);
				}
			}
		}
	}
}
