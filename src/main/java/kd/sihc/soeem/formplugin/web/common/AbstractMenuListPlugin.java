/*
 * Drives a menu of clickable controls whose keys map to page names, where subclasses supply the
 * mapping, the key shown on first load, and showList, which displays a page. Every mapped key gets
 * a click listener. Before data binding, and on each click that hits a mapped key, summary data is
 * reloaded through doTotalData, every mapped control is restyled as inactive and the chosen one as
 * active, and then showList is called. The mapping is re-read on every call, so its keys should
 * stay the same between calls.
 */
package kd.sihc.soeem.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 平台组件-功能菜单列表组件级插件
 *
 */
public abstract class AbstractMenuListPlugin extends AbstractFormPlugin {

    /**
     * 设置按钮标签与显示页面的映射关系
     *
     * @return 映射关系
     */
    public abstract Map<String, String> getPageMapping();

    /**
     * 应用初始化默认打开页面标记
     *
     * @return 默认打开页面标记
     */
    public abstract String defaultActiveKey();

    /**
     * 选中样式
     *
     * @return 选中样式
     */
    public String getActiveStyle() {
        // The returned string is stored under the cstyles key and sent as control metadata;
        // subclasses may override it to change how the selected entry looks.
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    }

    /**
     * 未选中样式
     *
     * @return 未选中样式
     */
    public String getNoActiveStyle() {
        return "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    }

    /**
     * 初始化汇总数据
     */
    public void doTotalData() {
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only mapping keys get click listeners, so other controls never reach click().
        addClickListeners(getPageMapping().keySet().toArray(new String[0]));
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        doTotalData();
        // Unlike click(), no empty-page check happens here, so a default key missing from the
        // mapping passes a null page name to showList.
        String pageKey = getPageMapping().get(defaultActiveKey());
        clickActiveOrder(defaultActiveKey(), pageKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String actionKey = source.getKey();
        String actionPage = getPageMapping().get(actionKey);
        // Clicks on keys whose page is null or empty are ignored, so no restyle, refresh or page
        // switch happens.
        if (StringUtils.isEmpty(actionPage)) {
            // 没有定义，直接return
            return;
        }
        // The click order is reload summary, refresh parent, then restyle and switch; the first
        // load in beforeBindData skips the parent refresh.
        doTotalData();
        refreshParentView();
        clickActiveOrder(actionKey, actionPage);
    }

    /**
     * 设置选中标签样式并显示对应页面
     */
    private void clickActiveOrder(String actionKey, String pageName) {
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", getActiveStyle());
        style.put("cstyles", getNoActiveStyle());
        // Every mapped control is reset to the inactive style first and the chosen one is then
        // overwritten, so exactly one entry looks selected.
        getPageMapping().forEach((key, value) -> getView().updateControlMetadata(key, style));
        getView().updateControlMetadata(actionKey, selectedStyle);
        showList(pageName, actionKey);
    }

    /**
     * 刷新父页面视图
     */
    public void refreshParentView() {
    }

    /**
     * 页面跳转
     *
     * @param pageName  页面名称
     * @param actionKey 标签名称
     */
    protected abstract void showList(String pageName, String actionKey);
}
