/*
 * Static helpers for the anonymous-evaluator settings on a task's content rows.
 * hasAnonEvaluatorInfo reports whether any content row carries anonymous sub-entry rows, or
 * settings that differ from fixed values or from the parameter config returned by
 * EvalParamConfigService. deleteAnonEvaluatorInfo resets those settings on the form's model and
 * clears the sub-entry. Both catch and log any exception instead of throwing it.
 */
package kd.sihc.soeem.formplugin.web.task.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.config.EvalParamConfigService;

public class AnonEvaluatorHelper {
    private static Log LOG = LogFactory.getLog(AnonEvaluatorHelper.class);
    /**
     * 对评价任务是否产生匿名评价人信息
     */
    public static boolean hasAnonEvaluatorInfo(DynamicObject dataEntity) {
        // A null input, an empty content entry or a missing config all give false, as does any
        // exception.
        if (dataEntity == null){
            return false;
        }
        try {
            DynamicObjectCollection contentEntry = dataEntity.getDynamicObjectCollection("contententryentity");
            if (contentEntry == null || contentEntry.size() == 0){
                return false;
            }
            DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
            if (configDyn == null){
                return false;
            }
            for (DynamicObject entry: contentEntry) {
                DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("evaluatoranonsubentry");
                // Any row with anonymous sub-entry rows gives true at once, without its settings
                // being checked.
                if (subEntry != null && subEntry.size() > 0){
                    return true;
                }
                String specific = entry.getString("specificevaluator");
                int numMax = entry.getInt("evaluatornummax");
                String mainBody = entry.getString("evalmainbody");
                String mode = entry.getString("anonmode");
                String accountLetter = entry.getString("accountletter");
                int accountDigit = entry.getInt("accountnumdigit");
                String version = entry.getString("displayversion");
                String pwdLetter = entry.getString("pwdletter");
                String symbol = entry.getString("pwdspecialsymbol");
                int pwdDigit = entry.getInt("pwdnumdigit");
                // A row counts as set when specificevaluator is "20", the maximum count is
                // non-zero, evalmainbody is "10", or its mode or display version differs from the
                // config.
                if (HRStringUtils.equals("20",specific)
                        || numMax != 0
                        || HRStringUtils.equals("10",mainBody)
                        || !HRStringUtils.equals(configDyn.getString("anonmode"),mode)
                        || !HRStringUtils.equals(configDyn.getString("displayversion"),version)
                ){
                    return  true;
                }
                // Which further fields matter depends on the version: for "1" only wordlength is
                // compared; otherwise the account and password rules are compared field by field
                // against the config.
                if (!HRStringUtils.equals("1",version)){
                    if (!HRStringUtils.equals(configDyn.getString("accountletter"),accountLetter)
                            || accountDigit != configDyn.getInt("accountnumdigit")
                            || !HRStringUtils.equals(configDyn.getString("pwdletter"),pwdLetter)
                            || !HRStringUtils.equals(configDyn.getString("pwdspecialsymbol"),symbol)
                            || pwdDigit != configDyn.getInt("pwdnumdigit")){
                        return true;
                    }
                } else {
                    int length = entry.getInt("wordlength");
                    if (length != configDyn.getInt("wordlength")){
                        return true;
                    }
                }
            }
        }catch (Exception e){
            LOG.error("hasAnonEvaluatorInfo error:",e);
            return false;
        }

        // Every row matched the config, so there is nothing to reset.
        return false;
    }
    /**
     * 评价任务内容信息删除对应的匿名评价人信息
     */
    public static void deleteAnonEvaluatorInfo(IFormView view) {
        // A null view or an empty content entry returns without any change.
        if (view == null){
            return;
        }
        try {
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("contententryentity");
            if(entryEntity == null || entryEntity.size() == 0){
                return;
            }
            DynamicObject configDyn = EvalParamConfigService.getConfigDyn();
            // Without a config, each row is reset to these literal values. With one, the mode,
            // account, password, login and display fields come from the config, while the first
            // three fields get the same fixed values in both branches.
            if(configDyn == null){
                for(DynamicObject entry : entryEntity){
                    entry.set("specificevaluator","10");
                    entry.set("evaluatornummax",0);
                    entry.set("evalmainbody","20");
                    entry.set("anonmode","10");
                    entry.set("accountletter","CPRW");
                    entry.set("accountnumdigit",6);
                    entry.set("pwdletter",null);
                    entry.set("pwdspecialsymbol",null);
                    entry.set("pwdnumdigit",6);
                    entry.set("nologinsetting","1");
                    entry.set("displayversion","1");
                    entry.set("wordlength",0);
                }
            }else {
                for(DynamicObject entry : entryEntity){
                    entry.set("specificevaluator","10");
                    entry.set("evaluatornummax",0);
                    entry.set("evalmainbody","20");
                    entry.set("anonmode",configDyn.getString("anonmode"));
                    entry.set("accountletter",configDyn.getString("accountletter"));
                    entry.set("accountnumdigit",configDyn.getInt("accountnumdigit"));
                    entry.set("pwdletter",configDyn.getString("pwdletter"));
                    entry.set("pwdspecialsymbol",configDyn.getString("pwdspecialsymbol"));
                    entry.set("pwdnumdigit",configDyn.getInt("pwdnumdigit"));
                    entry.set("nologinsetting",configDyn.getString("nologinsetting"));
                    entry.set("displayversion",configDyn.getString("displayversion"));
                    entry.set("wordlength",configDyn.getInt("wordlength"));

                }

            }
            // Every row's sub-entry is cleared after the loop, and both entries are refreshed so the
            // view shows the reset values.
            for (DynamicObject entry : entryEntity) {
                entry.getDynamicObjectCollection("evaluatoranonsubentry").clear();
            }
            view.updateView("contententryentity");
            view.updateView("evaluatoranonsubentry");
        }catch (Exception e){
            // Exceptions are only logged, so rows changed before a failure stay changed.
            LOG.error("deleteAnonEvaluatorInfo error: ",e);
        }

    }
}
