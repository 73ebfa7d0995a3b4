// Stand-in for the HR base layer's dynamic form plugin base.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
