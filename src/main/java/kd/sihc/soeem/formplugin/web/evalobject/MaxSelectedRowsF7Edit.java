/*
 * Checks the row selection of the billlistap list before its OK button click goes through. The
 * click is cancelled with a tip when more rows are selected than the maxSelectNumber custom
 * parameter of the show parameter allows, or 10 if that parameter is absent. It is also cancelled
 * when no row is selected at all.
 */
package kd.sihc.soeem.formplugin.web.evalobject;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表选择行数校验插件
 *
 */
public class MaxSelectedRowsF7Edit extends AbstractListPlugin {

    private static final String BTN_OK = "btnok";
    private static final String KEY_MAXSELECTNUMBER = "maxSelectNumber";

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject ee) {
        super.registerListener(ee);
        // Registering btnok is what makes beforeClick fire for that button.
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * 点击确定前校验选择行数
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctrl = (Control) evt.getSource();
        ctrl.getKey();
        // The limit check runs first and applies only to btnok. The empty-selection check below
        // does not look at the control key. Because an over-limit selection is never empty, at
        // most one tip appears.
        if (this.isCancel(ctrl)) {
            evt.setCancel(true);
        }

        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("至少选择1个字段。", "MaxSelectedRowsF7Edit_1", "sihc-soeem-formplugin", new Object[0]));
            evt.setCancel(true);
        }

    }

    private boolean isCancel(Control ctrl) {
        if ("btnok".equals(ctrl.getKey())) {
            Object maxSelectNumberObj = this.getView().getFormShowParameter().getCustomParam("maxSelectNumber");
            if (maxSelectNumberObj != null) {
                // The parameter is parsed from its string form: a value of "5" allows up to five
                // rows, and six selected rows cancel the click.
                int maxSelectNumber = Integer.parseInt(maxSelectNumberObj.toString());
                return handleOutMaxSelectNum(this, maxSelectNumber);
            } else {
                return handleOutMaxSelectNum(this, 10);
            }
        } else {
            return false;
        }
    }

    /**
     * Static so that other list plugins can apply the same rule. The comparison is strict, so with
     * a limit of 10, ten rows pass and eleven show the tip and return true.
     */
    public static boolean handleOutMaxSelectNum(AbstractListPlugin listPlugin, int maxSelectedNums) {
        BillList billList = (BillList)listPlugin.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > maxSelectedNums) {
            // The localized text holds a %s placeholder, which String.format fills with the limit
            // using Locale.ROOT.
            listPlugin.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("最多不能超过%s个字段。", "MaxSelectedRowsF7Edit_0", "sihc-soeem-formplugin", new Object[0]), maxSelectedNums));
            return true;
        } else {
            return false;
        }
    }

}
