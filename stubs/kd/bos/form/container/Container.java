// Stand-in for the platform's container control: the runtime controls it holds.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.host.Out;
import kd.bos.host.Registry;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The controls it holds: at first those that the form registry's "items" names for it. */
    public List<Control> getItems() {
        JSONObject registered = view == null ? null : Registry.form(view.getFormShowParameter().getFormId()).getJSONObject("items");
        if (items.isEmpty() && registered != null && registered.getJSONArray(key) != null) {
            registered.getJSONArray(key).forEach(k -> items.add(view.getControl(k.toString())));
        }
        return items;
    }

    public void setCollapse(boolean collapse) {
        Out.print("collapse " + key + "=" + collapse);
    }
}
