// Stand-in for the platform's listener of a button's tips.
package kd.bos.form.control.events;

public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent event);

    void afterShowTips(AfterShowTipsEvent event);
}
