// Stand-in for the evaluation-service library's check of a template's score indicators before save: a score
// template needs score-area indicators (else a tip), weights of 100% in all for a weighted sum (else a
// message), and a template score equal to the indicators' full score (else a confirm whose "Yes" takes it).
package kd.hrmp.bes.business.domain.checkservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public final class IndicatorCheckHelper {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private IndicatorCheckHelper() {
    }

    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject tpl) {
        CheckValidateMsg msg = new CheckValidateMsg();
        if ("10".equals(tpl.getString("indicatorevaltype"))) {
            return msg;
        }
        List<DynamicObject> indicators = tpl.getDynamicObjectCollection("indicatorentryentity").stream()
                .filter(indicator -> "0".equals(indicator.getString("areacode"))).collect(Collectors.toList());
        if (indicators.isEmpty()) {
            return fail(msg, 0, "请为评分区添加指标。");
        }
        String calcMethod = tpl.getString("calcmethod");
        if ("1".equals(calcMethod)) {
            BigDecimal weight = indicators.stream().map(indicator -> orZero(indicator.getBigDecimal("weight")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (weight.compareTo(HUNDRED) != 0) {
                return fail(msg, 1, "加权求和时，评分区指标的权重合计须为100%，当前为" + weight.stripTrailingZeros().toPlainString() + "%。");
            }
        }
        BigDecimal full = fullScore(tpl, indicators, calcMethod);
        BigDecimal score = tpl.getBigDecimal("score");
        if (score == null || full.compareTo(score) != 0) {
            fail(msg, 2, "评分区指标的满分合计为" + full.toPlainString() + "，与模板分值" + (score == null ? "" : score.toPlainString())
                    + "不一致，确定以" + full.toPlainString() + "作为模板分值并保存？");
            msg.setCallBackFun((template, param) -> {
                template.set("score", param.get("score"));
                return null;
            });
            Map<String, Object> param = new HashMap<>(2);
            param.put("score", full);
            msg.setCallBackFunParam(param);
        }
        return msg;
    }

    /**
     * Each indicator's full score (the maximum of a number indicator, the highest option score of a select
     * one), summed by the calc method: weighted (1), plain sum (2) or average (3), rounded to the template's
     * accuracy by its carry type (20 up, 30 down, else half up).
     */
    private static BigDecimal fullScore(DynamicObject tpl, List<DynamicObject> indicators, String calcMethod) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject indicator : indicators) {
            BigDecimal full = "C".equals(indicator.getString("indicatortype")) ? orZero(indicator.getBigDecimal("maximum"))
                    : tpl.getDynamicObjectCollection("optentryentity").stream()
                    .filter(option -> option.getLong("indicator") == indicator.getLong("id"))
                    .map(option -> orZero(option.getBigDecimal("optscore"))).reduce(BigDecimal.ZERO, BigDecimal::max);
            sum = sum.add("1".equals(calcMethod) ? full.multiply(orZero(indicator.getBigDecimal("weight"))).divide(HUNDRED) : full);
        }
        if ("3".equals(calcMethod)) {
            sum = sum.divide(new BigDecimal(indicators.size()), 10, RoundingMode.HALF_UP);
        }
        String carryType = tpl.getString("carrytype");
        RoundingMode mode = "20".equals(carryType) ? RoundingMode.CEILING : "30".equals(carryType) ? RoundingMode.FLOOR : RoundingMode.HALF_UP;
        return sum.setScale(tpl.getInt("scoreaccuracy"), mode);
    }

    private static CheckValidateMsg fail(CheckValidateMsg msg, int noteType, String text) {
        msg.setPass(false);
        msg.setNoteType(noteType);
        msg.getMsgList().add(text);
        return msg;
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
