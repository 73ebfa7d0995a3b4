/*
 * Names the three steps of evaluation template design, each by the key of its tab page.
 */
package kd.sihc.soeem.common.constants.tpl;

/**
 * 评价模板设计步骤：编码为设计步骤页签的标识
 */
public enum EvaluationTplDesignStepEnum {
    /** 添加指标 */
    ADD("addindtabpageap"),
    /** 快速设置 */
    QUICK_SET("quicksettabpageap"),
    /** 设置分组 */
    SET_GROUP("setgrouptabpageap");

    private final String code;

    EvaluationTplDesignStepEnum(String code) {
        this.code = code;
    }

    /**
     * Returns the tab page key, e.g. QUICK_SET gives quicksettabpageap.
     */
    public String getCode() {
        return code;
    }
}
