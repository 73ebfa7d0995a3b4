/*
 * Lets a user edit the list of evaluation bodies and their real weights for a task, then sends
 * that list back to the calling form. beforeBindData loads the rows passed in by the caller and
 * caches their body ids in the page cache. The add operation opens a multi-select list of bodies,
 * and closedCallBack rebuilds the entry from the selection. A successful save checks the weights
 * and asks for confirmation when they do not total 100. It then marks rows whose body was not in
 * the cached list with isnew and returns the entry to the parent before closing; this marking runs
 * on the direct save path and again in confirmCallBack.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.bes.business.domain.common.entityservice.EvalCatQFilterService;

public class SetRealEvaluatorBodyPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the rows as a JSON string under this custom parameter; when it is
        // absent the form opens with its default entry and no cached ids.
        String body = (String) this.getView().getFormShowParameter().getCustomParam("setevaluatorbody");
        if(body != null){
            List<Map<String, Object>> list = (List)SerializationUtils.fromJsonString(body,List.class);
            setEvaluatorData(list);
        }
    }

    /**
     * 模型中填充数据
     */
    private void setEvaluatorData(List<Map<String, Object>> list) {
        // An empty list keeps whatever default rows the model has and leaves originalEvalBody
        // uncached, so at save every row is marked new.
        if (list == null || list.size() == 0) {
            return;
        }
        IDataModel model = this.getView().getModel();
        // Existing rows are cleared first so the entry holds exactly list.size() rows, with row i
        // mirroring list element i.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> dy = list.get(i);
            // Each element's evalbody is itself a map; only its id is written, and the model
            // resolves the referenced body from it.
            model.setValue("evalbody", ((HashMap) dy.get("evalbody")).get("id"), i);
            model.setValue("evalbodyweightreal", dy.get("evalbodyweightreal"), i);
            model.setValue("evalbodydesreal", dy.get("evalbodydesreal"), i);
        }
        // 将评价主体ID缓存
        List<Long> evalBodyIdList = this.getModel().getEntryEntity("entryentity").stream().map(entryRow -> entryRow.getLong("evalbody.id")).collect(Collectors.toList());
        // The ids are read back from the model after the values are set, and this cached list is
        // what save and confirmCallBack compare against to decide which rows get isnew.
        this.getPageCache().put("originalEvalBody", SerializationUtils.toJsonString(evalBodyIdList));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 选择一条评价主体
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "add")) {
            // The add operation only opens the picker; rows are created later in closedCallBack
            // under the matching action id.
            openEvalBodyF7();
        }

        // 保存
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if (HRStringUtils.equals("save", operateKey)) {
                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
                for (DynamicObject entry : entryEntity) {
                    // Any row with an empty weight stops the save with a tip before the sum is
                    // taken, so the reduce below never meets a null.
                    if (Objects.isNull(entry.get("evalbodyweightreal"))) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请按要求填写“评价主体权重（%）”。", "SetAnonEvaluatorBodyPlugin_4", "sihc-soeem-formplugin",
                                        new Object[0]));
                        return;
                    }
                }

                if (entryEntity != null && entryEntity.size() > 0) {
                    // Weights are summed from zero, and compareTo ignores scale, so 100.00 counts
                    // as 100; rows of 30, 30 and 30 give 90 and trigger the confirmation.
                    BigDecimal sum = entryEntity.stream()
                            .map(entry -> entry.getBigDecimal("evalbodyweightreal"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal targetValue = BigDecimal.valueOf(100);

                    if (sum.compareTo(targetValue)!=0 ) {
                        String tip = ResManager.loadKDString("当前权重之和为“%s%%”，不等于100%%，将按此权重计算测评结果，确定继续？", "SetAnonEvaluatorBodyPlugin_7",
                                "sihc-soeem-formplugin", sum.toString());
                        // The form stays open here, and returning the data is left to
                        // confirmCallBack under the weight_confirm id.
                        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                new ConfirmCallBackListener("weight_confirm", this));
                        return;
                    }

                    // Rows whose body id was not in the list cached at load time get isnew set to
                    // "1"; for example, cached [1, 2] with current bodies 2 and 3 marks only the
                    // row for 3. With no cache, every row is marked.
                    String originalEvalBody = this.getPageCache().get("originalEvalBody");
                    if (HRStringUtils.isEmpty(originalEvalBody)) {
                        for (DynamicObject entryRow : entryEntity) {
                            entryRow.set("isnew", "1");
                        }
                    } else {
                        List<Long> oriBodyIdList = SerializationUtils.fromJsonStringToList(originalEvalBody, Long.class);
                        for (DynamicObject entryRow : entryEntity) {
                            if (!oriBodyIdList.contains(entryRow.getLong("evalbody.id"))) {
                                entryRow.set("isnew", "1");
                            }
                        }
                    }
                    // The whole entry collection goes back to the parent, then the form closes.
                    this.getView().returnDataToParent(entryEntity);
                    this.getView().close();
                } else {
                    // Reached when the entry has no rows at all.
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请添加评价主体。", "SetAnonEvaluatorBodyPlugin_6", "sihc-soeem-formplugin",
                                    new Object[0]));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if ("weight_confirm".equals(callBackId)) {
            // Only Yes continues; any other result leaves the form open with the entry unchanged.
            if (MessageBoxResult.Yes == result) {

                // This repeats the save path's isnew marking, because a weight total other than
                // 100 returned before that code ran.
                String originalEvalBody = this.getPageCache().get("originalEvalBody");
                DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
                if (HRStringUtils.isEmpty(originalEvalBody)) {
                    for (DynamicObject entryRow : entryEntity) {
                        entryRow.set("isnew", "1");
                    }
                } else {
                    List<Long> oriBodyIdList = SerializationUtils.fromJsonStringToList(originalEvalBody, Long.class);
                    for (DynamicObject entryRow : entryEntity) {
                        if (!oriBodyIdList.contains(entryRow.getLong("evalbody.id"))) {
                            entryRow.set("isnew", "1");
                        }
                    }
                }

                this.getView().returnDataToParent(this.getView().getModel().getEntryEntity("entryentity"));
                this.getView().close();
            }
        }
    }

    /**
     * 打开评估主体基础资料列表界面
     */
    private void openEvalBodyF7() {
        // The true argument makes the list multi-select; ids of rows already in the entry are
        // preselected, so the returned selection is the complete new set and not just additions.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soeem_evalbody", true);
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);

        DynamicObjectCollection bodys = this.getModel().getEntryEntity("entryentity");
        Object[] selectedRows = bodys.stream().map(body -> body.get("evalbody.id")).toArray();

        showListForm.setSelectedRows(selectedRows);

        //设置返回数据的回调监听
        showListForm.setCloseCallBack(new CloseCallBack(this, "add"));

        // Only bodies that are enabled, have status "C" and pass the evaluation category filter
        // from EvalCatQFilterService are listed.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter evalCatQF = EvalCatQFilterService.getSIHCEvalCatQFilter();

        showListForm.getListFilterParameter().getQFilters().add(enableQFilter.and(statusQFilter).and(evalCatQF));
        this.getView().showForm(showListForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "add")) {
            // 现有的所有行
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            // Current rows are indexed by body id before the entry is cleared, so the weights of
            // bodies kept in the selection can be copied over; toMap needs each row to have a
            // distinct body id.
            Map<Long, DynamicObject> entryMap = entrys.stream().collect(Collectors.toMap(obj -> obj.getLong("evalbody.id"), Function.identity()));

            // 返回的表单
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null return leaves the entry as it was, because this check comes before the rows
            // are deleted.
            if (Objects.isNull(selectedRows)) {
                return;
            }

            IDataModel model = this.getView().getModel();
            // The entry is rebuilt in selection order; bodies deselected in the list are dropped
            // along with their weights.
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", selectedRows.size());

            // 已配置的行和新加行都添加，未改变并保留下来的不打新标记isnew
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // Kept bodies keep their weight, while newly picked ones get a null weight, which
                // the save check then requires the user to fill in.
                if (entryMap.containsKey(primaryKeyValue)) {
                    DynamicObject setEvalbody = entryMap.get(primaryKeyValue);
                    model.setValue("evalbody", setEvalbody.get("evalbody"), i);
                    model.setValue("evalbodyweightreal", setEvalbody.get("evalbodyweightreal"), i);
                } else {
                    model.setValue("evalbody", primaryKeyValue, i);
                    model.setValue("evalbodyweightreal", null, i);
                }
                // The description is reloaded from bes_evalbody for every row, one query per
                // selected row.
                HRBaseServiceHelper evalBodyService = new HRBaseServiceHelper("bes_evalbody");
                DynamicObject dynamicObject = evalBodyService.queryOne(primaryKeyValue);
                model.setValue("evalbodydesreal", dynamicObject.getString("description"), i);
            }
        }
    }
}
