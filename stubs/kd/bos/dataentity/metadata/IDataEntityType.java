// Stand-in for the platform's entity metadata interface.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    LocaleString getDisplayName();
}
