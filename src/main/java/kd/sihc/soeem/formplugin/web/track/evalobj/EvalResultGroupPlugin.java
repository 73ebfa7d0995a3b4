/*
 * Builds the evaluation-result group page. It reads the show parameters, loads the evaluation task
 * and finds the sub-task entry whose key equals contentId. It then picks that sub-task's
 * indicators by overAll: "1" keeps those whose area equals groupId, "0" keeps those whose group
 * equals groupId, and "3" keeps every indicator whose areacode is not "2". For each chosen
 * indicator, loopIndicatorCollect adds a flex container under "indicatorflex" and shows the
 * "soeem_evalresultindicator" form in it. Any other overAll value sets no label and shows no
 * indicators.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;

/**
 * @description 评价结果分组 Form plugin.
 */
public class EvalResultGroupPlugin extends AbstractFormPlugin implements EvaluatorDetailConstant {

    /**
     * The services are static, so every form instance shares them, and the plugin keeps no
     * per-form fields.
     */
    private static final EvalTaskEntityService taskEntityService = new EvalTaskEntityService();
    private static final EvalDetailFormService evalDetailFormService = new EvalDetailFormService();
    private static final Log LOG = LogFactory.getLog(EvalResultGroupPlugin.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Every value is read as a plain Object and passed on unchanged to each child form. Only
        // overAll is compared with strings, so an overAll that is not a String matches no branch.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOG.info("EvalResultGroupPlugin beforeBindData customParams is {} ", customParams);
        //评价任务id
        Object taskId = customParams.get("taskId");
        //子任务id
        Object contentId = customParams.get("contentId");
        //分组id
        Object groupId = customParams.get("groupId");
        //总体分组
        Object overAll = customParams.get("overAll");

        Object pkValue = customParams.get("id");
        Object realAnonymous = customParams.get("realAnonymous");
        Object evalObjType = customParams.get("evalObjType");
        Object objInfoEntryId = customParams.get("objinfoentryid");
        //分组得分
        Object groupScore = customParams.get("groupscore");


        // The entry lookup uses equals, so contentId must have the same type as the entry's
        // primary key. If no entry matches, get() throws NoSuchElementException.
        DynamicObject evalTask = taskEntityService.loadSingle(taskId);
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue()
                .equals(contentId)).findAny().get();
        //评价子任务关联的分组
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        Label groupLabel = this.getView().getControl("groupname");
        // 评价子任务权重算法
        String carryType = content.getString("carrytype");
        // Overall view: indicators are selected by their area field rather than their group field,
        // and the label text is fixed.
        if ("1".equals(overAll)) {
            //总体评价
            groupLabel.setText(ResManager.loadKDString("总体评价", "TrackEvalGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            // 指标集合
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("area")))
                    .collect(Collectors.toList());
            //这里要对指标进行排序
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq")))
                    .collect(Collectors.toList());

            this.loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect, carryType);
        } else if ("0".equals(overAll)) {
            // 指标集合
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("group")))
                    .collect(Collectors.toList());

            // Stream sorting is stable, so indicators with equal indicgroupseq keep their entry
            // order.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq")))
                    .collect(Collectors.toList());

            // 设置评价分组名称
            DynamicObject group = groupEntry.stream().filter(dynamicObject -> dynamicObject.get("id").equals(groupId)).findAny().get();

            // The lambda formats a name and a score into the localized pattern, e.g. ("Team", 85)
            // gives "Team（分组得分：85）". How the helper picks those arguments is decided inside the
            // helper.
            Map<Long, String> areaCodeMap = AreaGroupScoreHelper.getAreaCodeMap(areaEntry);
            String groupName = AreaGroupScoreHelper.getGroupName(areaCodeMap, indicatorCollect, group, groupScore,
                    (defaultGroupNameParam, groupScoreParam) -> ResManager.loadKDString("%1$s（分组得分：%2$s）", "TrackEvalGroupPlugin_2",
                            "sihc-soeem-formplugin", new Object[]{defaultGroupNameParam, groupScoreParam}));
            groupLabel.setText(groupName);

            this.loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect, carryType);
        }else if ("3".equals(overAll)) {
            //分项-指标结果（排除区域编码为2的指标）
            groupLabel.setText(ResManager.loadKDString("分项指标结果信息", "TrackEvalGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            // 指标集合
            List<DynamicObject> indicatorCollect = content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> !"2".equals(dynamicObject.get("areacode")))
                    .collect(Collectors.toList());
            // For an empty list both sorts are skipped, and the loop below then builds no
            // containers. When the list is not empty, the area ordering runs after the
            // indicgroupseq sort, so indicgroupseq only decides the order inside each area.
            if(!CollectionUtils.isEmpty(indicatorCollect)) {
                //这里要对指标进行排序
                // 1. 指标分组排序
                indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq")))
                        .collect(Collectors.toList());

                // 2. 指标按分组区域排序
                indicatorCollect = sortByAreaIndicator(areaEntry, indicatorCollect);
            }

            this.loopIndicatorCollect(taskId, contentId, pkValue, realAnonymous, evalObjType, objInfoEntryId, indicatorCollect, carryType);
        }
    }

    /**
     * 指标按分组区域排序
     */
    private List<DynamicObject> sortByAreaIndicator(DynamicObjectCollection areaEntry, List<DynamicObject> indicatorCollect) {
        // 构建区域下的指标，方便按区域排序
        Map<String, List<DynamicObject>> areaToIndicatorsMap = Maps.newHashMapWithExpectedSize(16);
        // Indicators are bucketed by areacode in their current order, so the earlier indicgroupseq
        // order survives inside each bucket. A null areacode gets its own bucket because HashMap
        // accepts null keys.
        for (DynamicObject indicator : indicatorCollect) {
            String areacode = indicator.getString("areacode");
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.getOrDefault(areacode, new ArrayList<>());
            areaIndicators.add(indicator);
            areaToIndicatorsMap.put(areacode, areaIndicators);
        }

        // 按评价分组排序
        List<DynamicObject> sortedIndicators = new ArrayList<>();
        // The output follows the order of areaEntry. Indicators whose areacode matches no acode
        // are dropped, and an acode listed twice adds its bucket twice. Example: areacodes [B1,
        // A1, B2] with areaEntry [A, B] gives [A1, B1, B2].
        for (DynamicObject area : areaEntry) {
            String acode = area.getString("acode");
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.get(acode);
            if (areaIndicators != null) {
                sortedIndicators.addAll(areaIndicators);
            }
        }

        return sortedIndicators;
    }

    /**
     * 遍历指标集合
     */
    private void loopIndicatorCollect(Object taskId, Object contentId, Object pkValue, Object realAnonymous, Object evalObjType,
                                      Object objInfoEntryId, List<DynamicObject> indicatorCollect, String carryType) {
        // i is a 1-based position in display order. It is sent as indicgroupseq, so the child form
        // receives the displayed position and not the stored indicgroupseq.
        int i = 1;
        for (DynamicObject indicator : indicatorCollect) {
            FlexPanelAp flexPanelAp = new FlexPanelAp();

            // A fresh container is created for each indicator and keyed by the indicator id. The
            // same flexPanelAp is then passed to showResAnalyForm, so each child form is tied to
            // its own container.
            evalDetailFormService.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);


            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
            paramMap.put("taskId", taskId);
            paramMap.put("contentId", contentId);
            paramMap.put("indicatorId", indicator.get("id"));
            paramMap.put("id", pkValue);
            paramMap.put("realAnonymous", realAnonymous);
            paramMap.put("evalObjType", evalObjType);
            paramMap.put("objinfoentryid", objInfoEntryId);
            // The sequence is sent as a String; for example, the third indicator shown gets "3".
            paramMap.put("indicgroupseq", String.valueOf(i++));
            paramMap.put("carrytype", carryType);
            evalDetailFormService.showResAnalyForm("soeem_evalresultindicator", this.getView(), flexPanelAp, paramMap);
        }
    }
}
