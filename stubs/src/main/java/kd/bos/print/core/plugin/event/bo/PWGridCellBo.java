// Stand-in for a cell of a print grid.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private Object cellValue;

    public PWGridCellBo(Object cellValue) {
        this.cellValue = cellValue;
    }

    public Object getCellValue() {
        return cellValue;
    }

    public void setCellValue(Object cellValue) {
        this.cellValue = cellValue;
    }
}
