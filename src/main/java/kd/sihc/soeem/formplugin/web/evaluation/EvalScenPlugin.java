/*
 * Edit-form logic for an evaluation scenario record. It narrows the F7 lookups on the scenario
 * category and indicator fields, and it locks the name, category and description on system-preset
 * records. It also lets the user add indicators in bulk. A "donothing" operation opens a modal
 * multi-select list of indicators with status C and enable 1, leaving out indicators already in
 * the indicatorentity entry. The chosen rows come back through closedCallBack under the action id
 * "evalindicator" and are appended as new entry rows, so that id must stay the same in
 * showOrgGroupF7 and closedCallBack.
 */
package kd.sihc.soeem.formplugin.web.evaluation;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EvalScenPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        // The base class registers its own listeners first; this method only adds the two F7 hooks
        // on top of them.
        super.registerListener(eventObject);
        BasedataEdit evalSceCatF7 = this.getView().getControl("evalscencat");
        // Both lookups route to the same beforeF7Select, which tells them apart by property name.
        evalSceCatF7.addBeforeF7SelectListener(this);
        BasedataEdit indicatorF7 = this.getView().getControl("indicator");
        indicatorF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Boolean.TRUE.equals treats a null or missing flag as false, so only records explicitly
        // marked as preset are locked.
        if(Boolean.TRUE.equals(getModel().getDataEntity().get("issyspreset"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"name", "evalscencat", "description"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // This parameter is set for every F7 opened by this form, before the field-specific branch
        // below.
        evt.getFormShowParameter().setCustomParam("struct_project_is_to_all_areas","true");
        String fieldKey = evt.getProperty().getName();
        if(StringUtils.equals(fieldKey, "indicator")){
            // 增加当前用户有权限的组织过滤
            AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7", new Object[]{RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ",
                "soebs_cadrefilereportquery", "47150e89000000ac", "hrpi_empposorgrel.adminorg"});
            // When the permission service returns nothing, an "id is null" filter is added, which
            // matches no saved record, so the indicator lookup shows an empty list.
            if(result == null){
                evt.addCustomQFilter(QFilter.isNull("id"));
            }else if (!result.isHasAllOrgPerm()) {
                QFilter createorg=new QFilter("createorg", "in", result.getHasPermOrgs());
                evt.addCustomQFilter(createorg);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The bulk indicator picker opens only after the operation keyed "donothing" completes.
        if (HRStringUtils.equals(operateKey, "donothing")) {
            showOrgGroupF7();
        }
    }

    private void showOrgGroupF7() {
        QFilter createOrg=null;
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soeem_evalindicator",true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "evalindicator" is what closedCallBack matches to handle the returned
        // selection.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "evalindicator"));
        listShowParameter.setShowUsed(true);
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter(
                "status", "=", "C").and(new QFilter("enable", "=", "1")).and(createOrg));
        // 过滤下面子表已有的数据，不能重复
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("indicatorentity");
        // For example, entry rows holding indicators 101 and 102 plus one row with no indicator
        // give [101, 102], so those two are hidden and cannot be picked twice.
        List<Long> excludeParam = extractParamToList(entryEntity);
        QFilter qFilter=new QFilter("id","not in",excludeParam);
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 抽取出要过滤的参数ID
     * @param entryEntity 当前表单下的行数据
     * @return 过滤的ID集合
     */
    private List<Long> extractParamToList(DynamicObjectCollection entryEntity) {
        // Each entry row is mapped to its indicator's id, and rows whose indicator is not set are
        // dropped. The ids keep the entry order.
        return entryEntity.stream()
                .map(dynamicObject -> {
                    DynamicObject indicatorObj = dynamicObject.getDynamicObject("indicator");
                    if (Objects.nonNull(indicatorObj)) {
                        return indicatorObj.getLong("id");
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks from other child forms are ignored.
        if (actionId.equals("evalindicator")) {
            AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // Closing the list without a selection returns null or an empty collection, and then
            // the entry is left unchanged.
            if (returnData != null && !returnData.isEmpty()) {
                // Insertion starts after the last existing row, so new indicators are appended.
                // For example, with 3 rows and 2 selections, rows are inserted at indexes 3 and 4.
                int rowIndex = dataModel.getEntityEntity("indicatorentity").size();

                for (ListSelectedRow returnDatum : returnData) {
                    Object primaryKeyValue = returnDatum.getPrimaryKeyValue();
                    this.getModel().insertEntryRow("indicatorentity", rowIndex);
                    // The indicator basedata field is filled by primary key on the row that was
                    // just inserted.
                    this.getModel().setValue("indicator", primaryKeyValue, rowIndex);
                    ++rowIndex;
                }
            }
        }
    }

}
