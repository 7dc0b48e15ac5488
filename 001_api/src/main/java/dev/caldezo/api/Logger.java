package dev.caldezo.api;

/**
 * Logging abstraction handed to components. Each level (debug, info, warn, error) offers a plain
 * message call plus mf and sf formatted variants, each of which also has a form taking a leading
 * throwable. Only error has a plain message call with a throwable.
 */
public interface Logger {

    /**
     * Check this before computing costly arguments. Java evaluates every argument of debug and the
     * formatted variants even when the level is disabled.
     */
    boolean isDebugEnabled();
    /**
     * logs a message at the debug level.
     * 
     * @param msg the message string to be logged
     */
    void debug(String msg);
    /**
     * logs a formatted message at the debug level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void debugmf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the debug level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void debugmf(Throwable t, String format, Object ... arguments);
    /**
     * logs a formatted message at the debug level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void debugsf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the debug level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void debugsf(Throwable t, String format, Object ... arguments);

    /**
     * Same guard for the info level. Arguments passed to info calls are built by the caller
     * whether or not the level is enabled.
     */
    boolean isInfoEnabled();
    /**
     * logs a message at the info level.
     * 
     * @param msg the message string to be logged
     */
    void info(String msg);
    /**
     * logs a formatted message at the info level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void infomf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the info level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void infomf(Throwable t, String format, Object ... arguments);
    /**
     * logs a formatted message at the info level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void infosf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the info level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void infosf(Throwable t, String format, Object ... arguments);

    /**
     * Guard for the warn level, for the same reason as isDebugEnabled: argument construction
     * happens before the call.
     */
    boolean isWarnEnabled();
    /**
     * logs a message at the warn level.
     * 
     * @param msg the message string to be logged
     */
    void warn(String msg);
    /**
     * logs a formatted message at the warn level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void warnmf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the warn level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void warnmf(Throwable t, String format, Object ... arguments);
    /**
     * logs a formatted message at the warn level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void warnsf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the warn level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void warnsf(Throwable t, String format, Object ... arguments);

    /**
     * Guard for the error level. Unlike the other levels, error also has a throwable overload
     * taking a plain message rather than a format string.
     */
    boolean isErrorEnabled();
    /**
     * logs a message at the error level.
     * 
     * @param msg the message string to be logged
     */
    void error(String msg);
    /**
     * logs an exception (throwable) at the error level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param msg the message accompanying the exception
     */
    void error(Throwable t, String msg);
    /**
     * logs a formatted message at the error level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void errormf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the error level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void errormf(Throwable t, String format, Object ... arguments);
    /**
     * logs a formatted message at the error level.
     * 
     * @param format the format string
     * @param arguments the arguments
     */
    void errorsf(String format, Object ... arguments);
    /**
     * logs an exception (throwable) at the error level with an accompanying message. 
     * 
     * @param t the exception (throwable) to log
     * @param format the format string of the message accompanying the exception
     * @param arguments the arguments
     */
    void errorsf(Throwable t, String format, Object ... arguments);

}
