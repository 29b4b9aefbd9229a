// Replacement for the sibling module's label builder (kd.swc.hsbp): sets a label's text and style, then builds it.
package kd.swc.hsbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp {
    public static class Builder {
        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder set(String name, Object value) {
            ap.put(name, value);
            return this;
        }

        public Builder setWidth(LocaleString v) {
            return set("width", v.getLocaleValue());
        }

        public Builder setHeight(LocaleString v) {
            return set("height", v.getLocaleValue());
        }

        public Builder setGrow(int v) {
            return set("grow", v);
        }

        public Builder setShrink(int v) {
            return set("shrink", v);
        }

        public Builder setBackColor(String v) {
            return set("backColor", v);
        }

        public Builder setFontSize(int v) {
            return set("fontSize", v);
        }

        public Builder setName(String v) {
            return set("name", v);
        }

        public Builder setForeColor(String v) {
            return set("foreColor", v);
        }

        public LabelAp build() {
            return ap;
        }
    }
}
