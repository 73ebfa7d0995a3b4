// Stand-in for the platform's kinds of confirm dialog.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
