/*
 * Collects log lines in memory, each stamped with the time it was added, and toString prints them
 * one per line.
 */
package com.lanteno.common.logging;

import com.google.common.base.Joiner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SimpleMessageHolder implements LogMessageHolder {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS");
    /**
     * Wrapped as a synchronized list so that adds from several threads do not corrupt it.
     */
    private final List<String> messages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void addMessage(String message) {
        // Each entry is indented and carries a bracketed timestamp, in day/month/year order, to
        // the millisecond.
        messages.add("   + [" + dateFormat.format(new Date()) + "] " + message);
    }

    @Override
    public String toString() {
        // Joiner iterates the synchronized list, so its lock is held while joining.
        synchronized (messages) {
            return "SimpleMessageHolder{messages=\n" + Joiner.on("\n").join(messages) + "\n}";
        }
    }

}
