<<<<<<< HEAD
// Stand-in for the platform's combo item of a field's metadata: a value and its name.
=======
// Stand-in for the platform's combo value of a field: a value and its name.
>>>>>>> main
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
<<<<<<< HEAD
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
=======
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
>>>>>>> main
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

<<<<<<< HEAD
    public LocaleString getName() {
        return name;
    }
=======
    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
>>>>>>> main
}
