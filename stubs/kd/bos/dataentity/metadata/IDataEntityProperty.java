// Stand-in for the platform's property metadata interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();
}
