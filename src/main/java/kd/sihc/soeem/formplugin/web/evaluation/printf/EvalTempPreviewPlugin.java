/*
 * Preview form for evaluation templates, with a three-item listbox that switches between a PC
 * layout, a mobile layout and an offline table. The PC and mobile items embed a child form in the
 * container flexpanelap4, passing a pkid read from the per-session app cache
 * "soeem_evaltemppreview". The offline item runs a print job to PDF and points the iframe at its
 * download URL. Inputs come from custom parameters first (contentid, printtpl, pkid), falling back
 * to cache entries keyed by the global session id plus a suffix. Before printing, the offline item
 * copies the content id into the "bos_manageprinttpl" cache under the same key that
 * TaskCadreSelectPrintfPlugin reads in afterLoadData.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * @Description 绩效考核打印模版预览
 *
 */
public class EvalTempPreviewPlugin extends AbstractFormPlugin implements ListboxClickListener {
    @Override
    public void registerListener(EventObject eventObject) {
        // Without this registration, user clicks on the listbox would never reach listboxClick.
        Listbox box = (Listbox) this.getView().getControl("listboxap");
        box.addListboxClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 未传入contentId且缓存中缺少pkid或contentId时不展示
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        // The custom parameter is cast straight to Long, so a caller must pass it as a Long.
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentid");
        // With no contentid parameter, both the cached pkid and the cached contentId must exist.
        // Otherwise the method returns before any item is added, leaving the listbox empty and no
        // preview shown.
        if (Objects.isNull(contentId)) {
            if (Objects.isNull(iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class)) || Objects.isNull(iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class))) {
                return;
            }
        }
        // The item keys key_one, key_two and key_three must match the branches in listboxClick.
        ListboxItem listBoxItemOne = new ListboxItem("key_one", ResManager.loadKDString("PC端", "EvalTempPreviewPlugin_0", "sihc-soeem-formplugin"));
        ListboxItem listBoxItemTwo = new ListboxItem("key_two", ResManager.loadKDString("移动端", "EvalTempPreviewPlugin_1", "sihc-soeem-formplugin"));
        ListboxItem listBoxItemThree = new ListboxItem("key_three", ResManager.loadKDString("线下表", "EvalTempPreviewPlugin_2", "sihc-soeem-formplugin"));
        List<ListboxItem> itemList = new ArrayList<>(10);
        itemList.add(listBoxItemOne);
        itemList.add(listBoxItemTwo);
        itemList.add(listBoxItemThree);
        Listbox box = (Listbox) this.getView().getControl("listboxap");
        box.addItems(itemList);
        // The first item (PC) is marked active so the listbox state matches the preview loaded
        // below.
        box.activeItem("key_one");
        box.listboxClick("key_one");
        Listbox listbox = (Listbox) this.getControl("listboxap");
        listbox.listboxClick("key_one");
        listbox.activeItem("key_one");
        ListboxEvent listboxEvent = new ListboxEvent("1", "key_one");
        // Calling listboxClick directly renders the PC preview as soon as the form opens, before
        // any user click.
        this.listboxClick(listboxEvent);
    }

    @Override
    public void listboxClick(ListboxEvent iListboxEvent) {
        String key = iListboxEvent.getItemId();
        // The branches are independent checks on the item id. An unknown id matches none of them
        // and changes nothing.
        if (key.equals("key_one")) {
            offlineTableOnePreview();
        }
        if (key.equals("key_two")) {
            offlineTableTwoPreview();
        }
        if (key.equals("key_three")) {
            offlineTablePreview();
        }

    }

    private void offlineTableTwoPreview() {
        // The PDF iframe and the empty-state panel are hidden so that only the embedded form in
        // flexpanelap4 is visible.
        this.getView().setVisible(false, "iframeap");
        this.getView().setVisible(false, "flexpanelap");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        // Unlike the offline preview, pkid here comes only from the cache, never from the custom
        // parameters.
        Long pkId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evalpcview_groupm");
        showParameter.setCustomParam("pkid", pkId);
        // The mobile view passes type "mob" and the mobile form id. The PC branch passes "pc" and
        // the form id without the "m" suffix.
        showParameter.setCustomParam("type", "mob");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().setVisible(true, "flexpanelap4");
        showParameter.getOpenStyle().setTargetKey("flexpanelap4");
        this.getView().showForm(showParameter);
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        // Every custom event triggers a refresh, whatever its key or arguments.
        this.getView().invokeOperation("refresh");
    }

    private void offlineTableOnePreview() {
        this.getView().setVisible(false, "iframeap");
        this.getView().setVisible(false, "flexpanelap");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        Long pkId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "pkid", Long.class);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soeem_evalpcview_group");
        showParameter.setCustomParam("pkid", pkId);
        showParameter.setCustomParam("type", "pc");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().setVisible(true, "flexpanelap4");
        showParameter.getOpenStyle().setTargetKey("flexpanelap4");
        this.getView().showForm(showParameter);
    }

    private void offlineTablePreview() {
        // Each input prefers the form's custom parameter and falls back to the session cache. Note
        // that the pkid fallback reads the cache key "taskid", not "pkid".
        Long contentId = (Long) this.getView().getFormShowParameter().getCustomParam("contentid");
        IAppCache iAppCache = AppCache.get("soeem_evaltemppreview");
        Long printTpl = (Long) this.getView().getFormShowParameter().getCustomParam("printtpl");
        if (Objects.isNull(printTpl)) {
            printTpl = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "printtpl", Long.class);
        }
        Long pkId = (Long) this.getView().getFormShowParameter().getCustomParam("pkid");
        if (Objects.isNull(pkId)) {
            pkId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "taskid", Long.class);
        }
        IAppCache tplCache = AppCache.get("bos_manageprinttpl");
        // The content id is copied into the bos_manageprinttpl cache before execPrint runs, so
        // that the print plugin reading that key during data load sees this content.
        if (Objects.nonNull(contentId)) {
            tplCache.put(RequestContext.get().getGlobalSessionId() + "contentId", contentId);
        } else {
            tplCache.put(RequestContext.get().getGlobalSessionId() + "contentId", (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class));
        }
        // The print template record with id printTpl supplies the printtplid used as the print
        // task's template. The result is null when no such record exists.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_manageprinttpl", "printtplid", new QFilter[]{new QFilter("id", "=", printTpl)});
        this.getView().setVisible(false, "flexpanelap4");
        if (Objects.nonNull(queryOne)) {
            String printfId = queryOne.get("printtplid").toString();
            IFrame iFrame = (IFrame) this.getControl("iframeap");
            PrintTask printTask = new PrintTask();
            printTask.setTplId(printfId);
            // Only one primary key is printed, so the PDF covers a single record.
            printTask.setPkIds(Collections.singletonList(pkId));
            PrintWork printWork = new PrintWork();
            printWork.setTaskList(ImmutableList.of(printTask));
            printWork.setPrintLang(RequestContext.get().getLang().toString());
            // PDF output is requested so that the iframe can display the file directly from the
            // download URL.
            printWork.setExpType("pdf");
            printWork.setPageId(this.getView().getPageId());
            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            // The first attachment of the print result is used. Its task id and attach id fill the
            // two %s placeholders in order.
            url = String.format(url, prtAttach.getTaskId(), ((PrtAttach.AttachDetail) prtAttach.getAttachDetail().get(0)).getAttachId());
            iFrame.setSrc(url);
            this.getView().setVisible(false, "flexpanelap");
            this.getView().setVisible(true, "iframeap");
        } else {
            // With no matching template record, the iframe stays hidden and flexpanelap is shown
            // instead.
            this.getView().setVisible(false, "iframeap");
            this.getView().setVisible(true, "flexpanelap");
        }
    }


}
