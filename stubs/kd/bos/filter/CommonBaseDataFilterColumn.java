// Stand-in for the platform's common filter column of a base-data field: the values it offers as combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        return getFieldName() + " mustinput=" + isMustInput() + " default=" + getDefaultValue() + " items=" + comboItems;
    }
}
