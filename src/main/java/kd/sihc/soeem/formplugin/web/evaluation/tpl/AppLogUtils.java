package kd.sihc.soeem.formplugin.web.evaluation.tpl;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 应用操作日志：经测评服务的日志工具记录
 */
public final class AppLogUtils {

    private AppLogUtils() {
    }

    /**
     * 记录一条操作日志
     *
     * @param formId 表单
     * @param opName 操作名称
     * @param msg    日志内容
     * @param appId  应用，为空时取 soeem
     */
    public static void record(String formId, String opName, String msg, String appId) {
        String app = appId == null || appId.isEmpty() ? "soeem" : appId;
        kd.hrmp.bes.business.util.AppLogUtils.recordNew(app, formId, null, opName, null, null,
                new MultiLangEnumBridge(msg, null, "sihc-soeem-formplugin"));
    }
}
