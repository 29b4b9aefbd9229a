// Stand-in for the platform's common-filter column: its default values become the list's filter on that field.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    private Object[] defaultValues;
    private LocaleString caption;

    public CommonFilterColumn(String fieldName) {
        setFieldName(fieldName);
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = defaultValues;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
