/*
 * Builds group captions for evaluation tracking: getAreaCodeMap maps each area row id to its code,
 * and getGroupName uses that map to decide whether a group's indicators touch the scoring area
 * before it attaches the group score.
 */
package kd.sihc.soeem.formplugin.web.track.evalobj;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 分组标题：分组的指标属于评分分项时带上分组得分
 */
public final class AreaGroupScoreHelper {

    /**
     * 评分分项的编码
     */
    private static final String SCORE_AREA = "0";

    private AreaGroupScoreHelper() {
    }

    /**
     * 分项单元id与分项编码的映射
     */
    public static Map<Long, String> getAreaCodeMap(DynamicObjectCollection areaEntry) {
        Map<Long, String> areaCodeMap = new HashMap<>(areaEntry.size());
        for (DynamicObject area : areaEntry) {
            areaCodeMap.put(area.getLong("id"), area.getString("acode"));
        }
        return areaCodeMap;
    }

    /**
     * 分组名称；分组有指标在评分分项中且有得分时，按 format 组合名称与得分
     */
    public static String getGroupName(Map<Long, String> areaCodeMap, List<DynamicObject> indicators, DynamicObject group,
                                      Object groupScore, BiFunction<String, String, String> format) {
        String groupName = group.getString("groupname");
        // An indicator whose area id is missing from the map looks up null and never counts, and
        // an empty indicator list leaves scored false.
        boolean scored = indicators.stream().anyMatch(indicator -> SCORE_AREA.equals(areaCodeMap.get(indicator.getLong("area"))));
        // For example, with name Ability, score 12.5 and one indicator in area "0", the result is
        // format.apply("Ability", "12.5"); a null score keeps the bare name.
        return scored && groupScore != null ? format.apply(groupName, String.valueOf(groupScore)) : groupName;
    }
}
