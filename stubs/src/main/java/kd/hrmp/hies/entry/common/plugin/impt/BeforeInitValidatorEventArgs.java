// Stand-in for the event before the validators of an entry import are set up: a plugin hands in its own.
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class BeforeInitValidatorEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new LinkedHashMap<>();

    public BeforeInitValidatorEventArgs(IFormView view) {
        super(view);
    }

    public IFormView getFormView() {
        return (IFormView) getSource();
    }

    public void setValidator(EntryValidatorEnum kind, AbstractEntryValidateHandler validator) {
        validators.put(kind, validator);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return validators;
    }
}
