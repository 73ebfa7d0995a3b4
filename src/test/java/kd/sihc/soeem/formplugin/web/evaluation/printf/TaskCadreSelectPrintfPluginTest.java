/*
 * Runs TaskCadreSelectPrintfPlugin over one print of task 7 and checks how it reshapes the print
 * data and grids. The plugin reads the chosen content id and object org id from the
 * bos_manageprinttpl app cache, under keys prefixed with the session. It keeps only that content
 * row and, when an org id is given, only that org row. It then numbers indicators and options and
 * resizes the data grid around the option columns.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;

class TaskCadreSelectPrintfPluginTest {
    /**
     * Both content rows share this body: two A options, two B options, indicators of types D, B
     * and A in that order, and two object org rows.
     */
    private static final String CONTENT = "'optsubentry': [{'optname': '称职', 'optindicatortype': 'A'}, {'optname': '不称职', 'optindicatortype': 'A'},"
            + " {'optname': '年轻化', 'optindicatortype': 'B'}, {'optname': '专业化', 'optindicatortype': 'B'}],"
            + " 'indicatorsubentry': [{'indicatorname': '推荐意见', 'indicatortype': 'D'}, {'indicatorname': '选拔方向', 'indicatortype': 'B'},"
            + " {'indicatorname': '总体评价', 'indicatortype': 'A'}],"
            + " 'objinfoorgsubentry': [{'id': 901}, {'id': 902}]";

    /**
     * Only the cache entries vary between tests. Task data and both grids are fixed: DataGrid2
     * leaves 18 of right space and LayoutGrid2 leaves 36 of bottom space.
     */
    private static JSONObject print(String cache) {
        return Runner.run("{'appCache': {'bos_manageprinttpl': {" + cache + "}}, 'print': [{'template': 'tpl-cadre', 'pkIds': [7],"
                + " 'plugin': 'kd.sihc.soeem.formplugin.web.evaluation.printf.TaskCadreSelectPrintfPlugin',"
                + " 'data': [{'id': 7, 'contententryentity': [{'id': 11, " + CONTENT + "}, {'id': 12, " + CONTENT + "}]}],"
                + " 'grids': {'LayoutGrid2': {'widths': [291, 291], 'cells': [['干部选拔任务书', '']], 'bottomSpace': 36},"
                + " 'DataGrid2': {'widths': [120, 291, 291], 'cells': [['指标', '选项', '说明'], ['', '', '']], 'rightSpace': 18}}}]}")
                .getJSONArray("prints").getJSONObject(0);
    }

    @Test
    void answerSheetNumbersTheCachedContentAndPutsOptionsInColumns() {
        JSONObject printed = print("'session-1contentId': 11, 'session-1objOrgId': 902");
        JSONObject content = printed.getJSONArray("data").getJSONObject(0).getJSONArray("contententryentity").getJSONObject(0);
        // Content 12 is dropped because the cache names content 11.
        assertEquals(1, printed.getJSONArray("data").getJSONObject(0).getJSONArray("contententryentity").size());
        // Indicators are numbered 3, 2, 1 down the rows, and only the B-type 选拔方向 gains the
        // multi-select suffix (可多选).
        assertEquals("[\"3.推荐意见\",\"2.选拔方向(可多选)\",\"1.总体评价\"]",
                content.getJSONArray("indicatorsubentry").stream().map(row -> ((JSONObject) row).getString("indicatorname"))
                        .collect(com.alibaba.fastjson.JSONArray::new, java.util.List::add, java.util.List::addAll).toString());
        // Option row 2 is the first B option, so numbering restarts at (1) for its type.
        assertEquals("(1)年轻化", content.getJSONArray("optsubentry").getJSONObject(2).getString("optname"));
        assertEquals("[{\"id\":902}]", content.getJSONArray("objinfoorgsubentry").toString());
        JSONObject grid = printed.getJSONObject("grids").getJSONObject("DataGrid2");
        // The two 291 option columns absorb the 18 of right space: 291 + 291 + 18 = 600, which
        // gives 300 each.
        assertEquals("[120,300,300]", grid.getJSONArray("widths").toString());
        // The header cells after 指标 become the names of the two A options.
        assertEquals("[\"指标\",\"称职\",\"不称职\"]", grid.getJSONArray("cells").getJSONArray(0).toString());
        JSONObject title = printed.getJSONObject("grids").getJSONObject("LayoutGrid2");
        // The title cell spans columns 0 to 1 of row 0, and its row height takes the 36 of
        // bottomSpace.
        assertEquals("[[0,0,0,1]]", title.getJSONArray("merges").toString());
        assertEquals(36, title.getJSONArray("heights").getIntValue(0));
    }

    @Test
    void theCachedContentIsNumberedWhereverItStands() {
        // Caching the second content id keeps row 12, and it is numbered just as row 11 is in the
        // first test.
        JSONObject content = print("'session-1contentId': 12").getJSONArray("data").getJSONObject(0)
                .getJSONArray("contententryentity").getJSONObject(0);
        assertEquals(12, content.getIntValue("id"));
        assertEquals("(1)年轻化", content.getJSONArray("optsubentry").getJSONObject(2).getString("optname"));
        assertEquals("1.总体评价", content.getJSONArray("indicatorsubentry").getJSONObject(2).getString("indicatorname"));
    }

    @Test
    void withoutACachedObjectEveryObjectRowStays() {
        // With no objOrgId in the cache, both org rows 901 and 902 remain.
        JSONObject content = print("'session-1contentId': 11").getJSONArray("data").getJSONObject(0)
                .getJSONArray("contententryentity").getJSONObject(0);
        assertEquals(2, content.getJSONArray("objinfoorgsubentry").size());
    }
}
