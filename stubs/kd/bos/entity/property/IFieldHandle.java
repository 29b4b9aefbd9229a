// Stand-in for the platform's field-handle interface: a field with a caption.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {
    LocaleString getDisplayName();
}
