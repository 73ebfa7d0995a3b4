package kd.sihc.soeem.business.formservice.evalonline.draw;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.sihc.soeem.business.formservice.EvalOnlineButtonFormService;
import kd.sihc.soeem.business.formservice.evalonline.PaperPageHelper;
import kd.sihc.soeem.business.formservice.evalonline.pagecomposite.EvalDyFieldKeys;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The paper of one evaluated object (every indicator of the content, form soeem_evalonlinepc_group)
 * or of one indicator (every evaluated object, soeem_evalonlinepc_mul), drawn at run time from the
 * show parameter: one field a line, typed by the indicator, filled with the saved answers.
 */
public class EvalPaperDraw {
    /** One line of the paper: an indicator answered for one evaluated object. */
    private static final class Line {
        private final DynamicObject indicator;
        private final long objId;
        private final String key;
        private final String caption;
        private final List<DynamicObject> options;

        private Line(DynamicObject indicator, long objId, long keyId, String caption, List<DynamicObject> options) {
            this.indicator = indicator;
            this.objId = objId;
            this.key = EvalDyFieldKeys.prefix(indicator.getString("indicatortype")) + keyId;
            this.caption = caption;
            this.options = options == null ? Collections.emptyList() : options;
        }

        private String reasonKey() {
            boolean limited = indicator.get("needresscorebelow") != null || indicator.get("needresscorehigh") != null;
            return EvalDyFieldKeys.isNumericKey(key) && limited ? EvalDyFieldKeys.REASON + key.substring(key.indexOf('_') + 1) : null;
        }

        /** The computed total score of the content: shown, never typed in. */
        private boolean isTotal() {
            return EvalOnlineButtonFormService.isTotal(indicator);
        }
    }

    private final List<Line> lines = new ArrayList<>();
    private final Map<Long, ResultObjectDTO> saved;
    private final boolean readOnly;
    private final int scoreAccuracy;
    private final boolean objectPaper;
    private final long paperId;
    private DynamicObjectType entityType;

    @SuppressWarnings("unchecked")
    EvalPaperDraw(FormShowParameter parameter) {
        readOnly = parameter.getStatus() == OperationStatus.VIEW;
        Object accuracy = parameter.getCustomParam("scoreaccuracy");
        scoreAccuracy = accuracy == null ? 0 : Integer.parseInt(accuracy.toString());
        Map<Long, ResultObjectDTO> results = read(parameter, "evalSubResultEntry");
        saved = results == null ? Collections.emptyMap() : results;
        objectPaper = parameter.getCustomParam("indicator") == null;
        if (objectPaper) {
            long objId = Long.parseLong(parameter.getCustomParam("evnlonobjid").toString());
            paperId = objId;
            List<Pair<String, List<DynamicObject>>> groups = read(parameter, "indicatorlist");
            Map<Long, List<DynamicObject>> options = read(parameter, "optionmap");
            for (Pair<String, List<DynamicObject>> group : groups) {
                for (DynamicObject indicator : group.getValue()) {
                    lines.add(new Line(indicator, objId, indicator.getLong("id"), indicator.getString("indicatorname"),
                            options.get(indicator.getLong("id"))));
                }
            }
        } else {
            DynamicObject indicator = read(parameter, "indicator");
            paperId = indicator.getLong("id");
            List<DynamicObject> objects = read(parameter, "paramdyn");
            List<DynamicObject> options = read(parameter, "optionmap");
            String name = "10".equals(parameter.getCustomParam("evaledobjtype")) ? "pername" : "orgname";
            for (DynamicObject object : objects) {
                lines.add(new Line(indicator, object.getLong("id"), object.getLong("id"), object.getString(name), options));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(FormShowParameter parameter, String key) {
        return (T) SerializationUtils.deSerializeFromBase64((String) parameter.getCustomParam(key));
    }

    /** The id a saved answer is kept under: the indicator on an object's paper, the object on an indicator's. */
    private long savedKey(Line line) {
        return EvalDyFieldKeys.idOf(line.key);
    }

    public void handleLoadCustomControlMetas(LoadCustomControlMetasArgs e) {
        for (Line line : lines) {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("key", line.key);
            meta.put("caption", line.caption);
            List<String> options = new ArrayList<>();
            String value = line.key.startsWith(EvalDyFieldKeys.SINGLE) ? "optsindicaseq" : "id";
            line.options.forEach(option -> options.add(option.getString(value) + ":" + option.getString("optname")));
            meta.put("options", options);
            e.getItems().add(meta);
        }
    }

    public void handleOnGetControl(IFormView view, OnGetControlArgs e) {
        // the drawn fields are fields of the drawn entity type; the view finds their controls itself
    }

    /** Adds a field a line, typed by its indicator, and a reason field to scores with limits. */
    public void handleGetEntityType(GetEntityTypeEventArgs e) {
        DynamicObjectType original = e.getOriginalEntityType();
        entityType = new DynamicObjectType(original.getName(), true);
        original.fields().forEach(entityType::addField);
        original.entries().forEach(entityType::addEntry);
        for (Line line : lines) {
            entityType.addField(line.key, EvalDyFieldKeys.isNumericKey(line.key) ? "decimal" : "text");
            if (line.reasonKey() != null) {
                entityType.addField(line.reasonKey(), "text");
            }
        }
        e.setNewEntityType(entityType);
    }

    /** The new paper holds the saved answers. */
    public void handleCreateNewData(IDataModel model, BizDataEventArgs e) {
        DynamicObject data = new DynamicObject(entityType);
        for (Line line : lines) {
            ResultObjectDTO result = saved.get(savedKey(line));
            if (result == null) {
                continue;
            }
            data.set(line.key, value(line, result));
            if (line.reasonKey() != null) {
                data.set(line.reasonKey(), result.getReason());
            }
        }
        e.setDataEntity(data);
    }

    private static Object value(Line line, ResultObjectDTO result) {
        switch (line.key.substring(0, line.key.indexOf('_') + 1)) {
            case EvalDyFieldKeys.NUMERIC:
                return result.getNumerical();
            case EvalDyFieldKeys.SINGLE:
                return result.getSingleChoice();
            case EvalDyFieldKeys.MULTIPLE:
                return result.getMultipleChoice();
            default:
                return result.getTextResult();
        }
    }

    /** A paper opened to be viewed, and the computed total, take no input. */
    public void handleAfterCreateNewData(IFormView view) {
        for (Line line : lines) {
            if (readOnly || line.isTotal()) {
                view.setEnable(Boolean.FALSE, line.key);
            }
        }
    }

    public void handleBeforeBindData(IFormView view) {
        for (Line line : lines) {
            if (line.reasonKey() != null) {
                handleShowReasonEdit(view, line.key, view.getModel().getValue(line.key));
            }
        }
    }

    /**
     * An answer goes to the evaluation page at once, into its answers of the content shown; the page then
     * computes the total score again (its caltolscore), so the card's total follows each answer.
     */
    public void handlePropertyChanged(IFormView view, PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (EvalDyFieldKeys.isNumericKey(key)) {
            handleShowReasonEdit(view, key, e.getChangeSet()[0].getNewValue());
        }
        IFormView page = view.getParentView();
        if (page != null) {
            PaperPageHelper.record(page, view, Long.parseLong(page.getModel().getDataEntity().getString("concombo")));
            page.invokeOperation("caltolscore");
        }
    }

    /** Asks for a reason when the score is below or above the indicator's limits. */
    public void handleShowReasonEdit(IFormView view, String key, Object value) {
        for (Line line : lines) {
            if (line.key.equals(key) && line.reasonKey() != null) {
                BigDecimal score = value == null ? null : new BigDecimal(value.toString());
                BigDecimal below = line.indicator.getBigDecimal("needresscorebelow");
                BigDecimal high = line.indicator.getBigDecimal("needresscorehigh");
                boolean ask = score != null && (below != null && score.compareTo(below) < 0 || high != null && score.compareTo(high) > 0);
                view.setVisible(ask, line.reasonKey());
            }
        }
    }

    /** The answers on the paper, one a line, the computed total left out. */
    public List<ResultObjectDTO> readResults(IDataModel model) {
        List<ResultObjectDTO> results = new ArrayList<>(lines.size());
        for (Line line : lines) {
            if (line.isTotal()) {
                continue;
            }
            ResultObjectDTO result = PaperPageHelper.newResult(line.objId, line.indicator);
            Object value = model.getValue(line.key);
            String text = value == null || "".equals(value) ? null : value.toString();
            switch (line.key.substring(0, line.key.indexOf('_') + 1)) {
                case EvalDyFieldKeys.NUMERIC:
                    result.setNumerical(text == null ? null : new BigDecimal(text));
                    break;
                case EvalDyFieldKeys.SINGLE:
                    result.setSingleChoice(text);
                    line.options.stream().filter(option -> text != null && text.equals(option.getString("optsindicaseq")))
                            .findFirst().ifPresent(option -> result.setNumerical(option.getBigDecimal("optscore")));
                    break;
                case EvalDyFieldKeys.MULTIPLE:
                    result.setMultipleChoice(text);
                    break;
                default:
                    result.setTextResult(text);
                    break;
            }
            if (line.reasonKey() != null) {
                result.setReason((String) model.getValue(line.reasonKey()));
            }
            results.add(result);
        }
        return results;
    }

    /** Shows a total score on the paper's total line, at the content's precision. */
    public void setTotal(IFormView view, BigDecimal total) {
        for (Line line : lines) {
            if (line.isTotal()) {
                view.getModel().setValue(line.key, total == null ? null : total.setScale(scoreAccuracy, BigDecimal.ROUND_DOWN));
            }
        }
    }

    /** The object of an object's paper, or the indicator of an indicator's paper. */
    public long getPaperId() {
        return paperId;
    }

    public boolean isObjectPaper() {
        return objectPaper;
    }

    public String[] getKeys() {
        return lines.stream().map(line -> line.key).toArray(String[]::new);
    }
}
