// Stand-in for the platform's log factory.
package kd.bos.logging;

public class LogFactory {
    private static final Log LOG = new Log() {
    };

    public static Log getLog(Class<?> type) {
        return LOG;
    }

    public static Log getLog(String name) {
        return LOG;
    }
}
