// Stand-in for the print event before a grid is output: its column widths, row heights, cells and
// merges, and the free space right of and below it, which the print plugin may change.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final List<Integer> widths;
    private final List<Integer> heights;
    private final List<List<PWGridCellBo>> rows;
    private final List<MergeBlock> merges = new ArrayList<>();
    private final int rightSpace;
    private final int bottomSpace;

    public BeforeOutputGridEvent(String widgetKey, List<Integer> widths, List<Integer> heights,
            List<List<PWGridCellBo>> rows, int rightSpace, int bottomSpace) {
        super(widgetKey);
        this.widths = widths;
        this.heights = heights;
        this.rows = rows;
        this.rightSpace = rightSpace;
        this.bottomSpace = bottomSpace;
    }

    public int getRightSpace() {
        return rightSpace;
    }

    public int getButtomSpace() {
        return bottomSpace;
    }

    /** Inserts an empty row of the given height before the row at index. */
    public void insertGridRow(int index, int height) {
        List<PWGridCellBo> row = new ArrayList<>();
        for (int i = 0; i < widths.size(); i++) {
            row.add(new PWGridCellBo(null));
        }
        rows.add(index, row);
        heights.add(index, height);
    }

    public void addMerge(MergeBlock block) {
        merges.add(block);
    }

    public void delColumn(int index) {
        widths.remove(index);
        for (List<PWGridCellBo> row : rows) {
            row.remove(index);
        }
    }

    /** Inserts an empty column of the given width before the column at index; returns its cells, top down. */
    public List<PWGridCellBo> insertColumn(int index, int width) {
        widths.add(index, width);
        List<PWGridCellBo> cells = new ArrayList<>();
        for (List<PWGridCellBo> row : rows) {
            PWGridCellBo cell = new PWGridCellBo(null);
            row.add(index, cell);
            cells.add(cell);
        }
        return cells;
    }

    public List<Integer> widths() {
        return widths;
    }

    public List<Integer> heights() {
        return heights;
    }

    public List<List<PWGridCellBo>> rows() {
        return rows;
    }

    public List<MergeBlock> merges() {
        return merges;
    }
}
