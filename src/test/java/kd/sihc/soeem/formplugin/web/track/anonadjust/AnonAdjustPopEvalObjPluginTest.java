/*
 * Tests the evaluated-object popup (OBJECTS), opened by clicking navigation row 0 of the
 * adjustment form. The tests cover deleting persons, adding inner persons, organisations and
 * custom objects. Results are read from the popup's model rows, from MAIN's page cache
 * (del_eval_obj_id_map, add_eval_obj_info) and from the content record. A deletion is only cached
 * and hidden in the popup, and the content keeps the row. The names helper turns the person rows
 * into one comparable string.
 */
package kd.sihc.soeem.formplugin.web.track.anonadjust;

import static kd.sihc.soeem.formplugin.web.track.anonadjust.AnonAdjustScenario.MAIN;
import static kd.sihc.soeem.formplugin.web.track.anonadjust.AnonAdjustScenario.OBJECTS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.sihc.soeem.formplugin.Scenarios;

class AnonAdjustPopEvalObjPluginTest {
    /**
     * Opens the popup; the trailing comma lets further steps follow.
     */
    private static final String OPEN = "{'do': 'rowClick', 'form': 'soeem_adjustevalrelation', 'key': 'naventry', 'row': 0},";

    /**
     * Each person row becomes its name, a space, its evalprogress and a semicolon, for example a
     * row with progress 1/3 gives "<name> 1/3;".
     */
    private static String names(JSONObject outcome) {
        StringBuilder names = new StringBuilder();
        for (Object row : Scenarios.view(outcome, OBJECTS).getJSONObject("model").getJSONArray("personentryentity")) {
            names.append(((JSONObject) row).getString("name")).append(' ').append(((JSONObject) row).getString("evalprogress")).append(';');
        }
        return names.toString();
    }

    @Test
    void onlyObjectsNobodyEvaluatedAreDeletedAndThenHidden() {
        // Tries to delete row 0, which has progress 1/3 here and is refused, then deletes row 1,
        // which has 0/3, and confirms.
        JSONObject outcome = AnonAdjustScenario.run(AnonAdjustScenario.data(new int[]{1, 0, 0}, new int[]{1, 0, 0}), "", OPEN
                + "{'do': 'selectRows', 'key': 'personentryentity', 'rows': [0]},"
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'deleteentry'},"
                + "{'do': 'selectRows', 'key': 'personentryentity', 'rows': [1]},"
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'deleteentry'},"
                + "{'do': 'confirm', 'result': 'Yes'}");
        // The refusal comes first, then the confirmation prompt for the permitted deletion.
        assertEquals("只有评价进度为0的被测评对象允许删除。\n删除后该被测评对象将不再参与测评，并不可恢复，确定继续？\n",
                Scenarios.messages(Scenarios.view(outcome, OBJECTS)));
        assertEquals("Li Lei 1/3;Wang Wu 0/3;", names(outcome));
        // Only id 112 is cached as deleted, under content 11.
        assertEquals("{11:[112]}", Scenarios.view(outcome, MAIN).getJSONObject("pageCache").getString("del_eval_obj_id_map"));
        // The content still holds all 3 persons, because deletion is only cached in the page until
        // a save.
        assertEquals(3, AnonAdjustScenario.content(outcome).getJSONArray("objinfopersubentry").size());
    }

    @Test
    void innerPersonsPickedAreAddedOnceWithTheirPositionAndContact() {
        // Zero-filled arrays, so no object has been evaluated.
        JSONObject data = AnonAdjustScenario.data(new int[3], new int[3]);
        // Seeds HR records. depemp 503 has sourcevid 603, and relation 701 links it to person 801,
        // a company, a phone contact and cadre category A. Relation 702 links depemp 501 to person
        // 802.
        data.putAll(JSON.parseObject("{'hrpi_depemp': [{'id': 503, 'sourcevid': 603}],"
                + "'hrpi_empposorgrel': [{'id': 701, 'depemp': 503, 'person': 801, 'company': {'id': 1, 'name': 'ACME'}},"
                + " {'id': 702, 'depemp': 501, 'person': 802}],"
                + "'hrpi_person': [{'id': 801, 'name': 'Zhao Liu', 'number': 'E003'}],"
                + "'hrpi_percontact': [{'id': 901, 'person': 801, 'phone': '13800000004'}],"
                + "'hrpi_appointremoverel': [{'id': 951, 'empposorgrel': 701, 'cadrecategory': 'A'}]}"));
        // The picker returns 503 and 501; only 503 adds a row, so the list grows from 3 to 4.
        JSONObject outcome = AnonAdjustScenario.run(data, "", OPEN
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'addinnerperson'},"
                + "{'do': 'closeChild', 'returnData': [503, 501]}");
        assertEquals(4, names(outcome).split(";").length);
        assertTrue(names(outcome).endsWith(";Zhao Liu 0/3;"));
        JSONObject added = AnonAdjustScenario.content(outcome).getJSONArray("objinfopersubentry").getJSONObject(3);
        // The added row's depempfid 603 comes from sourcevid, percompany comes from the relation's
        // company name, and telephone comes from the contact record.
        assertEquals("E003 13800000004 ACME 503 603 A", String.join(" ", added.getString("pernumber"), added.getString("telephone"),
                added.getString("percompany"), added.getString("depempid"), added.getString("depempfid"), added.getString("cadrecategory")));
    }

    @Test
    void aDeletedPersonPickedAgainComesBackAtTheEnd() {
        JSONObject data = AnonAdjustScenario.data(new int[3], new int[3]);
        // Only depemp 501's relation is seeded, so picking 501 resolves to person 802.
        data.put("hrpi_empposorgrel", JSON.parseArray("[{'id': 702, 'depemp': 501, 'person': 802}]"));
        // Deletes row 0, then picks depemp 501 in the inner-person picker.
        JSONObject outcome = AnonAdjustScenario.run(data, "", OPEN
                + "{'do': 'selectRows', 'key': 'personentryentity', 'rows': [0]},"
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'deleteentry'}, {'do': 'confirm', 'result': 'Yes'},"
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'addinnerperson'}, {'do': 'closeChild', 'returnData': [501]}");
        // The re-picked person is added again at the end with progress 0/3, after the rows that
        // were not deleted.
        assertEquals("Han Mei 0/3;Wang Wu 0/3;Li Lei 0/3;", names(outcome));
    }

    @Test
    void organizationsPickedAreAddedWithTheirParent() {
        JSONObject data = AnonAdjustScenario.data(new int[3], new int[3]);
        // Switches the content to organisation objects (type '20') that already hold one org, 211,
        // for admin org 41.
        JSONObject content = data.getJSONArray("bes_evaltask").getJSONObject(0).getJSONArray("contententryentity").getJSONObject(0);
        content.put("evaledobjtype", "20");
        content.put("objinfoorgsubentry", JSON.parseArray("[{'id': 211, 'seq': 1, 'orgname': 'Head office', 'admorg': 41}]"));
        // Org 42 has parent 41 and admin-org type Department, which supply the new row's parent
        // and type names.
        data.put("haos_adminorghr", JSON.parseArray("[{'id': 41, 'name': 'Head office'},"
                + " {'id': 42, 'number': 'ORG02', 'name': 'Branch', 'parentorg': 41, 'adminorgtype': {'id': 1, 'name': 'Department'}}]"));
        // The org toolbar is advcontoolbarap2; the picker returns org 42.
        JSONObject outcome = AnonAdjustScenario.run(data, "", OPEN + "{'do': 'itemClick', 'key': 'advcontoolbarap2', 'item': 'add'},"
                + "{'do': 'closeChild', 'returnData': [42]}");
        JSONArray orgs = Scenarios.view(outcome, OBJECTS).getJSONObject("model").getJSONArray("orgentryentity");
        assertEquals(2, orgs.size());
        // The new org row shows its type name, the parent name looked up through parentorg 41, and
        // progress 0/3.
        assertEquals("Branch Department Head office 0/3", String.join(" ", orgs.getJSONObject(1).getString("orgname"),
                orgs.getJSONObject(1).getString("institutionaltype"), orgs.getJSONObject(1).getString("parmanageorg"),
                orgs.getJSONObject(1).getString("evalorgprogress")));
    }

    @Test
    void customObjectsAddedAndDeletedAgainLeaveOnlyTheRestInTheAddCache() {
        // The second run argument turns on a custom object source. The picker returns a type '1'
        // object with depEmpFid 603 and a type '2' object with id 6001. Row 4, the second added
        // object, is then deleted.
        JSONObject outcome = AnonAdjustScenario.run(AnonAdjustScenario.data(new int[3], new int[3]),
                "'custom_evalobj_source': '1', 'custom_evalobj_source_form_id': 'xyz_customobj'", OPEN
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'addevalobj'}, {'do': 'closeChild', 'returnData': ["
                + " {'evalObjType': '1', 'evalObjId': 503, 'depEmpFid': 603, 'evalObjectInfo': {'name': 'Zhao Liu', 'stdPosition': 'M1', 'job': 'Lead'}},"
                + " {'evalObjType': '2', 'evalObjId': 6001, 'evalObjectInfo': {'name': 'Sun Ba', 'phone': '13900000008'}}]},"
                + "{'do': 'selectRows', 'key': 'personentryentity', 'rows': [4]},"
                + "{'do': 'itemClick', 'key': 'advcontoolbarap1', 'item': 'deleteentry'},"
                + "{'do': 'confirm', 'result': 'Yes'}");
        assertEquals("Li Lei 0/3;Han Mei 0/3;Wang Wu 0/3;Zhao Liu 0/3;", names(outcome));
        // After the deletion the add cache for content 11 keeps only the type '1' object, keyed by
        // depempId 603.
        assertEquals("{11:[{\"evalObjType\":\"1\",\"depempId\":603}]}",
                Scenarios.view(outcome, MAIN).getJSONObject("pageCache").getString("add_eval_obj_info"));
        // The custom object's job value is stored as perjob of the fourth person entry.
        assertEquals("Lead", AnonAdjustScenario.content(outcome).getJSONArray("objinfopersubentry").getJSONObject(3).getString("perjob"));
    }
}
