/*
 * Sends each message to a log4j Logger and passes a copy, prefixed with its level name, to a
 * LogMessageHolder. The holder gets the copy even when the logger's level filters the message out.
 * When a Throwable is given, its stack trace is appended to the copy.
 */
package com.lanteno.common.logging;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class LoggerWrapper {

    private final Logger logger;
    private final LogMessageHolder messageHolder;

    /**
     * Neither argument is checked, and a null holder fails on the first log call. To collect
     * nothing, pass LogMessageHolder.EMPTY_HOLDER.
     */
    public LoggerWrapper(Logger logger, LogMessageHolder messageHolder) {
        this.logger = logger;
        this.messageHolder = messageHolder;
    }

    public void trace(String message) {
        logger.trace(message);
        messageHolder.addMessage(buildMessage("TRACE", message));
    }

    public void debug(String message) {
        logger.debug(message);
        messageHolder.addMessage(buildMessage("DEBUG", message));
    }

    public void info(String message) {
        logger.info(message);
        messageHolder.addMessage(buildMessage("INFO", message));
    }

    public void warn(String message) {
        logger.warn(message);
        messageHolder.addMessage(buildMessage("WARN", message));
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
        messageHolder.addMessage(buildMessage("WARN", message, t));
    }

    public void error(String message) {
        logger.error(message);
        messageHolder.addMessage(buildMessage("ERROR", message));
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
        messageHolder.addMessage(buildMessage("ERROR", message, t));
    }

    private static String buildMessage(String level, String message) {
        return buildMessage(level, message, null);
    }

    private static String buildMessage(String level, String message, Throwable t) {
        String result = level + " - " + message;
        if (t != null) {
            // No separator precedes "Exception:", so message "failed" with an error gives "ERROR -
            // failedException: " followed by a newline, an indent and the stack trace.
            result += "Exception: \n     " + ExceptionUtils.getStackTrace(t);
        }
        return result;
    }

}
