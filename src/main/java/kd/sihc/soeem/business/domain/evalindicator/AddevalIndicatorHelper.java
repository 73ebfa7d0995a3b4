/*
 * Checks a custom indicator edited in a popup against the indicators of the same area of the
 * template: the template is the nearest opener up the view chain that holds indicatorentryentity.
 * A name already used by another row of the area (not the row being edited, whose id the popup
 * keeps in dyid) is refused with a tip.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AddevalIndicatorHelper {

    private static final String INDICATOR_ENTRY = "indicatorentryentity";

    private AddevalIndicatorHelper() {
    }

    /**
     * 校验指标名称在区域内是否重复
     *
     * @return true 重复
     */
    public static Boolean radioIndNameRepeatValidate(IFormView view, DynamicObject[] indicators, String area) {
        IFormView tplView = view.getParentView();
        while (tplView != null && !tplView.getModel().getDataEntity().containsProperty(INDICATOR_ENTRY)) {
            tplView = tplView.getParentView();
        }
        if (tplView == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject indicator : indicators) {
            String name = indicator.getString("indicatorname");
            for (DynamicObject row : tplView.getModel().getEntryEntity(INDICATOR_ENTRY)) {
                if (HRStringUtils.equals(row.getString("areacode"), area) && HRStringUtils.equals(row.getString("indicatorname"), name)
                        && row.getLong("id") != indicator.getLong("dyid")) {
                    view.showTipNotification(ResManager.loadKDString("指标名称“%s”已存在。", "AddevalIndicatorHelper_0",
                            "sihc-soeem-formplugin", new Object[]{name}));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
