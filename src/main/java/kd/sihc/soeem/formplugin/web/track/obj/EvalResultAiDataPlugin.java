/*
 * Before the form binds, builds the AI input text for one evaluation content and shows it in a
 * large text field. It reads the task id, content id and indicator evaluation type from the show
 * parameters. It maps the content id to a flag for score-based handling and sends that one-entry
 * map to the AI helper. The first returned item's input string is written to the field.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hrmp.bes.business.domain.evaltask.aiInfoHelper.EvalAIServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalAIDataInputDTO;

public class EvalResultAiDataPlugin extends HRCoreBaseBillList implements HRExportPlugin {

    private static final Log LOGGER = LogFactory.getLog(EvalResultAiDataPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 任务id
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("evalTaskId");
        // 评估内容id
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("evalContentId");

        String indicatorevaltype = (String) this.getView().getFormShowParameter().getCustomParam("indicatorevaltype");
        LOGGER.info("EvalResultAiDataPlugin-beforeBindData,taskId:{},contentId:{}", taskId, contentId);

        // One content per call: the map holds a single entry and is wrapped in a singleton list,
        // so only the first result is read.
        Map<Long, Boolean> params = new HashMap<>(1);
        params.put(contentId, isScore(indicatorevaltype));
        // 传入参数，获取AI上传数据
        List<EvalAIDataInputDTO> evalAIDataInputDTOS = new EvalAIServiceHelper().evalResultDataForAI(taskId, Collections.singletonList(params));
        // Reading index 0 requires the helper to return at least one item, or this line throws.
        LOGGER.info("EvalResultAiDataPlugin-beforeBindData,getInputInfoStr:{}", evalAIDataInputDTOS.get(0).getInputInfoStr());
        // 数据填充到界面
        getModel().setValue("largetextfield", evalAIDataInputDTOS.get(0).getInputInfoStr());

    }

    // 指标评估类型为"10"时不按分数处理
    private boolean isScore(String indicatorevaltype) {

        // For example, a type of "10" gives false, so the content is not treated as scored, and
        // "20" gives true.
        return !HRStringUtils.equals(indicatorevaltype, "10");
    }
}
