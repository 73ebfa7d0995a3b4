// Stand-in for the platform's confirm button sets.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
