// Stand-in for the platform's answers to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
