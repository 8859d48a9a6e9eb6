package com.lanteno.logging;

import org.apache.log4j.LogManager;

public class TaggedLogger extends TaggedCategory {

    private static TaggedLoggerFactory taggedLoggerFactory = new TaggedLoggerFactory();

    protected TaggedLogger(String name) {
        super(name);
    }

    public static TaggedLogger getLogger(Class clazz) {
        // The cast holds because the factory makes TaggedLogger instances, and log4j.properties
        // names it as log4j.loggerFactory for the loggers its settings create. log4j returns an
        // existing logger of that name as it is.
        return (TaggedLogger) LogManager.getLogger(clazz.getName(), taggedLoggerFactory);
    }

}
