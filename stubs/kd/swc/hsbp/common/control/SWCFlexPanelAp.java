// Replacement for the sibling module's flex panel builder (kd.swc.hsbp): sets a panel's layout and style, then builds it.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class SWCFlexPanelAp {
    public static class Builder {
        private final FlexPanelAp ap = new FlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder set(String name, Object value) {
            ap.put(name, value);
            return this;
        }

        public Builder setDirection(String v) {
            return set("direction", v);
        }

        public Builder setJustifyContent(String v) {
            return set("justifyContent", v);
        }

        public Builder setAlignItems(String v) {
            return set("alignItems", v);
        }

        public Builder setGrow(int v) {
            return set("grow", v);
        }

        public Builder setShrink(int v) {
            return set("shrink", v);
        }

        public Builder setWidth(String v) {
            return set("width", v);
        }

        public Builder setHeight(String v) {
            return set("height", v);
        }

        public Builder setMarginTop(String v) {
            return set("marginTop", v);
        }

        public Builder setMarginBottom(String v) {
            return set("marginBottom", v);
        }

        public Builder setPaddingTop(String v) {
            return set("paddingTop", v);
        }

        public Builder setPaddingBottom(String v) {
            return set("paddingBottom", v);
        }

        public Builder setPaddingLeft(String v) {
            return set("paddingLeft", v);
        }

        public Builder setPaddingRight(String v) {
            return set("paddingRight", v);
        }

        public Builder setRadius(String v) {
            return set("radius", v);
        }

        public Builder setClickable(boolean v) {
            return set("clickable", v);
        }

        public Builder setBackColor(String v) {
            return set("backColor", v);
        }

        public Builder setBorderTop(String v) {
            return set("borderTop", v);
        }

        public Builder setBorderBottom(String v) {
            return set("borderBottom", v);
        }

        public Builder setBorderLeft(String v) {
            return set("borderLeft", v);
        }

        public Builder setBorderRight(String v) {
            return set("borderRight", v);
        }

        public Builder setWrap(boolean v) {
            return set("wrap", v);
        }

        public Builder setOverflow(String v) {
            return set("overflow", v);
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
