// Stand-in for the platform's log; logs are not among the effects the launcher prints, so they go nowhere.
package kd.bos.logging;

public interface Log {
    default void info(String message, Object... args) {
    }

    default void warn(String message, Object... args) {
    }

    default void debug(String message, Object... args) {
    }

    default void error(String message, Object... args) {
    }

    default void error(String message, Throwable e) {
    }

    default void error(Throwable e) {
    }
}
