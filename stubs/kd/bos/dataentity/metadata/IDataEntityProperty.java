// Stand-in for the platform's property metadata interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    IDataEntityType getParent();
}
