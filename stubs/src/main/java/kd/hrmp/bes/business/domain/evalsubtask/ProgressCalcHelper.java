// Stand-in for the evaluation-service library's helper of scores: how a content rounds its scores, by its
// carrytype ("2" up, "3" down, else half up: this stand-in's reading of the codes).
package kd.hrmp.bes.business.domain.evalsubtask;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public final class ProgressCalcHelper {
    private ProgressCalcHelper() {
    }

    public static RoundingMode getRoundingMode(DynamicObject content) {
        String carryType = content.getString("carrytype");
        return "2".equals(carryType) ? RoundingMode.UP : "3".equals(carryType) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
    }
}
