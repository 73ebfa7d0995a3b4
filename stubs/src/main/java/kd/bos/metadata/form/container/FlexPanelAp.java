// Stand-in for the platform's metadata of a flex panel built at run time: its layout properties.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
    public void setDirection(String direction) {
        properties.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        properties.put("alignItems", alignItems);
    }

    public void setGrow(int grow) {
        properties.put("grow", grow);
    }

    public void setShrink(int shrink) {
        properties.put("shrink", shrink);
    }

    public void setCustomeStyles(String customeStyles) {
        properties.put("customeStyles", customeStyles);
    }
}
