// Replacement for the sibling module's calculation data types, each with the data-type record ids it matches.
package kd.swc.hsbp.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum CalDataTypeEnum {
    DATE("Date", 1050L),
    BIGDECIMAL("BigDecimal", 1010L, 1020L, 1040L),
    STRING("String", 1030L);

    private final String code;
    private final Long[] typeIds;

    CalDataTypeEnum(String code, Long... typeIds) {
        this.code = code;
        this.typeIds = typeIds;
    }

    public String getCode() {
        return code;
    }

    public Set<Long> getMatchTypeIdSet() {
        return new HashSet<>(Arrays.asList(typeIds));
    }
}
