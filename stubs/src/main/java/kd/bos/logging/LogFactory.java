// Stand-in for the platform type kd.bos.logging.LogFactory: hands out loggers that delegate to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message, Object... args) {
            log(Level.INFO, message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            log(Level.WARNING, message, args);
        }

        @Override
        public void error(String message, Object... args) {
            log(Level.SEVERE, message, args);
        }

        /**
         * 依次用参数替换 {}；最后一个参数为 Throwable 时作为异常记录。
         */
        private void log(Level level, String message, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            int count = args == null ? 0 : args.length;
            Throwable thrown = null;
            if (count > 0 && args[count - 1] instanceof Throwable) {
                thrown = (Throwable) args[count - 1];
                count--;
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (int i = 0; i < count; i++) {
                int at = message.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(message, from, at).append(args[i]);
                from = at + 2;
            }
            text.append(message.substring(from));
            logger.logp(level, logger.getName(), null, text.toString(), thrown);
        }
    }
}
