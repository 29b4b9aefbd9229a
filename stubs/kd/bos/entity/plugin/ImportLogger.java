// Stand-in for the platform's import log: messages per sheet row, and the rows marked failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private final Set<Integer> failed = new LinkedHashSet<>();
    private int current;

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLogger log(Integer rowIndex, String message) {
        current = rowIndex;
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(message));
        return this;
    }

    public ImportLogger fail() {
        failed.add(current);
        return this;
    }

    /** Stand-in only: the rows marked failed. */
    public Set<Integer> getFailed() {
        return failed;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
