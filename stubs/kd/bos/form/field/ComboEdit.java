// Stand-in for the platform's combo field: prints the items it is given.
package kd.bos.form.field;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.host.Out;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        StringJoiner line = new StringJoiner(", ", "combo " + key + "=[", "]");
        items.forEach(item -> line.add(item.getValue() + ":" + item.getCaption().getLocaleValue()));
        Out.print(line.toString());
    }
}
