// Stand-in for the HR base layer's import log: the errors written against rows of the sheet.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLog {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("sheet", sheetName);
        row.put("start", startIndex);
        row.put("end", endIndex);
        row.put("message", message);
        rows.add(row);
    }

    /** The rows written, in order. */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
