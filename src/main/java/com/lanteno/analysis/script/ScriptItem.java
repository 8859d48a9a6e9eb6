/*
 * Public-field record of a script together with its text and its parameter descriptions; unlike
 * ScriptInfo it has no lab, author or public flag.
 */
package com.lanteno.analysis.script;

import java.util.Date;
import java.util.Map;

public class ScriptItem {
    public long id;
    public String name;
    public String type;
    public String description;
    public Date creationDate;
    public Date lastModified;
    public String text;
    /**
     * The constructor stores the caller's map itself, not a copy; the field is null after the
     * no-argument constructor.
     */
    public Map<String, ScriptParameterInfo> parameters;

    @SuppressWarnings("UnusedDeclaration")
    ScriptItem() {
    }

    public ScriptItem(long id, String name, String type, String description,
                      Date creationDate, Date lastModified, String text, Map<String, ScriptParameterInfo> parameters) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.creationDate = creationDate;
        this.lastModified = lastModified;
        this.text = text;
        this.parameters = parameters;
    }
}
