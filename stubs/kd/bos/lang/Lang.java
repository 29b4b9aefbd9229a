// Stand-in for the platform's languages.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN, en_US;

    /** The language's locale; its text is the language's name, e.g. "zh_CN". */
    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
