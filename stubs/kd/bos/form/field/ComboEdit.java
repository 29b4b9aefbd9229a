// Stand-in for the platform's combo field control: the items it offers.
package kd.bos.form.field;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.host.Out;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        StringJoiner j = new StringJoiner(", ", "[", "]");
        items.forEach(i -> j.add(i.getValue() + ":" + i.getCaption()));
        Out.print("comboitems " + key + "=" + j);
    }
}
