// Stand-in for the platform's metadata of a label built at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/**
 * Adds label properties to the metadata and builds a Label with the key.
 */
public class LabelAp extends ControlAp {
    public void setForeColor(String foreColor) {
        properties.put("foreColor", foreColor);
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width.getLocaleValue());
    }

    public void setTextAlign(String textAlign) {
        properties.put("textAlign", textAlign);
    }

    @Override
    public Control buildRuntimeControl() {
        Label label = new Label();
        label.setKey(getKey());
        return label;
    }
}
