// Stand-in for the platform's property description, as a changed field reports it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The property's place among the properties of its type; -1 when it has none. */
    default int getOrdinal() {
        return -1;
    }
}
