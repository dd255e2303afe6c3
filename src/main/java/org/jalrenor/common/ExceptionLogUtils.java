package org.jalrenor.common;

import java.util.List;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

@UtilityClass
public class ExceptionLogUtils {

    /**
     * Returns a summary of the exception and its causes, one line each
     *
     * @param e The exception to summarize
     * @return All messages in {@param e} and any of it's causes, each prepend with "[CauseClassName]:[ExceptionMessage]"
     */

    public static String getAllMessagesWithoutStack(@NonNull Throwable e) {
        StringBuilder sb = new StringBuilder();
        List<Throwable> throwableList = ExceptionUtils.getThrowableList(e);
        for (int i = 0; i < throwableList.size(); i++) {
            Throwable current = throwableList.get(i);
            if (i > 0) {
                sb.append("Caused by: ");
            }

            sb.append(current.getClass().getName())
                    .append(": ")
                    .append(current.getMessage());

            if (i != throwableList.size() - 1) {
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * @param log Log instance
     * @param msg Optional msg to be prepend to your exception
     * @param e   Exception to log
     * @apiNote Logs {@param msg} and if debug enabled will print stack trace.<br>   Otherwise if debug disabled, simply logs warning line summarizing the exception, prepend with the given {@param msg}
     */
    public static void debugOrWarn(Logger log, String msg, @NonNull Throwable e) {
        handleExceptionAndMessage(log, msg, e, log::warn);
    }

    /**
     * @param log Log instance
     * @param msg Optional msg to be prepend to your exception
     * @param e   Exception to log
     * @apiNote Logs {@param msg} and if debug enabled will print stack trace.<br>   Otherwise if debug disabled, simply logs error line summarizing the exception, prepend with the given {@param msg}
     */
    public static void debugOrError(Logger log, String msg, @NonNull Throwable e) {
        handleExceptionAndMessage(log, msg, e, log::error);
    }

    private static void handleExceptionAndMessage(Logger log, String msg, @NonNull Throwable e, LogFunction logFunction) {
        msg = msg == null ? "" : msg;
        if (log.isDebugEnabled()) {
            logFunction.log(msg);
            log.debug("", e);
        } else {
            logFunction.log(msg + "%n%s".formatted(getAllMessagesWithoutStack(e)));
        }
    }

    /**
     * Interface for consuming a log method to implement logging of only {@param msg}
     */
    @FunctionalInterface
    interface LogFunction {
        void log(String msg);
    }
}
