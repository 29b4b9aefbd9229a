package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import java.util.List;

import kd.bos.host.Launcher;

/** Scripts that open the salary-parameter tree on parameter nodes under one root. */
public final class ParamScripts {
    private ParamScripts() {
    }

    /** A leaf node: its id, number, form and stored values (JSON, or null). */
    public static String node(long id, String number, String page, String paramData) {
        return String.format("{\"id\": %d, \"number\": \"%s\", \"name\": \"%s\", \"level\": 2, \"isleaf\": true, \"parent\": 1,"
                + " \"index\": %d, \"page\": \"%s\", \"enable\": \"1\", \"status\": \"C\"%s}", id, number, number, id, page,
                paramData == null ? "" : ", \"paramdata\": " + paramData);
    }

    /** Opens the tree on these nodes (the last one opens first) with more store records and steps. */
    public static List<String> run(String nodes, String moreStore, String steps) {
        return Launcher.run("{\"store\": {\"hsbs_salaryparamcfg\": [{\"id\": 1, \"number\": \"root\", \"name\": \"root\", \"level\": 1,"
                + " \"index\": 1, \"enable\": \"1\", \"status\": \"C\"}, " + nodes + "]" + (moreStore == null ? "" : ", " + moreStore)
                + "}, \"open\": {\"form\": \"hsbs_salaryparamtree\"}, \"steps\": [" + steps + "]}");
    }

    /** A step that clicks a node of the tree. */
    public static String click(long id) {
        return "{\"on\": \"hsbs_salaryparamtree\", \"node\": \"" + id + "\", \"tree\": \"treeview\", \"parent\": \"1\"}";
    }

    /** The stored values of a node as the run left them, from its record line. */
    public static String stored(List<String> out, long id) {
        String prefix = "record hsbs_salaryparamcfg " + id + " ";
        return out.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(l.indexOf("paramdata=") + 10, l.length() - 1))
                .findFirst().orElse(null);
    }
}
