// Stand-in for the platform's property metadata interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    /** The field's column name in its table: the stand-in keeps the field key. */
    default String getAlias() {
        return getName();
    }
}
