// Replacement for the HR import framework's error log of one sheet row: the messages written against it.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog {
    private final List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }
}
