// Stand-in for the platform type kd.bos.logging.Log: logger with {} placeholders; a trailing Throwable is the exception.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);
}
