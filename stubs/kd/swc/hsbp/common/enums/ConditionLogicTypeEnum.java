// Replacement for the sibling module's logic between fetch conditions: and, or, or a custom expression.
package kd.swc.hsbp.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public enum ConditionLogicTypeEnum {
    AND("1", "and", "并且"),
    OR("2", "or", "或者"),
    CUST("3", "", "自定义");

    private final String code;
    private final String word;
    private final String desc;

    ConditionLogicTypeEnum(String code, String word, String desc) {
        this.code = code;
        this.word = word;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The keyword kept in the stored condition expression. */
    public String getWord() {
        return word;
    }

    /** The keyword shown to the user. */
    public String getDesc() {
        return desc;
    }

    public Name getName() {
        return new Name(new LocaleString(desc));
    }

    public static ConditionLogicTypeEnum getByCode(String code) {
        for (ConditionLogicTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The keywords a user may write between condition numbers. */
    public static List<String> getKeyWordList() {
        return Arrays.asList(AND.desc, OR.desc);
    }

    /** A localized name. */
    public static class Name {
        private final LocaleString localeString;

        Name(LocaleString localeString) {
            this.localeString = localeString;
        }

        public LocaleString getLocaleString() {
            return localeString;
        }
    }
}
