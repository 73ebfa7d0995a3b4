// Stand-in for the listener that hears before a basedata field's picker (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
