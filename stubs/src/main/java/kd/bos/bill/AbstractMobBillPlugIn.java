// Stand-in for the platform's plugin base of a mobile bill form: a form plugin of a form shown on a phone.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractFormPlugin {
}
