/*
 * Backs a popup that configures a custom numeric indicator, always typed "C". beforeBindData fills
 * the model either from a passed parametermap or, failing that, from istemporary and
 * scoreaccuracy. It sets the decimal scale of five numeric fields, locks the name and description
 * of non-temporary indicators, and disables isresrequired while neither comment threshold is set.
 * propertyChanged keeps that threshold rule live as the user edits. On save, the indicator name is
 * checked against the parent's area, and the data entity is returned to the parent before the
 * popup closes.
 */
package kd.sihc.soeem.formplugin.web.score;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.business.domain.evalindicator.AddevalIndicatorHelper;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;

/**
 * description: 自定义数值 配置信息
 */
public class NumberValuePopPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(NumberValuePopPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        //接受传递的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each map key is copied to its model field only when non-null, so missing keys keep the
        // model defaults. Keys and field names differ, for example scoreweight goes to weight and
        // indicatoroa goes to dyid.
        if (formShowParameter.getCustomParam("parametermap") != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> parametermap = (Map<String, Object>) formShowParameter.getCustomParam("parametermap");
            //指标名称
            if (!Objects.isNull(parametermap.get("numindicatorname"))) {
                getModel().setValue("indicatorname", parametermap.get("numindicatorname"));
            }
            //权重
            if (!Objects.isNull(parametermap.get("scoreweight"))) {
                getModel().setValue("weight", parametermap.get("scoreweight"));
            }
            //指标描述
            if (!Objects.isNull(parametermap.get("numindicatordesc"))) {
                getModel().setValue("indicatordiscription", parametermap.get("numindicatordesc"));
            }
            //最大值
            if (!Objects.isNull(parametermap.get("scoremaximum"))) {
                getModel().setValue("maximum", parametermap.get("scoremaximum"));
            }
            //最小值
            if (!Objects.isNull(parametermap.get("scoreminimum"))) {
                getModel().setValue("minimum", parametermap.get("scoreminimum"));
            }
            //默认选择数值
            if (!Objects.isNull(parametermap.get("scoredefault"))) {
                getModel().setValue("defaultmum", parametermap.get("scoredefault"));
            }
            //是否必填
            if (!Objects.isNull(parametermap.get("isrequiredrecord"))) {
                getModel().setValue("isrequired", parametermap.get("isrequiredrecord"));
            }
            //评语低于多少分时必填
            if (!Objects.isNull(parametermap.get("scoreneedresscorebelow"))) {
                getModel().setValue("needresscorebelow", parametermap.get("scoreneedresscorebelow"));
            }
            //评语高于需要输入评语的分数
            if (!Objects.isNull(parametermap.get("scoreneedresscorehigh"))) {
                getModel().setValue("needresscorehigh", parametermap.get("scoreneedresscorehigh"));
            }
            //列索引
            if (!Objects.isNull(parametermap.get("columindex"))) {
                getModel().setValue("columindex", parametermap.get("columindex"));
            }
            //判断 自定义数值是否是临时建立的
            if (!Objects.isNull(parametermap.get("istemporaryrecord"))) {
                getModel().setValue("istemporary", parametermap.get("istemporaryrecord"));
            }
            //分类
            if (!Objects.isNull(parametermap.get("scindicatorclassify"))) {
                getModel().setValue("indicatorclassify", parametermap.get("scindicatorclassify"));
            }
            //是否必选评语
            if (!Objects.isNull(parametermap.get("scoreisresrequired"))) {
                getModel().setValue("isresrequired", parametermap.get("scoreisresrequired"));
            }
            //指标分组
            if (!Objects.isNull(parametermap.get("group"))) {
                getModel().setValue("group", parametermap.get("group"));
            }
            //OA对应的id
            if (!Objects.isNull(parametermap.get("indicatoroa"))) {
                getModel().setValue("dyid", parametermap.get("indicatoroa"));
            }
            //精度
            if (!Objects.isNull(parametermap.get("sc"))) {
                // sc must be an Integer. The patch {"item":{"sc":sc}} sets the scale of the five
                // numeric controls, so sc=2 makes maximum, minimum, default and both thresholds
                // take two decimals.
                int sc = (int) parametermap.get("sc");
                HashMap<String, Object> fieldMap = new HashMap<>();
                HashMap<String, Object> itemMap = new HashMap<>();
                itemMap.put("sc", sc);
                fieldMap.put("item", itemMap);

                this.getView().updateControlMetadata("maximum", fieldMap);
                this.getView().updateControlMetadata("minimum", fieldMap);
                this.getView().updateControlMetadata("defaultmum", fieldMap);
                this.getView().updateControlMetadata("needresscorebelow", fieldMap);
                this.getView().updateControlMetadata("needresscorehigh", fieldMap);
            }
        } else {
            // istemporary comes straight from the custom parameter. Its text "true" gives classify
            // "1", and any other value gives "0".
            getModel().setValue("istemporary", formShowParameter.getCustomParam("istemporary"));
            //指标分类
            String indicatorClassify = getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            getModel().setValue("indicatorclassify", indicatorClassify);

            // In this branch scoreaccuracy is required as an Integer, because unlike sc it is cast
            // without a null check.
            int sc = (int) formShowParameter.getCustomParam("scoreaccuracy");
            HashMap<String, Object> fieldMap = new HashMap<>(16);
            HashMap<String, Object> itemMap = new HashMap<>(16);
            itemMap.put("sc", sc);
            fieldMap.put("item", itemMap);

            this.getView().updateControlMetadata("maximum", fieldMap);
            this.getView().updateControlMetadata("minimum", fieldMap);
            this.getView().updateControlMetadata("defaultmum", fieldMap);
            this.getView().updateControlMetadata("needresscorebelow", fieldMap);
            this.getView().updateControlMetadata("needresscorehigh", fieldMap);

            // Without a parametermap, comment-required always starts false and locked.
            getModel().setValue("isresrequired", "false");
            this.getView().setEnable(Boolean.FALSE, "isresrequired");
        }
        // Inside this block istemporary is never "true", so classify is always set to "0" here.
        // istemporary is then normalised to Boolean.FALSE.
        if (!HRStringUtils.equals(getModel().getValue("istemporary").toString(), "true")) {
            //指标分类
            String indicatorClassify = getModel().getValue("istemporary").toString().equals("true") ? "1" : "0";
            getModel().setValue("indicatorclassify", indicatorClassify);
            //非临时指标
            getModel().setValue("istemporary", Boolean.FALSE);
            //指标名称
            this.getView().setEnable(Boolean.valueOf(false), "indicatorname");
            //指标描述
            this.getView().setEnable(Boolean.valueOf(false), "indicatordiscription");
        }
        // When both thresholds are empty, comment-required is forced off and locked.
        // propertyChanged applies the same rule.
        if (Objects.isNull(this.getModel().getValue("needresscorehigh")) && Objects.isNull(this.getModel().getValue("needresscorebelow"))) {
            //是否必填评语
            this.getView().setEnable(Boolean.FALSE, "isresrequired");
            getModel().setValue("isresrequired", Boolean.FALSE);
        }
        // The indicator type is fixed to "C" whatever the passed parameters say.
        getModel().setValue("indicatortype", "C");
        //考核总评时隐藏权重，最大值和最小值必填
        if (HRStringUtils.equals((String) formShowParameter.getCustomParam("areacode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            this.getView().setVisible(false, new String[]{"weight"});
            DecimalEdit maxiMum = this.getView().getControl("maximum");
            DecimalEdit miniMum = this.getView().getControl("minimum");
            maxiMum.setMustInput(true);
            miniMum.setMustInput(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parentParam = this.getView().getFormShowParameter();
        // Weight is hidden again after binding when calcmethod is "2" or "3", or when the area is
        // total evaluation.
        if ((HRStringUtils.equals((String) parentParam.getCustomParam("calcmethod"), "2"))
                || HRStringUtils.equals((String) parentParam.getCustomParam("areacode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            this.getView().setVisible(false, new String[]{"weight"});
        }
        if (HRStringUtils.equals((String) parentParam.getCustomParam("calcmethod"), "3")
                || HRStringUtils.equals((String) parentParam.getCustomParam("areacode"), EvaluationTplAreaEnum.TOTAL_EVAL.getCode())) {
            this.getView().setVisible(false, new String[]{"weight"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().getName();
        // Only the two threshold fields trigger this. Setting either one re-enables isresrequired
        // without changing its value, and clearing both disables it and resets it to false.
        if (HRStringUtils.equals(changeProperty, "needresscorebelow") || HRStringUtils.equals(changeProperty, "needresscorehigh")) {
            if (Objects.isNull(this.getModel().getValue("needresscorehigh")) && Objects.isNull(this.getModel().getValue("needresscorebelow"))) {
                this.getView().setEnable(Boolean.FALSE, "isresrequired");
                getModel().setValue("isresrequired", Boolean.FALSE);
            } else {
                //是否必填评语
                this.getView().setEnable(Boolean.TRUE, "isresrequired");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the save operation is handled. Every other operation key falls through with no
        // effect.
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (key) {
            case "save": {
                saveDataToParent(operationResult);
                break;
            }
            default:
                break;
        }
    }


    /**
     * 保存成功且指标名称不重复时，将数据返回父页面并关闭
     *
     * @param operationResult 保存操作结果
     */
    private void saveDataToParent(OperationResult operationResult) {
        DynamicObject indicatorDy = (DynamicObject) getModel().getDataEntity();
        //验证表单内指标名称是否重复
        Boolean repeatIndicatorName = isRepeatIndicatorName(indicatorDy);
        if (repeatIndicatorName) {
            return;
        }
        if (operationResult.isSuccess()) {

            getView().returnDataToParent(indicatorDy);
            getView().close();
        }
    }

    /**
     * 验证表单内指标名称是否重复
     *
     * @param indicatorDy 当前指标数据
     * @return 是否重复
     */
    private Boolean isRepeatIndicatorName(DynamicObject indicatorDy) {
        // The single current entity is wrapped in an array because the validator takes an array.
        // The area is read from the parent view, so this popup must have been opened from one.
        List<DynamicObject> indicatorDys = Lists.newArrayListWithExpectedSize(10);
        indicatorDys.add(indicatorDy);
        DynamicObject[] dys = indicatorDys.stream().map(item -> item).toArray(DynamicObject[]::new);
        String area = (String) getView().getParentView().getFormShowParameter().getCustomParam("areacode");
        return AddevalIndicatorHelper.radioIndNameRepeatValidate(getView(), dys, area);
    }


}
