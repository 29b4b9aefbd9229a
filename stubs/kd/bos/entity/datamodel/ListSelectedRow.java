// Stand-in for the platform's selected list row.
package kd.bos.entity.datamodel;

/**
 * Keeps a fixed primary key; name and number stay null until set.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String name;
    private String number;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
