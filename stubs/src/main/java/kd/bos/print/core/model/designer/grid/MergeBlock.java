// Stand-in for a merged block of grid cells, from the top-left to the bottom-right cell.
package kd.bos.print.core.model.designer.grid;

import java.util.Arrays;
import java.util.List;

public final class MergeBlock {
    private final int[] corners;

    private MergeBlock(int[] corners) {
        this.corners = corners;
    }

    public static MergeBlock create(int startRow, int startCol, int endRow, int endCol) {
        return new MergeBlock(new int[]{startRow, startCol, endRow, endCol});
    }

    /** Top row, left column, bottom row, right column. */
    public List<Integer> corners() {
        return Arrays.asList(corners[0], corners[1], corners[2], corners[3]);
    }
}
