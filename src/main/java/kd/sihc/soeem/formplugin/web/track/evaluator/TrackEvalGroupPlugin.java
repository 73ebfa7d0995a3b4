/*
 * Renders the indicator list of one evaluation group inside a trajectory evaluation subtask form.
 * Before data binding, it reads the custom parameters, loads the subtask, and finds the content
 * entry by contentId. The overAll flag then selects the indicators, the heading text and the
 * ordering. Each selected indicator gets its own dynamically built flex container holding an
 * embedded soeem_trackevalindicator form. Each embedded form receives the shared identifiers plus
 * a 1-based display position.
 */
package kd.sihc.soeem.formplugin.web.track.evaluator;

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
import kd.bos.util.CollectionUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.business.formservice.EvalDetailFormService;
import kd.sihc.soeem.common.constants.track.EvaluatorDetailConstant;
import kd.sihc.soeem.formplugin.web.track.evalobj.AreaGroupScoreHelper;

/**
 * Holds no instance state; all work happens in beforeBindData each time the form binds.
 */
public class TrackEvalGroupPlugin extends AbstractFormPlugin implements EvaluatorDetailConstant {

    /**
     * Static, so one instance serves every plugin instance and every form.
     */
    private static final EvalTaskEntityService EVAL_TASK_ENTITY_SERVICE = new EvalTaskEntityService();

    private static final EvalDetailFormService EVAL_DETAIL_FORM_SERVICE = new EvalDetailFormService();

    private static final Log LOG = LogFactory.getLog(TrackEvalGroupPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The values are raw Objects, and later lookups compare them with equals, so their runtime
        // types must match the stored field and key types for any entry to be found.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOG.info("TrackEvalGroupPlugin beforeBindData customParams is {} ", customParams);
        Object taskId = customParams.get("taskId");
        Object contentId = customParams.get("contentId");
        Object groupId = customParams.get("groupId");
        Object overAll = customParams.get("overAll");
        Object id = customParams.get("id");
        Object realOrAnon = customParams.get("realOrAnon");
        Object groupScore = customParams.get("groupscore");
        Object carryType = customParams.get("carrytype");

        //获取轨迹化子任务数据
        DynamicObject evalTask = EVAL_TASK_ENTITY_SERVICE.loadSingle(taskId);
        //获取轨迹化子任务数据-评价内容页签分录
        DynamicObjectCollection contentEntryEntity = evalTask.getDynamicObjectCollection("contententryentity");
        // If no content entry's primary key equals contentId, findAny().get() throws
        // NoSuchElementException and nothing is rendered.
        DynamicObject content = contentEntryEntity.stream().filter(dynamicObject -> dynamicObject.getPkValue().equals(contentId)).findAny().get();
        //获取轨迹化子任务数据-分组维度子分录
        DynamicObjectCollection groupEntry = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection areaEntry = content.getDynamicObjectCollection("areasubentry");
        // Only "1", "0" and "3" are handled; null or any other value leaves the heading untouched
        // and adds no indicator panels.
        if ("1".equals(overAll)) {
            Label groupLabel = this.getView().getControl("groupname");
            groupLabel.setText(ResManager.loadKDString("总体评价", "TrackEvalGroupPlugin_1", "sihc-soeem-formplugin", new Object[0]));
            // In this mode groupId is matched against each indicator's area field rather than its
            // group field.
            List<DynamicObject> indicatorCollect = (List<DynamicObject>) content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("area"))).collect(Collectors.toList());
            //对指标根据指标分组排序序号进行排序
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            // An empty result skips the loop, leaving only the heading.
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                int index = 1;
                for (DynamicObject indicator : indicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    // The indicator id keys the new container, so each indicator gets its own
                    // panel under indicatorflex.
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    // This is the position after sorting, not the stored indicgroupseq value;
                    // stored sequences 3, 7 and 9 are passed as "1", "2" and "3".
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    paramMap.put("carrytype", carryType);
                    // The embedded form is placed in the container built just above, so
                    // buildContainer must run first.
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }
        } else if ("0".equals(overAll)) {
            //指标
            List<DynamicObject> indicatorCollect = (List<DynamicObject>) content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> groupId.equals(dynamicObject.get("group"))).collect(Collectors.toList());
            // Stream sorting of a list is stable, so indicators with equal indicgroupseq keep
            // their entry order.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            // The heading comes from the groupsubentry row whose id equals groupId; a missing row
            // throws NoSuchElementException before any panel is built.
            DynamicObject group = groupEntry.stream().filter(dynamicObject -> dynamicObject.get("id").equals(groupId)).findAny().get();
            Label groupLabel = this.getView().getControl("groupname");
            // The area code map, the filtered indicators, the group and the passed group score go
            // to AreaGroupScoreHelper. The lambda supplies the localized pattern that combines a
            // name with a score string.
            Map<Long, String> areaCodeMap = AreaGroupScoreHelper.getAreaCodeMap(areaEntry);
            String groupName = AreaGroupScoreHelper.getGroupName(areaCodeMap, indicatorCollect, group, groupScore, (defaultGroupName, groupScoreStr) ->
                    ResManager.loadKDString("%1$s（分组评分：%2$s）", "TrackEvalGroupPlugin_2", "sihc-soeem-formplugin", defaultGroupName, groupScoreStr));
            groupLabel.setText(groupName);
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                int index = 1;
                for (DynamicObject indicator : indicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    paramMap.put("carrytype", carryType);
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }
        } else if ("3".equals(overAll)) {
            Label groupLabel = this.getView().getControl("groupname");
            // In this mode the heading is fixed, and groupId is not used for filtering.
            groupLabel.setText(ResManager.loadKDString("分项指标结果信息", "TrackEvalGroupPlugin_0", "sihc-soeem-formplugin", new Object[0]));
            // Every indicator whose areacode is "2" is excluded; a null areacode is kept.
            List<DynamicObject> indicatorCollect = (List<DynamicObject>) content.getDynamicObjectCollection("indicatorsubentry")
                    .stream().filter(dynamicObject -> !("2".equals(dynamicObject.get("areacode")))).collect(Collectors.toList());
            // This presort still matters: sortByAreaIndicator appends into each area bucket in
            // list order, so indicgroupseq order decides the order inside each area.
            indicatorCollect = indicatorCollect.stream().sorted(Comparator.comparingInt(obj -> obj.getInt("indicgroupseq"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(indicatorCollect)) {
                //对指标重新按照分项单元中设置的顺序进行排序
                List<DynamicObject> newIndicatorCollect = sortByAreaIndicator(areaEntry, indicatorCollect);
                // Numbering follows the area-regrouped list, not the presorted one.
                int index = 1;
                for (DynamicObject indicator : newIndicatorCollect) {
                    FlexPanelAp flexPanelAp = new FlexPanelAp();
                    EVAL_DETAIL_FORM_SERVICE.buildContainer("indicatorflex", this.getView(), indicator.getString("id"), flexPanelAp);
                    HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
                    paramMap.put("taskId", taskId);
                    paramMap.put("contentId", contentId);
                    paramMap.put("indicatorId", indicator.get("id"));
                    paramMap.put("id", id);
                    paramMap.put("realOrAnon", realOrAnon);
                    paramMap.put("indicgroupseq", String.valueOf(index++));
                    paramMap.put("carrytype", carryType);
                    EVAL_DETAIL_FORM_SERVICE.showResAnalyForm("soeem_trackevalindicator", this.getView(), flexPanelAp, paramMap);
                }
            }
        }
    }

    /**
     * 根据分项单元中设置的顺序进行排序
     *
     * @param areaEntry 分项单元
     * @param indicatorCollect 分项指标
     * @return 排序后的分项指标
     */
    private List<DynamicObject> sortByAreaIndicator(DynamicObjectCollection areaEntry, List<DynamicObject> indicatorCollect) {
        //分项单元code与指标集合的map映射关系
        Map<String, List<DynamicObject>> areaToIndicatorsMap = Maps.newHashMapWithExpectedSize(16);
        // Buckets indicators by areacode in a single pass, preserving their incoming order inside
        // each bucket.
        for (DynamicObject indicator : indicatorCollect) {
            //分项单元code
            String areacode = indicator.getString("areacode");
            //获取分项单元code对应的指标集合
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.getOrDefault(areacode, new ArrayList<>());
            //添加指标
            areaIndicators.add(indicator);
            // The put is required, because getOrDefault returns a fresh unstored list on a code's
            // first occurrence; without it the first indicator of each area would be lost.
            areaToIndicatorsMap.put(areacode, areaIndicators);
        }
        List<DynamicObject> sortedIndicators = new ArrayList<>();
        // The output order is the row order of areaEntry. For areas A then B and input [b1, a1,
        // b2], the result is [a1, b1, b2].
        for (DynamicObject area : areaEntry) {
            String acode = area.getString("acode");
            List<DynamicObject> areaIndicators = areaToIndicatorsMap.get(acode);
            // Areas with no indicators are skipped. Indicators whose areacode matches no acode in
            // areaEntry never reach the result, so they get no panel.
            if (areaIndicators != null) {
                // 添加到排序化后的集合中
                sortedIndicators.addAll(areaIndicators);
            }
        }
        // If areaEntry repeats an acode, that area's indicators are appended once per repetition.
        return sortedIndicators;
    }
}
