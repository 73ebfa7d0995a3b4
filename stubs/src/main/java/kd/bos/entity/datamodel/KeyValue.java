// Stand-in for the platform's caption of an exported column: its key, its caption (or a nested KeyValue),
// extra data such as its format, and its position.
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public int seq;

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }
}
