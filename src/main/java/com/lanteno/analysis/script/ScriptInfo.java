/*
 * Public-field record of a script's metadata without its text: id, lab, name, type, description,
 * author, creation and modification dates, and a public flag.
 */
package com.lanteno.analysis.script;

import java.util.Date;

public class ScriptInfo {
    public long id;
    /**
     * A boxed Long, so it can be null, unlike the primitive id and author.
     */
    public Long lab;
    public String name;
    public String type;
    public String description;
    public long author;
    public Date creationDate;
    public Date lastModified;
    public boolean bPublic;

    /**
     * Leaves every field at its Java default: zero, null or false.
     */
    @SuppressWarnings("UnusedDeclaration")
    ScriptInfo() {
    }

    public ScriptInfo(long id, Long lab, String name, String type, String description, long author, Date creationDate, Date lastModified, boolean bPublic) {
        this.id = id;
        this.lab = lab;
        this.name = name;
        this.type = type;
        this.description = description;
        this.author = author;
        this.creationDate = creationDate;
        this.lastModified = lastModified;
        this.bPublic = bPublic;
    }
}
