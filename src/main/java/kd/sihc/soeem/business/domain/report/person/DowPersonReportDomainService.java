/*
 * The person report download: the chooser form of report templates is opened with the ids of the
 * templates that may be downloaded in its custom param templateIds; its template picker is limited
 * to them, and the newest of them (by modifytime) is filled in when the chooser opens.
 */
package kd.sihc.soeem.business.domain.report.person;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DowPersonReportDomainService {

    private static final DowPersonReportDomainService INSTANCE = new DowPersonReportDomainService();

    private static final HRBaseServiceHelper PRINT_TPL_HELPER = new HRBaseServiceHelper("bos_manageprinttpl");

    public static DowPersonReportDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 默认选中最新的报告模板
     */
    public void getLatestArticleData(IFormView view) {
        List<Long> templateIds = getTemplateId(view);
        if (templateIds.isEmpty()) {
            return;
        }
        DynamicObject[] templates = PRINT_TPL_HELPER.query(new QFilter[]{new QFilter("id", "in", templateIds)}, "modifytime desc");
        if (templates.length > 0) {
            view.getModel().setValue("reporttemplate", templates[0].getPkValue());
        }
    }

    /**
     * 可下载的报告模板id
     */
    public List<Long> getTemplateId(IFormView view) {
        Object templateIds = view.getFormShowParameter().getCustomParam("templateIds");
        List<Long> ids = new ArrayList<>();
        if (templateIds instanceof Collection) {
            for (Object id : (Collection<?>) templateIds) {
                ids.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return ids;
    }
}
