/*
 * Pairs a CommonParams object with a string-to-string map of plugin settings, held in public
 * fields, and builds a hash and a readable text form from both.
 */
package com.lanteno.tasks.api.workflow.model;

import java.util.Map;

public class SearchParams {

    public CommonParams commonParams;
    public Map<String, String> pluginParams;

    public SearchParams() {
    }

    public SearchParams(CommonParams commonParams, Map<String, String> pluginParams) {
        this.commonParams = commonParams;
        this.pluginParams = pluginParams;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so with both fields null the hash is 0, and with only
        // pluginParams null it is 31 times commonParams.hashCode().
        int hash = commonParams != null ? commonParams.hashCode() : 0;
        hash = 31 * hash + (pluginParams != null ? pluginParams.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // A null field prints as null, so an empty map and no common params give SearchParams:
        // {commonParams:null, pluginParams:{}}.
        StringBuilder sb = new StringBuilder("SearchParams: {");
        sb.append("commonParams:");
        sb.append(commonParams);
        sb.append(", ");
        sb.append("pluginParams:");
        sb.append(pluginParams);
        sb.append("}");
        return sb.toString();
    }
}
