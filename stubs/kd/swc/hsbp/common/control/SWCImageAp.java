// Replacement for the sibling module's image builder (kd.swc.hsbp): sets an image's picture and width, then builds it.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.ImageAp;

public class SWCImageAp {
    public static class Builder {
        private final ImageAp ap = new ImageAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setImageKey(String v) {
            ap.put("imageKey", v);
            return this;
        }

        public Builder setImgWidth(String v) {
            ap.put("imgWidth", v);
            return this;
        }

        public ImageAp build() {
            return ap;
        }
    }
}
