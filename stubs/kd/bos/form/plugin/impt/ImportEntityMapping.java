// Stand-in for the platform's import column mapping of an entity: each column with its must-input flag.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public static class ColInfo {
        private final String key;
        private boolean mustInput;

        public ColInfo(String key, boolean mustInput) {
            this.key = key;
            this.mustInput = mustInput;
        }

        public String getKey() {
            return key;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }
    }
}
