/*
 * Holds the type and default value of one script parameter.
 */
package com.lanteno.analysis.script;

public class ScriptParameterInfo {

    public enum ScriptParameterType {
        REAL_NUMBER, INTEGER, STRING
    }

    public ScriptParameterType type;

    /**
     * Kept as a string even for REAL_NUMBER or INTEGER parameters; nothing here parses or checks
     * it.
     */
    public String defaultValue;

    public ScriptParameterInfo(ScriptParameterType type, String defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("UnusedDeclaration")
    ScriptParameterInfo() {
    }
}
