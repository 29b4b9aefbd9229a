// Replacement for the HR import framework's log: error messages per sheet and row.
package kd.hr.impt.common.dto;

import java.util.concurrent.ConcurrentHashMap;

public class ImportLog {
    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();

    /** An error on a whole bill: written against its first row. */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        writeRowLog(sheetName, startIndex, endIndex, startIndex, message);
    }

    /** An error on one row (excelIndex) of a bill that spans startIndex..endIndex. */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, Integer excelIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(excelIndex == null ? startIndex : excelIndex, k -> new ImportRowErrorLog()).getErrors().add(message);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /** Whether any row of startIndex..endIndex in the sheet has an error. */
    public boolean hasError(String sheetName, int startIndex, int endIndex) {
        ConcurrentHashMap<Integer, ImportRowErrorLog> rows = rowErrors.get(sheetName);
        return rows != null && rows.keySet().stream().anyMatch(i -> i >= startIndex && i <= endIndex);
    }
}
