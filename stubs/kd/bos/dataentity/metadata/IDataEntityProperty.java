// Stand-in for the platform's property metadata interface.
package kd.bos.dataentity.metadata;

<<<<<<< HEAD
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
=======
public interface IDataEntityProperty extends IMetadata {
    @Override
>>>>>>> main
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
