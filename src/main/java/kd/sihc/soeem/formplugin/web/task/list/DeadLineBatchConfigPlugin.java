/*
 * Runs the small dialog where one deadline is entered and copied into the rows selected in the
 * parent form's entry grid. On OK it reads the parent's selected rows and entry collection and
 * writes the value into each selected row. It also records the entered value in the parent's page
 * cache, pushes the parent's refreshed cells and closes itself. The parent must hold an
 * "entryentity" grid with a "changedeadline" field, the same keys BatchSetDeadLinePlugin works
 * with.
 */
package kd.sihc.soeem.formplugin.web.task.list;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.common.constants.time.BatchSetTimeConstant;

/**
 * @BillList 测评任务列表点击批量设置任务到期时间按钮弹出子页面插件
 */
public class DeadLineBatchConfigPlugin extends AbstractFormPlugin implements BatchSetTimeConstant {

    /**
     * Instance field, so each plugin instance has its own formatter; it produces date-only text in
     * year-month-day form.
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final Set<String> propList = new LinkedHashSet<>();
    private static final Log LOG = LogFactory.getLog(DeadLineBatchConfigPlugin.class);

    static {
        // Fields listed here are treated as dates when they are written to the page cache.
        propList.add("changedeadline");
    }


    /**
     * 子页面监听方法
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the OK button is wired; closing the dialog any other way changes nothing in the
        // parent.
        this.addClickListeners("btnok");
    }

    /**
     * 子页面操作方法
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button)evt.getSource();
        String keyName = bt.getKey();
        if (keyName.equals("btnok")) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            EntryGrid entryGrid =parentView.getControl("entryentity");
            // Selected row indexes are positions in the parent's entry collection and are used
            // directly as indexes in batchFill.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = parentModel.getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Only changedeadline is copied, even though batchFill accepts any field list.
            this.batchFill(Collections.singletonList("changedeadline"), selectRows, entryEntity);
            // Sends the parent's queued view updates to the client before this dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().invokeOperation("close");
        }
    }


    /**
     * 批量填充数据
     * @param fieldList 选择的字段
     * @param selectRows 选中的分录行
     * @param entryEntity 父页面分录集合
     */
    private void batchFill(List<String> fieldList, int[] selectRows, DynamicObjectCollection entryEntity) {
        // The cache belongs to the parent page, so values written here are stored there under the
        // field name.
        IPageCache iPageCache = (IPageCache)this.getView().getParentView().getService(IPageCache.class);

        for(int index = 0; index < selectRows.length; ++index) {
            for (String field : fieldList) {
                // The cache is written once per field, on the first selected row. With no row
                // selected the loop never runs, and neither the cache nor the parent changes.
                if (index == 0) {
                    if (null == this.getModel().getValue(field)) {
                        iPageCache.put(field, null);
                    } else if (propList.contains(field)) {
                        // Date fields go to the cache as yyyy-MM-dd text and other fields as their
                        // toString form; an empty field stores null.
                        String formatDate = this.SIMPLE_DATE_FORMAT.format(this.getModel().getDataEntity().getDate(field));
                        iPageCache.put(field, formatDate);
                    } else {
                        iPageCache.put(field, this.getModel().getValue(field).toString());
                    }
                }

                // Blank or whitespace-only values are skipped, so an empty input leaves existing
                // deadlines in place. For example, with rows {1,3} selected and a deadline
                // entered, rows 1 and 3 get it and row 0 stays as it was.
                if (null != this.getModel().getValue(field) && !HRStringUtils.isEmpty(this.getModel().getValue(field).toString()) && !HRStringUtils.isEmpty(this.getModel().getValue(field).toString().trim())) {
                    ((DynamicObject)entryEntity.get(selectRows[index])).set(field, this.getModel().getValue(field));
                    // Refreshes only the changed cell on the parent.
                    this.getView().getParentView().updateView(field, selectRows[index]);
                }
            }
        }
    }
}
