/*
 * Print plugin that shapes the answer-sheet output of a cadre-selection task. After data loads, it
 * collects the names of type-A options as extra grid columns, numbers type-B options, and numbers
 * indicators in the order type A, then B, then D. It then drops content rows other than the cached
 * contentId and object rows other than the cached objOrgId. Before output, it inserts a title row
 * into LayoutGrid2 and, in DataGrid2, replaces the two original columns after the first with one
 * column per collected option name. addCols is instance state filled in afterLoadData and read in beforeOutputWidget,
 * so data loading must come first.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

/**
 * @Description 选拔干部任务书的答卷打印的填充与初始化
 *
 */
public class TaskCadreSelectPrintfPlugin extends AbstractPrintPlugin {

    /**
     * A LinkedHashSet keeps each option name once, in first-seen order, which is the left-to-right
     * order of the inserted columns.
     */
    private LinkedHashSet<String> addCols = new LinkedHashSet<>(10);
    /**
     * 删除的打印列所在的序号
     */
    private static final int deleteColIndex = 1;
    /**
     * 删除的列宽度
     */
    private static final int deletedColWidth = 291;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        // 获取缓存中的正文ID与对象ID
        IAppCache iAppCache = AppCache.get("bos_manageprinttpl");
        // Both ids are read from the bos_manageprinttpl session cache. contentId there is the key
        // that EvalTempPreviewPlugin writes before printing.
        Long contentId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "contentId", Long.class);
        Long objPerId = (Long) iAppCache.get(RequestContext.get().getGlobalSessionId() + "objOrgId", Long.class);

        // 收集A类型选项名称作为新增列
    	List<DataRowSet> dataRowSets = evt.getDataRowSets();
    	// Options are gathered from every data row and every content entry before the content
    	// pruning below, so option names from all contents become columns.
    	List<DataRowSet> optSubEntrySubRows = dataRowSets.stream()
			.flatMap((fMap) -> fMap.getCollectionField("contententryentity").getValue().stream())
			.flatMap((fMap) -> fMap.getCollectionField("optsubentry").getValue().stream())
			.collect(Collectors.toList());
    	for (DataRowSet subRow : optSubEntrySubRows) {
    		String optName = subRow.getField("optname").getValue().toString();
    		String optIndicatorType = subRow.getField("optindicatortype").getValue().toString();
    		if ("A".equals(optIndicatorType)) {
    			addCols.add(optName);
    		}
    	}
        // 设置选项编号
        DataRowSet curContent = dataRowSets.get(0).getCollectionField("contententryentity").getValue().stream()
        		.filter((row) -> Objects.equals(row.getField("id").getValue(), contentId)).findFirst().orElse(null);
        if (curContent != null) {
        	// 选项信息
        	List<DataRowSet> optEntryEntity = curContent.getCollectionField("optsubentry").getValue();
        	// For example, type-B options "Yes" and "No" become "(1)Yes" and "(2)No". Only the
        	// content entry of the first data row that matches the cached contentId is numbered.
        	int optionNo = 1;
        	for (DataRowSet dataRowSet : optEntryEntity) {
        		String optIndicatorType = dataRowSet.getField("optindicatortype").getValue().toString();
				if ("B".equals(optIndicatorType)) {
					// B类型的选项要设置编号(123+)
					dataRowSet.getField("optname").setValue("(" + optionNo + ")" + dataRowSet.getField("optname").getValue().toString());
					optionNo++;
				}
			}
        	
        	// 指标按A、B、D类型的顺序编号
        	int indicatorNo = 1;
        	// One counter runs through three passes, so all A indicators are numbered first, then
        	// B, then D. For example, [B x, A y, D z, A w] gives 1.y, 2.w, 3.x plus the
        	// multi-select suffix, and 4.z. Other types are left unnumbered.
        	List<DataRowSet> indicatorEntryEntity = curContent.getCollectionField("indicatorsubentry").getValue();
        	for (DataRowSet dataRowSet : indicatorEntryEntity) {
        		String optIndicatorType = dataRowSet.getField("indicatortype").getValue().toString();
				if ("A".equals(optIndicatorType)) {
					dataRowSet.getField("indicatorname").setValue(indicatorNo + "." + dataRowSet.getField("indicatorname").getValue().toString());
					indicatorNo++;
				}
			}
        	for (DataRowSet dataRowSet : indicatorEntryEntity) {
        		String indicatorType = dataRowSet.getField("indicatortype").getValue().toString();
				if ("B".equals(indicatorType)) {
					// The localized multi-select suffix is appended only to type-B indicator
					// names, after the number.
					String mulSelect = ResManager.loadKDString("(可多选)","CadreSelectPrintfPlugin_0","sihc-soeem-formplugin");
					dataRowSet.getField("indicatorname").setValue(indicatorNo + "." + dataRowSet.getField("indicatorname").getValue().toString() + mulSelect);
					indicatorNo++;
				}
			}
        	for (DataRowSet dataRowSet : indicatorEntryEntity) {
        		String indicatorType = dataRowSet.getField("indicatortype").getValue().toString();
				if ("D".equals(indicatorType)) {
					dataRowSet.getField("indicatorname").setValue(indicatorNo + "." + dataRowSet.getField("indicatorname").getValue().toString());
					indicatorNo++;
				}
			}
        }

        // 移除与当前正文无关的行
        List<DataRowSet> contentEntryEntity = dataRowSets.get(0).getCollectionField("contententryentity").getValue();
        List<DataRowSet> removeConDataRowSet = new ArrayList<>(10);
        // A content entry stays only if its id equals the cached contentId. If no contentId was
        // cached, every entry is removed.
        for (DataRowSet dataRowSet : contentEntryEntity) {
            Long id = (Long) dataRowSet.getField("id").getValue();
            if (!id.equals(contentId)) {
                removeConDataRowSet.add(dataRowSet);
            }
        }
        // Removals are collected first and applied in one removeAll, which avoids modifying the
        // list while the loop is still iterating it.
        contentEntryEntity.removeAll(removeConDataRowSet);
        // 移除与当前对象无关的行
        if (dataRowSets.get(0).getCollectionField("contententryentity").size() != 0) {
            List<DataRowSet> entryEntity = dataRowSets.get(0).getCollectionField("contententryentity")
                    .getValue().get(0).getCollectionField("objinfoorgsubentry").getValue();
            List<DataRowSet> removeDataRowSet = new ArrayList<>(10);
            for (DataRowSet dataRowSet : entryEntity) {
                // Object rows are filtered only when a non-zero objOrgId was cached. Otherwise all
                // object rows are kept.
                if (Objects.nonNull(objPerId) && objPerId.longValue() != 0L
                        && !dataRowSet.getField("id").getValue().equals(objPerId)) {
                    removeDataRowSet.add(dataRowSet);
                }
            }
            entryEntity.removeAll(removeDataRowSet);
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        String widgetKey = evt.getWidgetKey();
        // Only grid widgets are changed. Other widgets are output unchanged.
        if (evt instanceof BeforeOutputGridEvent) {
            BeforeOutputGridEvent gridEvent = (BeforeOutputGridEvent) evt;
            // 对抬头的处理
            if ("LayoutGrid2".equals(widgetKey)) {
                //插入一行
                int space = gridEvent.getButtomSpace();
                // A new first row is inserted, using the grid's bottom space as its height. The
                // merge below is added after the insertion, so its coordinates refer to the new
                // row.
                gridEvent.insertGridRow(0, space);
                //合并列
                gridEvent.addMerge(MergeBlock.create(0, 0, 0, 1));
            }
            // 对正文进行处理
            if (evt.getWidgetKey().equals("DataGrid2") && addCols.size() != 0) {
            	// 按新增列数平均分配列宽
            	int avgWidth = (gridEvent.getRightSpace() + 582) / addCols.size();
            	// 删除原始的列
            	gridEvent.delColumn(deleteColIndex);
            	// 插入列
            	int index = 1;
            	// Columns are inserted at indexes 1, 2 and onward in addCols order, each with the
            	// same width. For example, a right space of 18 and 3 names gives (18 + 582) / 3 =
            	// 200. The division is integer, so any remainder is dropped.
            	for (String addCol : addCols) {
					List<PWGridCellBo> cellBos = gridEvent.insertColumn(index++, avgWidth);
					// The first cell of each inserted column receives the option name as its
					// heading.
					cellBos.get(0).setCellValue(addCol);
				}
            	gridEvent.delColumn(addCols.size() + 1);
            }
        }
    }
}
