package kd.sihc.soeem.common.constants.tpl;

import kd.bos.dataentity.resource.ResManager;

/**
 * The areas of an evaluation template, by the code their area rows and indicators carry.
 */
public enum EvaluationTplAreaEnum {
    SCORE("0", "评分区"), OPEN_DESIGN("1", "开放题区"), TOTAL_EVAL("2", "总体评价区");

    private final String code;
    private final String name;

    EvaluationTplAreaEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "EvaluationTplAreaEnum_" + code, "sihc-soeem-common");
    }
}
