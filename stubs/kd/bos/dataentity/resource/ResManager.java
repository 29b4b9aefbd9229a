// Stand-in for the platform's resource manager: returns the default text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("%") ? String.format(text, args) : MessageFormat.format(text, args);
    }
}
