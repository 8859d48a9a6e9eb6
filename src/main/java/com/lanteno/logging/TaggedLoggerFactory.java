/*
 * Gives log4j a way to create a TaggedLogger for each requested logger name.
 */
package com.lanteno.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class TaggedLoggerFactory implements LoggerFactory {
    public Logger makeNewLoggerInstance(String name) {
        return new TaggedLogger(name);
    }
}
