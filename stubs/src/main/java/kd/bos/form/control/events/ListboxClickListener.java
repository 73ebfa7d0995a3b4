// Stand-in for the listener of list box clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
