package com.lanteno.logging;

import org.apache.log4j.Logger;

/**
 * Base of TaggedLogger: a log4j Logger whose events the tagged appenders mark with their tags.
 */
public class TaggedCategory extends Logger {

    /**
     * Protected, so only subclasses and this package can create instances.
     */
    protected TaggedCategory(String name) {
        super(name);
    }
}
