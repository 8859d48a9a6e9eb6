/*
 * A log4j appender with a comma-joined tag list set through configuration.
 */
package com.lanteno.logging.appender;

import org.apache.log4j.Appender;

public interface TaggedAppender extends Appender {
    String TAGS = "tags";

    String getTags();

    void setTags(String tags);
}
