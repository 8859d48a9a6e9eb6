/*
 * Pairs an HTML template string with the class name of a Swing template; both can be changed later
 * and are null after the no-argument constructor.
 */
package com.lanteno.analysis.pipeline.plugin;

public class PluginUITemplates {
    private String htmlTemplate;
    /**
     * Stored only as a class name string, so nothing here loads the class or checks that it
     * exists.
     */
    private String swingTemplateClassName;

    public PluginUITemplates(String htmlTemplate, String swingTemplateClassName) {
        this.htmlTemplate = htmlTemplate;
        this.swingTemplateClassName = swingTemplateClassName;
    }

    public PluginUITemplates() {
    }

    public String getHtmlTemplate() {
        return htmlTemplate;
    }

    public void setHtmlTemplate(String htmlTemplate) {
        this.htmlTemplate = htmlTemplate;
    }

    public String getSwingTemplateClassName() {
        return swingTemplateClassName;
    }

    public void setSwingTemplateClassName(String swingTemplateClassName) {
        this.swingTemplateClassName = swingTemplateClassName;
    }
}
