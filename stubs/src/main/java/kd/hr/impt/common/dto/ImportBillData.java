// Stand-in for the HR base layer's one row of an import: its values (by entry, then column key) and where it
// stands in the sheet.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, String sheetName, int startIndex, int endIndex) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
