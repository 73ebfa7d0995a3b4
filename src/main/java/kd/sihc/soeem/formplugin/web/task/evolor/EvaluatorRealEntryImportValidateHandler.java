/*
 * Validates the rows of an evaluator import before they are accepted, and writes one
 * semicolon-joined error message per failing row into the import log. validate first builds a
 * shared ValidateContext from the extension parameters, the current form and its parent form. It
 * then normalizes and batch-verifies every outer phone, looks those phones up among internal
 * contacts, and only after that checks each row in order. Rows share state through the context:
 * the phone and email fingerprints seen in earlier rows, the evaluator sets per object and body,
 * and the running evaluator count checked against the 500 limit. A row's result can therefore
 * depend on the rows before it.
 */
package kd.sihc.soeem.formplugin.web.task.evolor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

/**
 * @Description: 实际评价者录入列表—导入校验
 *
 */
public class EvaluatorRealEntryImportValidateHandler extends AbstractEntryValidateHandler {
    private static final Log LOG = LogFactory.getLog(EvaluatorRealEntryImportValidateHandler.class);
    /**
     * Upper bound on distinct evaluators, counted as unique inner employee numbers plus unique
     * outer phones, existing ones included; checked in checkTotalCountLimit.
     */
    private static final int MAX_EVALUATOR_COUNT = 500;
    /**
     * Switch value compared with the setouterevaluator and evalmainbody parameters in
     * initValidateContext; any other value, including the default used when no parameters are
     * given, turns that switch off.
     */
    private static final String NEED_YES = "10";
    /** 被测评对象类型：人 */
    private static final String EVALED_OBJ_TYPE_PER = "10";
    /** 明细实体标识：人 */
    private static final String ENTRY_ENTITY_PER = "entryentity";
    /** 明细实体标识：组织 */
    private static final String ENTRY_ENTITY_ORG = "entryentityorg";
    /**
     * Resource project passed to ResManager when looking up localized error messages.
     */
    private static final String PROJECT_NAME = "sihc-soeem-formplugin";
    /**
     * May be null; supplies the three switches and the pre-queried existingEvaluatorsByGroup data
     * read in initValidateContext.
     */
    private final JSONObject extParamsJson;
    /**
     * May be null, in which case the object-key check, the page outer evaluator maps and the
     * cross-body preload are all left empty.
     */
    private final IFormView formView;
    /** 手机号实时校验结果缓存，key: 手机号, value: 校验结果 */
    private final Map<String, Boolean> phoneVerifyCache = new HashMap<>();

    public EvaluatorRealEntryImportValidateHandler(JSONObject validatorParams, IFormView formView) {
        this.extParamsJson = validatorParams;
        this.formView = formView;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // A null or empty batch returns before any context is built or any service is called.
        if (list == null || list.isEmpty()) {
            return;
        }

        // 预先批量校验手机号格式，并收集与内部人员冲突的手机号
        ValidateContext ctx = initValidateContext(list);
        // Must run before the conflict lookup and the row loop: it rewrites each outer phone in
        // the row data to its normalized form, so the internal-contact query and the later cache
        // lookups in isValidPhone all use the same string.
        preVerifyPhones(list, ctx);
        // Fills ctx.internalConflictPhones once for the whole batch, so validateOuterEvaluator
        // only tests set membership per row.
        preCollectInternalPhoneConflicts(list, ctx);

        // Rows are checked in list order; earlier rows register phone/email fingerprints,
        // evaluator keys and counts that later rows are compared against.
        for (ImportBillData data : list) {
            // An exception in one row is logged and its message becomes that row's error, so the
            // remaining rows are still validated.
            try {
                String error = validateOneRow(data, ctx);
                if (HRStringUtils.isNotEmpty(error)) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), error);
                }
            } catch (Exception e) {
                LOG.warn("validate row exception", e);
                importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), e.getMessage());
            }
        }
    }

    // ==================== 主校验流程 ====================

    private String validateOneRow(ImportBillData billData, ValidateContext ctx) {
        // Runs the checks in a fixed order and stops early where later checks would be
        // meaningless. Missing required fields or an unknown object key return at once. The
        // cross-body and count checks run only while no error has been added, so a failing row
        // never enters objBodyEvaluatorMap or the count sets. The phone/email uniqueness check
        // inside step 3 still registers fingerprints even when the row has other errors. Example:
        // a row missing both object name and number returns the two messages joined by ";" and
        // touches no shared state.
        StringJoiner errorInfo = new StringJoiner(";");
        JSONObject entryData = getEntryData(billData, ctx);

        // 1. 必填字段校验
        validateRequiredFields(entryData, ctx, errorInfo);
        if (errorInfo.length() > 0) {
            return errorInfo.toString();
        }

        // Key layout must match getValidEvaledObjKeys and buildEvaledObjIdToKeyMap, since it is
        // looked up in sets built from page data; an empty valid-key set skips the object check
        // entirely.
        String evaledObjKey = buildEvaledObjKey(entryData, ctx.isPersonType);

        // 2. 校验被测评对象信息是否有效
        if (!ctx.validEvaledObjKeys.isEmpty() && !ctx.validEvaledObjKeys.contains(evaledObjKey)) {
            errorInfo.add(loadKDString("请填写正确的被测评对象信息", "EvaluatorRealEntryImportValidateHandler_1"));
            return errorInfo.toString();
        }

        // The body id, not the name, goes into the outer uniqueness key so it lines up with the
        // objKey_bodyId format built in buildPageOuterEvaluatorMaps; the cross-body check below
        // uses the body name instead.
        String evalBodyId = getEvalBodyId(entryData, ctx);

        // 3. 评价者数据校验（内部/外部）
        validateEvaluatorData(entryData, evaledObjKey, evalBodyId, ctx, errorInfo);

        // 4. 跨评价主体唯一性校验
        String evalBodyName = getEvalBodyName(entryData, ctx);
        // Skipped when evaluation bodies are off, because every row then has the empty body name
        // and there is nothing to compare across bodies.
        if (ctx.needEvalBody && errorInfo.length() == 0) {
            validateCrossBodyDuplicate(entryData, evaledObjKey, evalBodyName, ctx, errorInfo);
        }

        // 5. 评价者总数量校验
        if (errorInfo.length() == 0) {
            // Adds this row's evaluator to the running count sets and returns an error once the
            // total passes the limit.
            String countError = checkTotalCountLimit(ctx, billData);
            if (HRStringUtils.isNotEmpty(countError)) {
                errorInfo.add(countError);
            }
        }

        return errorInfo.toString();
    }

    // ==================== 初始化方法 ====================

    private ValidateContext initValidateContext(List<ImportBillData> billDataList) {
        // Reads the switches, then seeds the count sets with existing evaluators, leaving out
        // every object/body pair that the file itself covers because those pairs are counted row
        // by row. With no extension parameters, outer evaluators and evaluation bodies are off and
        // the object type defaults to person.
        ValidateContext ctx = new ValidateContext();
        ctx.needOuter = NEED_YES.equals(extParamsJson != null
            ? extParamsJson.getString("setouterevaluator") : "20");
        ctx.needEvalBody = NEED_YES.equals(extParamsJson != null
            ? extParamsJson.getString("evalmainbody") : "20");
        ctx.isPersonType = EVALED_OBJ_TYPE_PER.equals(extParamsJson != null
            ? extParamsJson.getString("evaledobjtype") : EVALED_OBJ_TYPE_PER);

        // 在收集数量计数之前，先收集 Excel 覆盖的 (objKey_evalBodyName) 集合
        Set<String> excelCoveredKeys = collectExcelCoveredObjBodyKeys(billDataList, ctx);

        // 从提前查好的数据初始化已有评价者数量（跳过被 Excel 覆盖的组合）
        if (extParamsJson != null) {
            // Each group key maps to an object with innerEmpNumbers and outerPhones arrays. The
            // key is compared directly with the objKey_evalBodyName strings from
            // collectExcelCoveredObjBodyKeys. Example: if "name1_E001_A" appears in the file, its
            // stored evaluators are skipped here, while those of "name2_E002_A" are counted.
            JSONObject groupedData = extParamsJson.getJSONObject("existingEvaluatorsByGroup");
            if (groupedData != null) {
                // Numbers and phones go into sets, so an evaluator stored under several groups
                // counts once toward the limit.
                for (String groupKey : groupedData.keySet()) {
                    // 跳过 Excel 中有数据的组合，它们的评价者由 validateOneRow 逐行处理计数
                    if (excelCoveredKeys.contains(groupKey)) {
                        continue;
                    }
                    JSONObject groupItem = groupedData.getJSONObject(groupKey);
                    if (groupItem == null) {
                        continue;
                    }
                    JSONArray innerArr = groupItem.getJSONArray("innerEmpNumbers");
                    if (innerArr != null) {
                        for (int i = 0; i < innerArr.size(); i++) {
                            ctx.allInnerEmpNumbers.add(innerArr.getString(i));
                        }
                    }
                    JSONArray outerArr = groupItem.getJSONArray("outerPhones");
                    if (outerArr != null) {
                        for (int i = 0; i < outerArr.size(); i++) {
                            ctx.allOuterPhones.add(outerArr.getString(i));
                        }
                    }
                }
            }
        }

        // Built after the switches are set, since both helpers take isPersonType and needEvalBody.
        ctx.validEvaledObjKeys = getValidEvaledObjKeys(ctx.isPersonType);
        ctx.pageOuterData = buildPageOuterEvaluatorMaps(ctx.isPersonType, ctx.needEvalBody);

        // 预加载已保存的评价者，初始化 objBodyEvaluatorMap（排除 Excel 覆盖的组合）
        if (ctx.needEvalBody) {
            // Only the cross-body check uses this map, and that check runs only when evaluation
            // bodies are on.
            preCollectExistingEvaluators(ctx, excelCoveredKeys);
        }

        return ctx;
    }

    // ==================== 数据获取方法 ====================

    private JSONObject getEntryData(ImportBillData billData, ValidateContext ctx) {
        // Person imports nest the row fields under entryentity and organization imports under
        // entryentityorg; when that nested object is missing, the top-level row data is used as
        // is. The returned object is the live row data, so writes to it, such as normalized
        // phones, persist for later readers.
        JSONObject data = billData.getData();
        String entryKey = ctx.isPersonType ? ENTRY_ENTITY_PER : ENTRY_ENTITY_ORG;
        JSONObject entryData = data.getJSONObject(entryKey);
        return entryData != null ? entryData : data;
    }

    /**
     * Returns empty when bodies are off or the row has no body object; getStringValue absorbs the
     * null.
     */
    private String getEvalBodyName(JSONObject entryData, ValidateContext ctx) {
        if (!ctx.needEvalBody) {
            return "";
        }
        String key = ctx.isPersonType ? "evalbody" : "evalbodyorg";
        JSONObject evalBodyObj = entryData.getJSONObject(key);
        return getStringValue(evalBodyObj, "name");
    }

    /**
     * Same lookup as getEvalBodyName, but returns the body's id, which is used in the outer
     * uniqueness key.
     */
    private String getEvalBodyId(JSONObject entryData, ValidateContext ctx) {
        if (!ctx.needEvalBody) {
            return "";
        }
        String key = ctx.isPersonType ? "evalbody" : "evalbodyorg";
        JSONObject evalBodyObj = entryData.getJSONObject(key);
        return getStringValue(evalBodyObj, "id");
    }

    // ==================== 校验方法 ====================

    private void validateRequiredFields(JSONObject entryData, ValidateContext ctx, StringJoiner errorInfo) {
        // Adds one message per missing field instead of stopping at the first, so a row shows all
        // its gaps at once. Inner evaluator name and number are required only when outer
        // evaluators are off; with them on, the either-or rule in validateEvaluatorData applies
        // instead.
        EvaledObjFields fields = EvaledObjFields.of(ctx.isPersonType);

        if (HRStringUtils.isEmpty(getStringValue(entryData, fields.nameKey))) {
            errorInfo.add(loadKDString(fields.nameEmptyMsg, fields.nameResKey));
        }
        if (HRStringUtils.isEmpty(getStringValue(entryData, fields.numberKey))) {
            errorInfo.add(loadKDString(fields.numberEmptyMsg, fields.numberResKey));
        }

        // getStringValue reads the body value in its string form, so any non-blank value counts as
        // present.
        if (ctx.needEvalBody && HRStringUtils.isEmpty(getStringValue(entryData, fields.evalBodyKey))) {
            errorInfo.add(loadKDString("必录字段\"*评价主体\"无数据，请维护数据后上传",
                "EvaluatorRealEntryImportValidateHandler_22"));
        }

        if (!ctx.needOuter) {
            String innerNameKey = ctx.isPersonType ? "evaluatorname" : "evaluatororgname";
            String innerNumberKey = ctx.isPersonType ? "evaluatornumber" : "evaluatororgnumber";
            if (HRStringUtils.isEmpty(getStringValue(entryData, innerNameKey))) {
                errorInfo.add(loadKDString("必录字段\"*内部评价者姓名\"无数据，请维护数据后上传",
                    "EvaluatorRealEntryImportValidateHandler_23"));
            }
            if (HRStringUtils.isEmpty(getStringValue(entryData, innerNumberKey))) {
                errorInfo.add(loadKDString("必录字段\"*内部评价者工号\"无数据，请维护数据后上传",
                    "EvaluatorRealEntryImportValidateHandler_24"));
            }
        }
    }

    /**
     * With outer evaluators on, exactly one of the inner and outer groups must be filled, and
     * either violation returns before any further check. With them off, each group that has any
     * data is validated on its own.
     */
    private void validateEvaluatorData(JSONObject entryData, String evaledObjKey, String evalBodyId,
                                       ValidateContext ctx, StringJoiner errorInfo) {
        EvaluatorData data = EvaluatorData.extract(entryData, ctx.isPersonType);

        if (ctx.needOuter) {
            if (!data.hasInner && !data.hasOuter) {
                errorInfo.add(loadKDString("评价者信息无数据，请维护数据后上传(内部评价者信息与外部评价者信息二选一填写)",
                    "EvaluatorRealEntryImportValidateHandler_2"));
                return;
            }
            if (data.hasInner && data.hasOuter) {
                errorInfo.add(loadKDString("同一行中，不能同时存在内部评价者信息和外部评价者信息，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_3"));
                return;
            }
        }

        if (data.hasInner) {
            validateInnerEvaluator(data, errorInfo);
        }

        if (data.hasOuter) {
            validateOuterEvaluator(data, evaledObjKey, evalBodyId, ctx, errorInfo);
        }
    }

    /**
     * Both fields must be present before the database lookup; a row with only one of them gets the
     * pairing message and no query is made.
     */
    private void validateInnerEvaluator(EvaluatorData data, StringJoiner errorInfo) {
        if (HRStringUtils.isEmpty(data.innerName) || HRStringUtils.isEmpty(data.innerNumber)) {
            errorInfo.add(loadKDString("内部评价者姓名和工号必须同时填写", "EvaluatorRealEntryImportValidateHandler_4"));
        } else if (!isInternalEvaluatorOnJob(data.innerName, data.innerNumber)) {
            errorInfo.add(loadKDString("该内部评价者不是系统在职员工，请重新填写", "EvaluatorRealEntryImportValidateHandler_5"));
        }
    }

    /**
     * The field checks add independent messages. The phone checks form a chain, so a phone gets at
     * most one of three messages: empty, bad format, or clash with an internal contact. The
     * uniqueness key is the object key, with "_" and the body id appended when bodies are on.
     */
    private void validateOuterEvaluator(EvaluatorData data, String evaledObjKey, String evalBodyId,
                                        ValidateContext ctx, StringJoiner errorInfo) {
        if (HRStringUtils.isEmpty(data.outerName)) {
            errorInfo.add(loadKDString("外部评价者姓名不能为空", "EvaluatorRealEntryImportValidateHandler_6"));
        }
        if (HRStringUtils.isEmpty(data.outerPhone)) {
            errorInfo.add(loadKDString("外部评价者手机号不能为空", "EvaluatorRealEntryImportValidateHandler_7"));
        } else if (!isValidPhone(data.outerPhone)) {
            errorInfo.add(loadKDString("外部评价者手机号格式不正确,请重新填写", "EvaluatorRealEntryImportValidateHandler_8"));
        } else if (ctx.internalConflictPhones.contains(data.outerPhone.trim())) {
            errorInfo.add(loadKDString("手机号在内部人员系统中已存在", "EvaluatorRealEntryImportValidateHandler_16"));
        }
        if (HRStringUtils.isEmpty(data.outerCompany)) {
            errorInfo.add(loadKDString("外部评价者公司不能为空", "EvaluatorRealEntryImportValidateHandler_9"));
        }
        if (HRStringUtils.isNotEmpty(data.outerEmail) && !isValidEmail(data.outerEmail)) {
            errorInfo.add(loadKDString("外部评价者邮箱格式不正确，请重新填写",
                "EvaluatorRealEntryImportValidateHandler_10"));
        }

        // 手机号/邮箱唯一性校验
        // 同一手机号/邮箱对应的外部评价者信息须完全一致；与页面已有数据比对时，同一对象(+评价主体)下不视为重复。
        UniquenessContext uCtx = new UniquenessContext();
        // The same six-field fingerprint serves both the phone and the email comparison.
        uCtx.identity = data.buildIdentity();
        uCtx.currentObjKey = ctx.needEvalBody ? evaledObjKey + "_" + evalBodyId : evaledObjKey;
        uCtx.pageOuterData = ctx.pageOuterData;
        // These are the context's own maps, so entries added for this row are seen by every later
        // row.
        uCtx.excelPhoneMap = ctx.excelPhoneIdentityMap;
        uCtx.excelEmailMap = ctx.excelEmailIdentityMap;

        validatePhoneUniqueness(data.outerPhone, uCtx, errorInfo);
        validateEmailUniqueness(data.outerEmail, uCtx, errorInfo);
    }

    /**
     * Runs only for a present, valid phone; isValidPhone is served from the cache here. Against
     * page data, an existing evaluator with the same phone clashes only if it sits under a
     * different object (and body) and has a different fingerprint. Against earlier file rows, the
     * first row using a phone fixes its fingerprint and later rows must match it exactly. Example:
     * row 1 registers P as "A|P||C1||"; row 3 with P and company C2 fails, while row 5 repeating
     * row 1 passes.
     */
    private void validatePhoneUniqueness(String phone, UniquenessContext uCtx, StringJoiner errorInfo) {
        if (HRStringUtils.isEmpty(phone) || !isValidPhone(phone)) {
            return;
        }

        // 与页面已有外部评价者比对：不同对象下且身份不一致则报错
        String pageIdentity = uCtx.pageOuterData.phoneIdentityMap.get(phone);
        if (pageIdentity != null) {
            String pageObjKey = uCtx.pageOuterData.phoneObjKeyMap.get(phone);
            // Both conditions are needed: the same object (and body) is allowed whatever the
            // fingerprint, and a different object is allowed when the fingerprint is identical.
            if (!uCtx.currentObjKey.equals(pageObjKey) && !pageIdentity.equals(uCtx.identity)) {
                errorInfo.add(loadKDString("手机号在外部评价者中已存在，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_11"));
            }
        }

        // 与 Excel 中已处理行比对：身份一致则允许，否则报错
        String excelIdentity = uCtx.excelPhoneMap.get(phone);
        if (excelIdentity != null) {
            if (!excelIdentity.equals(uCtx.identity)) {
                errorInfo.add(loadKDString("手机号在外部评价者中已存在，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_11"));
            }
        } else {
            // Registered only when unseen, so the first row's fingerprint stays the reference even
            // after later rows differ.
            uCtx.excelPhoneMap.put(phone, uCtx.identity);
        }
    }

    /**
     * Same two-stage rule as validatePhoneUniqueness, keyed by email; a blank or malformed email
     * is skipped.
     */
    private void validateEmailUniqueness(String email, UniquenessContext uCtx, StringJoiner errorInfo) {
        if (HRStringUtils.isEmpty(email) || !isValidEmail(email)) {
            return;
        }

        // 与页面已有外部评价者比对：不同对象下且身份不一致则报错
        String pageIdentity = uCtx.pageOuterData.emailIdentityMap.get(email);
        if (pageIdentity != null) {
            String pageObjKey = uCtx.pageOuterData.emailObjKeyMap.get(email);
            if (!uCtx.currentObjKey.equals(pageObjKey) && !pageIdentity.equals(uCtx.identity)) {
                errorInfo.add(loadKDString("邮箱在外部评价者中已存在，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_12"));
            }
        }

        // 与 Excel 中已处理行比对：身份一致则允许，否则报错
        String excelIdentity = uCtx.excelEmailMap.get(email);
        if (excelIdentity != null) {
            if (!excelIdentity.equals(uCtx.identity)) {
                errorInfo.add(loadKDString("邮箱在外部评价者中已存在，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_12"));
            }
        } else {
            uCtx.excelEmailMap.put(email, uCtx.identity);
        }
    }

    /**
     * Detects the same evaluator under two different bodies of one evaluated object. Keys are
     * "inner_" plus employee number or "outer_" plus normalized phone, matching what
     * preCollectExistingEvaluators loads. Example: "name1_E001" already holds inner_E9 under body
     * "A"; a row for body "B" with E9 reports "A" and the evaluator's name. The same evaluator
     * repeated under the same body is not reported here.
     */
    private void validateCrossBodyDuplicate(JSONObject entryData, String evaledObjKey,
                                            String evalBodyName, ValidateContext ctx,
                                            StringJoiner errorInfo) {
        EvaluatorData data = EvaluatorData.extract(entryData, ctx.isPersonType);

        String evaluatorKey = data.hasInner ? "inner_" + data.innerNumber : "outer_" + data.outerPhone;

        Map<String, Set<String>> bodyEvaluatorMap = ctx.objBodyEvaluatorMap
            .computeIfAbsent(evaledObjKey, k -> new HashMap<>());
        for (Map.Entry<String, Set<String>> entry : bodyEvaluatorMap.entrySet()) {
            if (!entry.getKey().equals(evalBodyName) && entry.getValue().contains(evaluatorKey)) {
                String displayName = data.hasInner ? data.innerName : data.outerName;
                errorInfo.add(String.format(loadKDString(
                    "\"%s\"已有评价者\"%s\"，不同评价主体的评价者不能相同，请重新填写",
                    "EvaluatorRealEntryImportValidateHandler_13"), entry.getKey(), displayName));
                break;
            }
        }

        // The key is registered even when a clash was just reported, so later rows are compared
        // against it too.
        bodyEvaluatorMap.computeIfAbsent(evalBodyName, k -> new HashSet<>()).add(evaluatorKey);
    }

    /**
     * Re-extracts the row. The count sets dedupe, so repeating an evaluator across rows, or
     * matching an existing one, adds nothing. The evaluator is added before comparing, so the row
     * that takes the total from 500 to 501 fails. Because the sets never shrink, every later row
     * that reaches this check fails too.
     */
    private String checkTotalCountLimit(ValidateContext ctx, ImportBillData billData) {
        JSONObject entryData = getEntryData(billData, ctx);
        EvaluatorData data = EvaluatorData.extract(entryData, ctx.isPersonType);

        if (data.hasInner && HRStringUtils.isNotEmpty(data.innerNumber)) {
            ctx.allInnerEmpNumbers.add(data.innerNumber);
        }
        if (data.hasOuter && HRStringUtils.isNotEmpty(data.outerPhone)) {
            ctx.allOuterPhones.add(data.outerPhone);
        }

        int totalCount = ctx.allInnerEmpNumbers.size() + ctx.allOuterPhones.size();
        if (totalCount > MAX_EVALUATOR_COUNT) {
            return loadKDString("评价者总体数据量不能超过500", "EvaluatorRealEntryImportValidateHandler_14");
        }
        return "";
    }

    // ==================== 工具方法 ====================

    private boolean isInternalEvaluatorOnJob(String name, String number) {
        // Returns true only when hrpi_empposorgrel has a record matching the person name and
        // number together with the fixed isprimary, postype and businessstatus filter values. Any
        // query exception is logged and treated as not on job, so the row gets the not-on-job
        // message.
        try {
            DynamicObject empPosOrgRel = new HRBaseServiceHelper("hrpi_empposorgrel").queryOne("id",
                new QFilter[] {
                    new QFilter("person.name", "=", name),
                    new QFilter("person.number", "=", number),
                    new QFilter("isprimary", "=", "1"),
                    new QFilter("postype.id", "=", 1010L),
                    new QFilter("businessstatus", "=", "1")
                });
            return empPosOrgRel != null;
        } catch (Exception e) {
            LOG.warn("isInternalEvaluatorOnJob exception, name=" + name + ", number=" + number, e);
            return false;
        }
    }

    /**
     * Person key is name_number and organization key is number_name; missing parts become empty
     * strings, for example "_E001".
     */
    private String buildEvaledObjKey(JSONObject entryData, boolean isPersonType) {
        if (isPersonType) {
            return getStringValue(entryData, "pernnametxt") + "_" + getStringValue(entryData, "pernumber");
        } else {
            return getStringValue(entryData, "orgnumber") + "_" + getStringValue(entryData, "orgname");
        }
    }

    /**
     * Produces the form that is stored back into the row and used as cache and map key. A number
     * without a leading plus gets "+86-" prepended, so "13800000000" becomes "+86-13800000000". A
     * plus-prefixed number without a dash gets a dash after its country code, the shortest known
     * calling code, else three leading digits, so "+8613800000000" becomes "+86-13800000000". It
     * is left alone when nothing follows those digits or no digit follows the plus. Dashed numbers
     * pass through unchanged, so a second application changes nothing.
     */
    private static String normalizePhone(String phone) {
        if (HRStringUtils.isEmpty(phone)) {
            return phone;
        }
        String trimmed = phone.trim();
        // 纯手机号（无+开头）：补 +86-
        if (!trimmed.startsWith("+")) {
            return "+86-" + trimmed;
        }
        // 有+但无-：尝试启发式补连字符
        int dashIdx = trimmed.indexOf('-');
        if (dashIdx < 0) {
            String afterPlus = trimmed.substring(1);
            int ccEnd = 0;
            while (ccEnd < afterPlus.length() && ccEnd < 3 && Character.isDigit(afterPlus.charAt(ccEnd))) {
                ccEnd++;
                if (PhoneNumberUtil.getInstance().getSupportedCallingCodes().contains(Integer.valueOf(afterPlus.substring(0, ccEnd)))) {
                    break;
                }
            }
            if (ccEnd > 0 && ccEnd < afterPlus.length()) {
                trimmed = "+" + afterPlus.substring(0, ccEnd) + "-" + afterPlus.substring(ccEnd);
            }
        }
        return trimmed;
    }

    /**
     * Looks up the trimmed phone in the cache filled by preVerifyPhones. On a miss it makes a
     * single-number call and caches the outcome. An exception returns false without caching, so
     * the next call for that phone tries again.
     */
    private boolean isValidPhone(String phone) {
        if (HRStringUtils.isEmpty(phone)) {
            return false;
        }
        Boolean cached = phoneVerifyCache.get(phone.trim());
        if (cached != null) {
            return cached;
        }
        try {
            List<TelephoneVerifyResult> results =
                I18nServiceHelper.batchVerifyTelephoneNumber(Collections.singletonList(phone.trim()));
            boolean ok = results != null && !results.isEmpty() && results.get(0).isVerifySuccess();
            phoneVerifyCache.put(phone.trim(), ok);
            return ok;
        } catch (Exception e) {
            LOG.warn("isValidPhone exception ->", e);
            return false;
        }
    }

    /**
     * Normalizes every row's outer phone, writes it back when it changed, and verifies the
     * distinct set in one batch call. Results are matched to phones by list index; a null or
     * shorter result list leaves the remaining phones uncached. A failed batch is logged and
     * leaves the cache empty, after which isValidPhone verifies phones one at a time.
     */
    private void preVerifyPhones(List<ImportBillData> billDataList, ValidateContext ctx) {
        Set<String> phoneSet = new HashSet<>();
        for (ImportBillData billData : billDataList) {
            JSONObject entryData = getEntryData(billData, ctx);
            String phoneKey = ctx.isPersonType ? "outerevalphone" : "outerevalorgphone";
            String phone = getStringValue(entryData, phoneKey);
            if (HRStringUtils.isNotEmpty(phone)) {
                String normalized = normalizePhone(phone);
                if (!normalized.equals(phone)) {
                    entryData.put(phoneKey, normalized);
                }
                phoneSet.add(normalized);
            }
        }
        if (phoneSet.isEmpty()) {
            return;
        }
        try {
            List<String> phoneList = new ArrayList<>(phoneSet);
            List<TelephoneVerifyResult> results = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
            for (int i = 0; i < phoneList.size() && i < (results == null ? 0 : results.size()); i++) {
                LOG.warn("EvaluatorRealEntryImportValidateHandler#preVerifyPhones index:{} result : {}", i,
                    results.get(i).getVerifyResult() != null ? results.get(i).getVerifyResult().get("message") : "");
                phoneVerifyCache.put(phoneList.get(i), results.get(i).isVerifySuccess());
            }
        } catch (Exception e) {
            LOG.warn("preVerifyPhones exception", e);
        }
    }

    /**
     * Reads the phones already normalized by preVerifyPhones and queries hrpi_percontact for them
     * with a single "in" filter; each stored phone that matches is trimmed and added to
     * ctx.internalConflictPhones. A failed query is logged and leaves the set empty, so no row
     * gets the internal-clash message.
     */
    private void preCollectInternalPhoneConflicts(List<ImportBillData> billDataList, ValidateContext ctx) {
        Set<String> phoneSet = new HashSet<>();
        for (ImportBillData billData : billDataList) {
            JSONObject entryData = getEntryData(billData, ctx);
            String phoneKey = ctx.isPersonType ? "outerevalphone" : "outerevalorgphone";
            String phone = getStringValue(entryData, phoneKey);
            if (HRStringUtils.isNotEmpty(phone)) {
                phoneSet.add(phone);
            }
        }
        if (phoneSet.isEmpty()) {
            return;
        }
        try {
            DynamicObject[] percontacts = new HRBaseServiceHelper("hrpi_percontact").query("phone",
                new QFilter[] { new QFilter("phone", "in", phoneSet.toArray()) });
            for (DynamicObject pc : percontacts) {
                String p = pc.getString("phone");
                if (HRStringUtils.isNotEmpty(p)) {
                    ctx.internalConflictPhones.add(p.trim());
                }
            }
        } catch (Exception e) {
            LOG.warn("preCollectInternalPhoneConflicts exception", e);
        }
    }

    /**
     * Blank is invalid; the value is trimmed before the format check.
     */
    private boolean isValidEmail(String email) {
        return HRStringUtils.isNotEmpty(email) && StringUtils.isEmail(email.trim());
    }

    /**
     * Collects object keys from the current form's entry rows, using the same separator and field
     * order as buildEvaledObjKey. An empty result, with no form or no rows, turns the object check
     * in validateOneRow off.
     */
    private Set<String> getValidEvaledObjKeys(boolean isPersonType) {
        Set<String> keys = new HashSet<>();
        if (formView == null) {
            return keys;
        }
        String entryKey = isPersonType ? ENTRY_ENTITY_PER : ENTRY_ENTITY_ORG;
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity(entryKey);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return keys;
        }
        for (DynamicObject obj : entryEntity) {
            if (isPersonType) {
                keys.add(obj.getString("pername") + "_" + obj.getString("pernumber"));
            } else {
                keys.add(obj.getString("orgnumber") + "_" + obj.getString("orgname"));
            }
        }
        return keys;
    }

    /**
     * 收集 Excel 中覆盖的 (objKey_evalBodyName) 组合集合，
     * 初始化已有评价者数量及 preCollectExistingEvaluators 时需跳过它们。
     */
    private Set<String> collectExcelCoveredObjBodyKeys(List<ImportBillData> billDataList, ValidateContext ctx) {
        // Rows without a body name are left out, so when bodies are off the set is empty and no
        // existing group is skipped. Keys look like "name1_E001_A".
        Set<String> coveredKeys = new HashSet<>();
        for (ImportBillData billData : billDataList) {
            JSONObject entryData = getEntryData(billData, ctx);
            String objKey = buildEvaledObjKey(entryData, ctx.isPersonType);
            String evalBodyName = getEvalBodyName(entryData, ctx);
            if (HRStringUtils.isNotEmpty(evalBodyName)) {
                coveredKeys.add(objKey + "_" + evalBodyName);
            }
        }
        return coveredKeys;
    }

    /**
     * 预加载已保存的内部/外部评价者到 objBodyEvaluatorMap，供跨评价主体唯一性校验使用。
     * 跳过 excelCoveredKeys 中已被 Excel 覆盖的 (objKey_evalBodyName) 组合——
     * 它们的评价者由 validateOneRow 逐行处理并写入 objBodyEvaluatorMap，无需预加载。
     */
    private void preCollectExistingEvaluators(ValidateContext ctx, Set<String> excelCoveredKeys) {
        // Finds the current content row in the parent form by the id stored in this form's page
        // cache, then maps each saved evaluator row to its object key through the object info
        // sub-entry. Saved rows without a body name are skipped. Inner evaluators add "inner_"
        // plus employee number. Outer evaluators are listed by id in outevaluator_tag and become
        // "outer_" plus phone; ids with no known phone are dropped. Any exception is logged and
        // keeps whatever was already loaded.
        if (formView == null) {
            return;
        }
        try {
            IFormView parentView = formView.getParentView();
            if (parentView == null) {
                return;
            }

            String contentEntryEntityId = formView.getPageCache().get("contententryentityid");
            DynamicObjectCollection contentsEntry =
                parentView.getModel().getEntryEntity("contententryentity");
            if (contentsEntry == null || HRStringUtils.isEmpty(contentEntryEntityId)) {
                return;
            }

            DynamicObject currentContent = null;
            for (DynamicObject content : contentsEntry) {
                if (contentEntryEntityId.equals(content.getString("id"))) {
                    currentContent = content;
                    break;
                }
            }
            if (currentContent == null) {
                return;
            }

            Map<String, String> evaledObjKeyMap = buildEvaledObjIdToKeyMap(currentContent, ctx.isPersonType);

            DynamicObjectCollection evaluatorRealSubEntry =
                currentContent.getDynamicObjectCollection("evaluatorrealsubentry");
            if (evaluatorRealSubEntry == null || evaluatorRealSubEntry.isEmpty()) {
                return;
            }

            // 构建外部评价者 ID → 手机号映射（outevaluator_tag 存的是 ID）
            Map<String, String> outerIdToPhoneMap = buildOuterIdToPhoneMap(currentContent);

            for (DynamicObject evalReal : evaluatorRealSubEntry) {
                String evaledObjId = nullSafe(evalReal.getString("evaledobj"));
                String objKey = nullSafe(evaledObjKeyMap.get(evaledObjId));

                String evalBodyName = "";
                DynamicObject evalbody = evalReal.getDynamicObject("evalbody");
                if (evalbody != null) {
                    evalBodyName = nullSafe(evalbody.getString("name"));
                }
                if (HRStringUtils.isEmpty(evalBodyName)) {
                    continue;
                }

                // 跳过已被 Excel 覆盖的 (objKey_evalBodyName) 组合，避免预加载数据干扰跨主体校验
                String coveredKey = objKey + "_" + evalBodyName;
                if (excelCoveredKeys.contains(coveredKey)) {
                    continue;
                }

                Set<String> evaluatorKeys = ctx.objBodyEvaluatorMap
                    .computeIfAbsent(objKey, k -> new HashMap<>())
                    .computeIfAbsent(evalBodyName, k -> new HashSet<>());

                // 内部评价者（通过工号）
                DynamicObjectCollection inevaluatorCol = evalReal.getDynamicObjectCollection("inevaluator");
                if (inevaluatorCol != null) {
                    for (DynamicObject inner : inevaluatorCol) {
                        String empNumber = inner.getString("fbasedataid.empnumber");
                        if (HRStringUtils.isNotEmpty(empNumber)) {
                            evaluatorKeys.add("inner_" + empNumber);
                        }
                    }
                }

                // 外部评价者（outevaluator_tag 存的是 ID，需通过映射转换为手机号）
                String outerIds = evalReal.getString("outevaluator_tag");
                // A tag holding a single space is treated like an empty one.
                if (HRStringUtils.isNotEmpty(outerIds) && !" ".equals(outerIds)) {
                    for (String id : outerIds.split(",")) {
                        String trimId = id.trim();
                        String phone = outerIdToPhoneMap.get(trimId);
                        if (HRStringUtils.isNotEmpty(phone)) {
                            evaluatorKeys.add("outer_" + phone);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("preCollectExistingEvaluators exception", e);
        }
    }

    /**
     * 构建外部评价者 ID → 手机号映射。
     * outevaluator_tag 存储的是评价者 ID（逗号分隔），需映射为手机号与 Excel 中的 key 格式对齐。
     */
    private Map<String, String> buildOuterIdToPhoneMap(DynamicObject currentContent) {
        // Keys are outsider ids and values are trimmed phones; outsiders missing either are
        // skipped, and a repeated id keeps the last phone seen.
        Map<String, String> map = new HashMap<>();
        DynamicObjectCollection realOutsiderSubEntry =
            currentContent.getDynamicObjectCollection("realoutsidersubentry");
        if (realOutsiderSubEntry == null) {
            return map;
        }
        for (DynamicObject outsider : realOutsiderSubEntry) {
            String id = outsider.getString("id");
            String phone = outsider.getString("evalorouttel");
            if (HRStringUtils.isNotEmpty(id) && HRStringUtils.isNotEmpty(phone)) {
                map.put(id, phone.trim());
            }
        }
        return map;
    }

    /**
     * 从父页面 realoutsidersubentry 构建外部评价者唯一性判定所需的数据。
     * 收集当前内容下已关联的外部评价者，并记录其所属的被测评对象(+评价主体)。
     */
    private PageOuterEvaluatorData buildPageOuterEvaluatorMaps(boolean isPersonType, boolean needEvalBody) {
        // Makes two passes over the current content row. First, every id in each saved row's
        // outevaluator_tag is tied to that row's object key, with "_" plus body id when bodies are
        // on. Then the outsiders whose ids were collected are indexed by trimmed phone and email,
        // each with its fingerprint and object key. When an id or phone repeats, the last one seen
        // wins. A missing parent form, cache id or sub-entry returns what was filled so far, as
        // does a logged exception.
        PageOuterEvaluatorData data = new PageOuterEvaluatorData();
        if (formView == null) {
            return data;
        }
        try {
            IFormView parentView = formView.getParentView();
            if (parentView == null) {
                return data;
            }

            String contentEntryEntityId = formView.getPageCache().get("contententryentityid");
            if (HRStringUtils.isEmpty(contentEntryEntityId)) {
                return data;
            }
            DynamicObjectCollection contentsEntry =
                parentView.getModel().getEntryEntity("contententryentity");
            if (contentsEntry == null) {
                return data;
            }

            DynamicObject currentContent = null;
            for (DynamicObject content : contentsEntry) {
                if (contentEntryEntityId.equals(content.getString("id"))) {
                    currentContent = content;
                    break;
                }
            }
            if (currentContent == null) {
                return data;
            }

            // 第一步：从 evaluatorrealsubentry 收集已关联的 outevaluator_tag (ID) 及其所属 对象(+主体)
            DynamicObjectCollection evaluatorRealSubEntry =
                currentContent.getDynamicObjectCollection("evaluatorrealsubentry");
            if (evaluatorRealSubEntry == null || evaluatorRealSubEntry.isEmpty()) {
                return data;
            }

            Set<String> outerIdSet = new HashSet<>();
            Map<String, String> evaledObjKeyMap = buildEvaledObjIdToKeyMap(currentContent, isPersonType);
            Map<String, String> outerIdToObjKeyMap = new HashMap<>();

            for (DynamicObject evalReal : evaluatorRealSubEntry) {
                String evaledObjId = nullSafe(evalReal.getString("evaledobj"));
                String objKey = nullSafe(evaledObjKeyMap.get(evaledObjId));
                if (needEvalBody) {
                    Object body = evalReal.get("evalbody");
                    // A body value that is not a DynamicObject yields an empty id, giving a key
                    // that ends in "_".
                    String bodyId = (body instanceof DynamicObject)
                        ? ((DynamicObject)body).getString("id") : "";
                    objKey = objKey + "_" + nullSafe(bodyId);
                }
                String outerIds = evalReal.getString("outevaluator_tag");
                if (HRStringUtils.isNotEmpty(outerIds) && !" ".equals(outerIds)) {
                    for (String id : outerIds.split(",")) {
                        String trimId = id.trim();
                        if (HRStringUtils.isNotEmpty(trimId)) {
                            outerIdSet.add(trimId);
                            outerIdToObjKeyMap.put(trimId, objKey);
                        }
                    }
                }
            }

            if (outerIdSet.isEmpty()) {
                return data;
            }

            // 第二步：从 realoutsidersubentry 按 ID 加载已关联的外部评价者
            DynamicObjectCollection realOutsiderSubEntry =
                currentContent.getDynamicObjectCollection("realoutsidersubentry");
            if (realOutsiderSubEntry == null) {
                return data;
            }

            for (DynamicObject outsider : realOutsiderSubEntry) {
                String outsiderId = outsider.getString("id");
                if (!outerIdSet.contains(outsiderId)) {
                    continue;
                }
                String phone = outsider.getString("evalorouttel");
                String email = outsider.getString("evaloroutemail");
                String identity = buildOutsiderIdentity(outsider);
                String objKey = nullSafe(outerIdToObjKeyMap.get(outsiderId));

                if (HRStringUtils.isNotEmpty(phone)) {
                    data.phoneIdentityMap.put(phone.trim(), identity);
                    data.phoneObjKeyMap.put(phone.trim(), objKey);
                }
                if (HRStringUtils.isNotEmpty(email)) {
                    data.emailIdentityMap.put(email.trim(), identity);
                    data.emailObjKeyMap.put(email.trim(), objKey);
                }
            }
        } catch (Exception e) {
            LOG.warn("buildPageOuterEvaluatorMaps exception", e);
        }
        return data;
    }

    /**
     * 构建 evaledObjId → evaledObjKey 的映射。
     * 从 currentContent 的 objinfopersubentry/objinfoorgsubentry 中读取。
     */
    private Map<String, String> buildEvaledObjIdToKeyMap(DynamicObject currentContent, boolean isPersonType) {
        // Maps each object info row's id to name_number for persons or number_name for
        // organizations, with null parts as empty strings; rows with an empty id are skipped.
        Map<String, String> map = new HashMap<>();
        if (currentContent == null) {
            return map;
        }
        String entryKey = isPersonType ? "objinfopersubentry" : "objinfoorgsubentry";
        DynamicObjectCollection objInfoEntry = currentContent.getDynamicObjectCollection(entryKey);
        if (objInfoEntry == null || objInfoEntry.isEmpty()) {
            return map;
        }
        for (DynamicObject obj : objInfoEntry) {
            String id = nullSafe(obj.getString("id"));
            String objKey;
            if (isPersonType) {
                objKey = nullSafe(obj.getString("pername")) + "_" + nullSafe(obj.getString("pernumber"));
            } else {
                objKey = nullSafe(obj.getString("orgnumber")) + "_" + nullSafe(obj.getString("orgname"));
            }
            if (HRStringUtils.isNotEmpty(id)) {
                map.put(id, objKey);
            }
        }
        return map;
    }

    /**
     * 外部评价者身份指纹：将全部 6 个评价者信息字段拼接，用于判断同手机号/邮箱的评价者是否完全一致。
     */
    private String buildOutsiderIdentity(DynamicObject outsider) {
        // The field order must stay name|phone|email|company|dept|position, the same as
        // EvaluatorData.buildIdentity, or page and file fingerprints would never compare equal.
        return nullSafe(outsider.getString("evaloroutname")) + "|"
            + nullSafe(outsider.getString("evalorouttel")) + "|"
            + nullSafe(outsider.getString("evaloroutemail")) + "|"
            + nullSafe(outsider.getString("evaloroutcompany")) + "|"
            + nullSafe(outsider.getString("evaloroutadminorg")) + "|"
            + nullSafe(outsider.getString("evaloroutjob"));
    }

    private String buildPageEntryObjKey(DynamicObject entry, boolean isPersonType, boolean needEvalBody) {
        String objKey;
        if (isPersonType) {
            objKey = nullSafe(entry.getString("pername")) + "_" + nullSafe(entry.getString("pernumber"));
        } else {
            objKey = nullSafe(entry.getString("orgnumber")) + "_" + nullSafe(entry.getString("orgname"));
        }
        if (needEvalBody) {
            String bodyField = isPersonType ? "evalbody" : "evalbodyorg";
            Object body = entry.get(bodyField);
            String bodyId = (body instanceof DynamicObject)
                ? ((DynamicObject)body).getString("id") : "";
            objKey = objKey + "_" + nullSafe(bodyId);
        }
        return objKey;
    }

    private String buildIdentity(DynamicObject entry, OuterFieldKeys keys) {
        return nullSafe(entry.getString(keys.name)) + "|"
            + nullSafe(entry.getString(keys.phone)) + "|"
            + nullSafe(entry.getString(keys.email)) + "|"
            + nullSafe(entry.getString(keys.company)) + "|"
            + nullSafe(entry.getString(keys.dept)) + "|"
            + nullSafe(entry.getString(keys.position));
    }

    /**
     * Returns a trimmed value, or "" for a null object, null key or missing value, so callers can
     * test for emptiness without null checks.
     */
    private String getStringValue(JSONObject json, String key) {
        if (json == null || key == null) {
            return "";
        }
        String value = json.getString(key);
        return value != null ? value.trim() : "";
    }

    private String nullSafe(String value) {
        return value != null ? value : "";
    }

    /**
     * Looks up the localized message by resource key under PROJECT_NAME, falling back to the given
     * text.
     */
    private String loadKDString(String defaultMsg, String resKey) {
        return ResManager.loadKDString(defaultMsg, resKey, PROJECT_NAME);
    }

    private void writeLog(ImportBillData billData, StringJoiner errorInfo, ImportLog importLog) {
        String errorString = errorInfo.toString();
        if (HRStringUtils.isNotEmpty(errorString)) {
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errorString);
        }
    }

    // ==================== 内部数据类 ====================

    /**
     * 校验上下文数据，封装整个校验过程中共享的状态。
     */
    private static class ValidateContext {
        /**
         * Created once per validate call and passed to every row; the count sets, the file maps
         * and the cross-body map grow as rows are checked.
         */
        boolean needOuter;
        boolean needEvalBody;
        boolean isPersonType;

        /** 已有及本次导入的所有内部评价者工号（唯一，用于总数计数） */
        Set<String> allInnerEmpNumbers = new HashSet<>();
        /** 已有及本次导入的所有外部评价者手机号（唯一，用于总数计数） */
        Set<String> allOuterPhones = new HashSet<>();

        /** 有效的被测评对象 key 集合 */
        Set<String> validEvaledObjKeys;

        /** 页面已关联的外部评价者唯一性判定数据 */
        PageOuterEvaluatorData pageOuterData;

        /** Excel 已校验行的外部评价者唯一性判定映射（phone/email → identity） */
        Map<String, String> excelPhoneIdentityMap = new HashMap<>();
        Map<String, String> excelEmailIdentityMap = new HashMap<>();

        /** 跨评价主体唯一性校验：objKey → evalBodyName → 评价者标识集 */
        Map<String, Map<String, Set<String>>> objBodyEvaluatorMap = new HashMap<>();

        /** 本次导入批次中与内部人员手机号（hrpi_percontact）冲突的集合 */
        Set<String> internalConflictPhones = new HashSet<>();
    }

    /**
     * 页面已关联的外部评价者数据，分 phone/email 两个维度。
     * identity: 评价者 6 字段指纹（name|phone|email|company|dept|position），用于唯一性判定
     * objKey: 评价者所在对象(+主体)的 objKey，与 currentObjKey 相同时不视为重复
     */
    private static class PageOuterEvaluatorData {
        /**
         * Four maps keyed by trimmed phone or email. Each fingerprint map is filled together with
         * its object-key map, so a key in one has an entry in the other.
         */
        Map<String, String> phoneIdentityMap = new HashMap<>();
        Map<String, String> emailIdentityMap = new HashMap<>();
        Map<String, String> phoneObjKeyMap = new HashMap<>();
        Map<String, String> emailObjKeyMap = new HashMap<>();
    }

    /**
     * 唯一性校验上下文，封装 validateOuterEvaluator → validatePhone/EmailUniqueness 链路中共享的参数。
     */
    private static class UniquenessContext {
        /**
         * Built fresh for each outer row, but the two file maps are references to the shared maps
         * in ValidateContext.
         */
        String identity;
        String currentObjKey;
        PageOuterEvaluatorData pageOuterData;
        Map<String, String> excelPhoneMap;
        Map<String, String> excelEmailMap;
    }

    /**
     * 外部评价者字段名，根据 isPersonType 自动切换。
     */
    private static class OuterFieldKeys {
        String name;
        String phone;
        String email;
        String company;
        String dept;
        String position;

        /**
         * Field names are prefix plus suffix, for example "outereval" + "phone" = "outerevalphone"
         * for person imports and "outerevalorgphone" for organization imports; these are the same
         * keys preVerifyPhones reads.
         */
        static OuterFieldKeys of(boolean isPersonType) {
            OuterFieldKeys keys = new OuterFieldKeys();
            String prefix = isPersonType ? "outereval" : "outerevalorg";
            keys.name = prefix + "name";
            keys.phone = prefix + "phone";
            keys.email = prefix + "email";
            keys.company = prefix + "company";
            keys.dept = prefix + "dept";
            keys.position = prefix + "position";
            return keys;
        }
    }

    /**
     * 被测评对象字段名 + 错误消息，根据 isPersonType 自动切换。
     */
    private static class EvaledObjFields {
        String nameKey;
        String numberKey;
        String evalBodyKey;
        String nameEmptyMsg;
        String nameResKey;
        String numberEmptyMsg;
        String numberResKey;

        /**
         * For organizations, nameKey points at orgnumber and numberKey at orgname, each paired
         * with its matching message, so validateRequiredFields checks the same two fields that
         * buildEvaledObjKey joins.
         */
        static EvaledObjFields of(boolean isPersonType) {
            EvaledObjFields fields = new EvaledObjFields();
            if (isPersonType) {
                fields.nameKey = "pernnametxt";
                fields.numberKey = "pernumber";
                fields.evalBodyKey = "evalbody";
                fields.nameEmptyMsg = "必录字段\"*被测评对象姓名\"无数据，请维护数据后上传";
                fields.nameResKey = "EvaluatorRealEntryImportValidateHandler_20";
                fields.numberEmptyMsg = "必录字段\"*被测评对象工号\"无数据，请维护数据后上传";
                fields.numberResKey = "EvaluatorRealEntryImportValidateHandler_21";
            } else {
                fields.nameKey = "orgnumber";
                fields.numberKey = "orgname";
                fields.evalBodyKey = "evalbodyorg";
                fields.nameEmptyMsg = "必录字段\"*组织编码\"无数据，请维护数据后上传";
                fields.nameResKey = "EvaluatorRealEntryImportValidateHandler_20_org";
                fields.numberEmptyMsg = "必录字段\"*组织名称\"无数据，请维护数据后上传";
                fields.numberResKey = "EvaluatorRealEntryImportValidateHandler_21_org";
            }
            return fields;
        }
    }

    /**
     * 从 Excel 行数据中提取的评价者信息。
     */
    private static class EvaluatorData {
        /**
         * All string fields are trimmed and never null.
         */
        String innerName;
        String innerNumber;
        String outerName;
        String outerPhone;
        String outerEmail;
        String outerCompany;
        String outerDept;
        String outerPosition;
        boolean hasInner;
        boolean hasOuter;

        /**
         * Reads the inner and outer fields, normalizing the outer phone and writing it back to the
         * row so later readers see the same value. hasInner is set by either inner field. hasOuter
         * is set by name, phone or company only, so a row with just an outer email, department or
         * position counts as having no outer evaluator.
         */
        static EvaluatorData extract(JSONObject entryData, boolean isPersonType) {
            EvaluatorData data = new EvaluatorData();
            OuterFieldKeys keys = OuterFieldKeys.of(isPersonType);

            data.innerName = trim(entryData.getString(isPersonType ? "evaluatorname" : "evaluatororgname"));
            data.innerNumber = trim(entryData.getString(isPersonType ? "evaluatornumber" : "evaluatororgnumber"));

            data.outerName = trim(entryData.getString(keys.name));
            String rawPhone = trim(entryData.getString(keys.phone));
            if (!rawPhone.isEmpty()) {
                rawPhone = normalizePhone(rawPhone);
                entryData.put(keys.phone, rawPhone);
            }
            data.outerPhone = rawPhone;
            data.outerEmail = trim(entryData.getString(keys.email));
            data.outerCompany = trim(entryData.getString(keys.company));
            data.outerDept = trim(entryData.getString(keys.dept));
            data.outerPosition = trim(entryData.getString(keys.position));

            data.hasInner = HRStringUtils.isNotEmpty(data.innerName) || HRStringUtils.isNotEmpty(data.innerNumber);
            data.hasOuter = HRStringUtils.isNotEmpty(data.outerName)
                || HRStringUtils.isNotEmpty(data.outerPhone)
                || HRStringUtils.isNotEmpty(data.outerCompany);
            return data;
        }

        /**
         * Uses the same six-field order as buildOutsiderIdentity; the phone part is the normalized
         * phone.
         */
        String buildIdentity() {
            return nullTo(outerName) + "|" + nullTo(outerPhone) + "|" + nullTo(outerEmail) + "|"
                + nullTo(outerCompany) + "|" + nullTo(outerDept) + "|" + nullTo(outerPosition);
        }

        private static String trim(String s) {
            return s != null ? s.trim() : "";
        }

        private static String nullTo(String s) {
            return s != null ? s : "";
        }
    }
}
