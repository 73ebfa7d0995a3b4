// Stand-in for the platform's property description, as a changed field reports it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
