// Stand-in platform: the launcher's output, one effect a line.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static List<String> lines = new ArrayList<>();
    static boolean echo;

    private Out() {
    }

    static void reset() {
        lines = new ArrayList<>();
    }

    static List<String> lines() {
        return lines;
    }

    public static void print(String line) {
        lines.add(line);
        if (echo) {
            System.out.println(line);
        }
    }
}
