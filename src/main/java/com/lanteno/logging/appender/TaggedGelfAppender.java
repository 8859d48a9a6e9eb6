/*
 * Adds the configured tags to the event's "tags" property, then sends the event through the GELF
 * appender. Example: an event tagged "a" and appender tags "b" go out as "a,b". The property is
 * set on the event itself.
 */
package com.lanteno.logging.appender;

import biz.paluch.logging.gelf.log4j.GelfLogAppender;

import org.apache.log4j.spi.LoggingEvent;

public class TaggedGelfAppender extends GelfLogAppender implements TaggedAppender {

    private String tags;

    @Override
    public void append(LoggingEvent event) {
        if (tags != null) {
            addTags(event);
        }
        super.append(event);
    }

    private void addTags(LoggingEvent event) {
        String tags = event.getProperty(TAGS);
        if (tags != null) {
            event.setProperty(TAGS, tags + "," + this.tags);
        } else {
            event.setProperty(TAGS, this.tags);
        }
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
