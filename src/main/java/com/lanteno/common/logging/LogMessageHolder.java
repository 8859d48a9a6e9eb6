/*
 * Receives formatted log lines; EMPTY_HOLDER drops every message it is given.
 */
package com.lanteno.common.logging;

public interface LogMessageHolder {

    LogMessageHolder EMPTY_HOLDER = new LogMessageHolder() {
        @Override public void addMessage(String message) { }
    };

    void addMessage(String message);

}
