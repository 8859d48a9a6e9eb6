/*
 * Describes a plugin as data: its unique name, implementing class name, texts, the column, row,
 * matrix and user-parameter descriptions, removals, version, tags, UI templates and two flags. The
 * no-argument constructor starts with empty linked lists and an empty removals description, while
 * the full constructor stores whatever it is given, nulls included. Every field is mutable through
 * its setter. equals and hashCode use twelve fields and leave out root and uiTemplates, while
 * toString lists thirteen and leaves out only uiTemplates.
 */
package com.lanteno.analysis.pipeline.plugin;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class PluginDescription {
    private String uniquePluginName;
    private String className;
    private String description;
    private String title;
    /**
     * These defaults hold only after the no-argument constructor; they give mutable empty lists,
     * so entries added through the getters change this description directly.
     */
    private List<AnnotationPluginDescription> columns = Lists.newLinkedList();
    private List<AnnotationPluginDescription> rows = Lists.newLinkedList();
    private List<MatrixPluginDescription> matrices = Lists.newLinkedList();
    private List<UserParamPluginDescription> userParams = Lists.newLinkedList();
    /**
     * Empty by default so getDeletes does not return null after the no-argument constructor.
     */
    private PluginRemovalsDescription deletes = new PluginRemovalsDescription();
    private boolean altersMetadata;
    private String version;
    /**
     * Unlike the lists, tags has no default and stays null until set.
     */
    private Set<String> tags;
    private boolean root;

    /**
     * Null by default and ignored by equals, hashCode and toString.
     */
    private PluginUITemplates uiTemplates;

    /**
     * References are stored as passed, not copied, so later changes to the caller's lists or set
     * show up here; note that uiTemplates comes before tags and root in the argument order, unlike
     * the field order.
     */
    public PluginDescription(String uniquePluginName, String className, String description, String title, List<AnnotationPluginDescription> columns, List<AnnotationPluginDescription> rows, List<MatrixPluginDescription> matrices, List<UserParamPluginDescription> userParams, PluginRemovalsDescription deletes, boolean altersMetadata, String version, PluginUITemplates uiTemplates, Set<String> tags, boolean root) {
        this.uniquePluginName = uniquePluginName;
        this.className = className;
        this.description = description;
        this.title = title;
        this.columns = columns;
        this.rows = rows;
        this.matrices = matrices;
        this.userParams = userParams;
        this.deletes = deletes;
        this.altersMetadata = altersMetadata;
        this.version = version;
        this.uiTemplates = uiTemplates;
        this.tags = tags;
        this.root = root;
    }

    public PluginDescription() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this description and its
     * hash code.
     */
    public List<AnnotationPluginDescription> getColumns() {
        return columns;
    }

    public void setColumns(List<AnnotationPluginDescription> columns) {
        this.columns = columns;
    }

    public List<AnnotationPluginDescription> getRows() {
        return rows;
    }

    public void setRows(List<AnnotationPluginDescription> rows) {
        this.rows = rows;
    }

    public List<MatrixPluginDescription> getMatrices() {
        return matrices;
    }

    public void setMatrices(List<MatrixPluginDescription> matrices) {
        this.matrices = matrices;
    }

    public List<UserParamPluginDescription> getUserParams() {
        return userParams;
    }

    public void setUserParams(List<UserParamPluginDescription> userParams) {
        this.userParams = userParams;
    }

    public PluginRemovalsDescription getDeletes() {
        return deletes;
    }

    public void setDeletes(PluginRemovalsDescription deletes) {
        this.deletes = deletes;
    }

    public boolean isAltersMetadata() {
        return altersMetadata;
    }

    public void setAltersMetadata(boolean altersMetadata) {
        this.altersMetadata = altersMetadata;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUniquePluginName() {
        return uniquePluginName;
    }

    public void setUniquePluginName(String uniquePluginName) {
        this.uniquePluginName = uniquePluginName;
    }

    public PluginUITemplates getUiTemplates() {
        return uiTemplates;
    }

    public void setUiTemplates(PluginUITemplates uiTemplates) {
        this.uiTemplates = uiTemplates;
    }

    /**
     * root is left out of equals and hashCode, so two descriptions that differ only in this flag
     * are equal.
     */
    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument or a different runtime class gives false, so an instance of a subclass
        // never equals a plain PluginDescription.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PluginDescription that = (PluginDescription) o;
        // Objects.equal is null-safe; the boolean is autoboxed, the lists compare element by
        // element in order through List.equals, and tags compares through Set.equals, where order
        // does not matter.
        return Objects.equal(altersMetadata, that.altersMetadata) &&
                Objects.equal(uniquePluginName, that.uniquePluginName) &&
                Objects.equal(className, that.className) &&
                Objects.equal(description, that.description) &&
                Objects.equal(title, that.title) &&
                Objects.equal(columns, that.columns) &&
                Objects.equal(rows, that.rows) &&
                Objects.equal(matrices, that.matrices) &&
                Objects.equal(userParams, that.userParams) &&
                Objects.equal(deletes, that.deletes) &&
                Objects.equal(version, that.version) &&
                Objects.equal(tags, that.tags);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, so equal descriptions hash alike;
        // changing any of them while the object sits in a hash set or map key makes it unfindable
        // there.
        return Objects.hashCode(uniquePluginName, className, description, title, columns, rows, matrices, userParams, deletes, altersMetadata, version, tags);
    }

    @Override
    public String toString() {
        // Includes root, which equality ignores, but not uiTemplates.
        return MoreObjects.toStringHelper(this)
                .add("uniquePluginName", uniquePluginName)
                .add("className", className)
                .add("description", description)
                .add("title", title)
                .add("columns", columns)
                .add("rows", rows)
                .add("matrices", matrices)
                .add("userParams", userParams)
                .add("deletes", deletes)
                .add("altersMetadata", altersMetadata)
                .add("version", version)
                .add("tags", tags)
                .add("root", root)
                .toString();
    }
}
