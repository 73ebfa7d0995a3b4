/*
 * Prepares the evaluator import pages for person and org imports. Both paths start from a content
 * entry id passed as a custom show parameter and find the matching row in the parent view's
 * content entry. After data binding, only the person or only the org import/export buttons are
 * shown, depending on that row's evaluated object type. Before either import operation runs, the
 * id is cached and, when the row requires an evaluation body, every row of the matching entry must
 * have one or the operation is cancelled. After that check passes, the row's settings are copied
 * into the page cache as strings.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 评价人实际-导入插件
 *
 * <p>在执行导入前从内容分录上下文中提取评价配置参数，缓存到 pageCache。
 * 同时控制导入/导出按钮（个人 / 组织）的显隐。</p>
 *
 * <p>评价主体校验在 beforeDoOperation 中拦截，
 * 若未填则弹提示并取消操作。</p>
 */
public class EvaluatorRealImportPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(EvaluatorRealImportPlugin.class);

    private static final String OP_IMPORT_PERSON = "import_multientry_person";
    private static final String OP_IMPORT_ORG = "import_multientry_org";
    /**
     * An evaledobjtype equal to this code selects the person entry and buttons; any other value,
     * null included, selects the org side.
     */
    private static final String EVALEDOBJTYPE_PER = "10";
    private static final String NEED_YES = "10";

    private static final String ENTRY_CONTENT = "contententryentity";

    /**
     * The same key names both the custom show parameter and the page-cache entry that holds the
     * id.
     */
    private static final String CACHE_KEY_CONTENT_ID = "contententryentityid";

    private static final String PROJECT_NAME = "sihc-soeem-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is recomputed after every data bind, from the parent's content row.
        updateImportExportButtonVisibility();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 拦截个人和组织导入按钮
        if (!OP_IMPORT_PERSON.equals(operateKey) && !OP_IMPORT_ORG.equals(operateKey)) {
            // All other operations pass through untouched.
            return;
        }

        // 1. 缓存内容分录ID
        Object contentEntryEntityId = getView().getFormShowParameter().getCustomParam(CACHE_KEY_CONTENT_ID);
        // The id is cached before the lookup and validation, so it stays in the page cache even
        // when the operation is cancelled afterwards.
        getView().getPageCache().put(CACHE_KEY_CONTENT_ID, contentEntryEntityId.toString());

        // 2. 从父页面获取内容分录
        DynamicObject contentEntry = getContentEntryById(contentEntryEntityId);
        // When no content row matches, the import goes ahead with no body check and no cached
        // settings.
        if (contentEntry == null) {
            LOG.warn("EvaluatorRealImportPlugin#beforeDoOperation: contentEntry not found, id={}", contentEntryEntityId);
            return;
        }

        // 3. 评价主体校验：为空时弹提示并拦截（取消操作）
        if (!validateEvalBodyFilled(contentEntry, args)) {
            // validateEvalBodyFilled has already cancelled the operation and shown the tip; the
            // settings are then not cached.
            return;
        }

        // 4. 校验通过后缓存导入参数
        cacheImportParams(contentEntry);
    }

    /**
     * 根据评价对象类型控制个人 / 组织导入导出按钮显隐。
     */
    private void updateImportExportButtonVisibility() {
        // 从父页面中取
        Object contentEntryEntityId = getView().getFormShowParameter().getCustomParam(CACHE_KEY_CONTENT_ID);

        // When the row is not found, the buttons keep the visibility they already had.
        DynamicObject contentEntry = getContentEntryById(contentEntryEntityId);
        if (contentEntry == null) {
            return;
        }
        boolean isPerson = EVALEDOBJTYPE_PER.equals(contentEntry.getString("evaledobjtype"));
        getView().setVisible(isPerson, "import_person", "export_person");
        getView().setVisible(!isPerson, "import_org", "export_org");
    }

    /**
     * 校验评价主体字段是否已填写（仅当 evalmainbody=10 时校验）。
     *
     * <p>若未填评价主体则弹出提示并取消操作，返回 false。</p>
     *
     * @param contentEntry 内容分录
     * @param args         beforeDoOperation 的事件参数，用于 setCancel
     * @return true-校验通过，false-校验失败（已取消操作）
     */
    private boolean validateEvalBodyFilled(DynamicObject contentEntry, BeforeDoOperationEventArgs args) {
        String evalmainbody = contentEntry.getString("evalmainbody");
        // The check applies only when evalmainbody equals NEED_YES; any other value, null
        // included, passes.
        if (!NEED_YES.equals(evalmainbody)) {
            return true;
        }

        boolean isPerson = EVALEDOBJTYPE_PER.equals(contentEntry.getString("evaledobjtype"));
        String entryKey = isPerson ? "entryentity" : "entryentityorg";
        String evalBodyField = isPerson ? "evalbody" : "evalbodyorg";

        DynamicObjectCollection entryRows = getView().getModel().getEntryEntity(entryKey);
        // An empty entry passes, because there is no row to check.
        if (entryRows == null || entryRows.isEmpty()) {
            return true;
        }

        for (DynamicObject row : entryRows) {
            DynamicObject evalBody = row.getDynamicObject(evalBodyField);
            // The first row without a referenced body, or with an id of 0 or less, shows a single
            // tip and cancels the operation. For example, with rows [A, empty, B] the check stops
            // at the second row.
            if (evalBody == null || evalBody.getLong("id") <= 0) {
                String msg = ResManager.loadKDString(
                        "请设置评价主体", "EvaluatorRealImportPlugin_0", PROJECT_NAME);
                getView().showTipNotification(msg);
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 将评价配置参数缓存到 pageCache。
     */
    private void cacheImportParams(DynamicObject contentEntry) {
        String evaledobjtype = contentEntry.getString("evaledobjtype");
        String evalmainbody = contentEntry.getString("evalmainbody");
        String setouterevaluator = contentEntry.getString("setouterevaluator");
        String contentName = contentEntry.getString("contentname");

        LOG.info("EvaluatorRealImportPlugin#cacheImportParams: evaledobjtype={}, evalmainbody={}, setouterevaluator={}, contentName={}",
                evaledobjtype, evalmainbody, setouterevaluator, contentName);

        // Null values are stored as empty strings, so the cache always holds a string for each of
        // the four keys.
        getPageCache().put("evaledobjtype", evaledobjtype != null ? evaledobjtype : "");
        getPageCache().put("evalmainbody", evalmainbody != null ? evalmainbody : "");
        getPageCache().put("setouterevaluator", setouterevaluator != null ? setouterevaluator : "");
        getPageCache().put("contentname", contentName != null ? contentName : "");
    }

    private DynamicObject getContentEntryById(Object contentEntryEntityId) {
        if (contentEntryEntityId == null) {
            return null;
        }
        String contentId = contentEntryEntityId.toString();
        // The content rows are read from the parent view's model, so this page must be opened from
        // a parent form that has that entry.
        DynamicObjectCollection contentEntryEntity =
                getView().getParentView().getModel().getEntryEntity(ENTRY_CONTENT);
        if (contentEntryEntity == null) {
            return null;
        }
        for (DynamicObject entry : contentEntryEntity) {
            // Rows are matched by comparing the string form of their id with the string form of
            // the parameter.
            if (HRStringUtils.equals(contentId, entry.getString("id"))) {
                return entry;
            }
        }
        return null;
    }
}
