// Stand-in for the platform's logger: warnings and errors go to standard error, info and debug are dropped.
package kd.bos.logging;

public interface Log {
    default void debug(String message, Object... args) {
    }

    default void info(String message, Object... args) {
    }

    default void warn(String message, Object... args) {
        System.err.println("WARN " + format(message, args));
    }

    default void error(String message, Object... args) {
        System.err.println("ERROR " + format(message, args));
    }

    /** Puts the arguments in the {} places; a trailing exception is printed with its message. */
    static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        int used = 0;
        for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        for (; used < args.length; used++) {
            text.append(' ').append(args[used]);
        }
        return text.toString();
    }
}
