// Stand-in for the platform's plugin base of a mobile form.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
