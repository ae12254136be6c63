/*
 * Pairs a tag name with a JSON string, storing the JSON as text; the no-argument constructor lets
 * the object be filled later through setters.
 */
package com.sellevia.hypnosisandroid.feature.model;

public class OfflineData {

    private String tagName;
    private String jsonString;

    public OfflineData() {
    }

    public OfflineData(String tagName, String jsonString) {
        this.tagName = tagName;
        this.jsonString = jsonString;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String getTagName() {
        return tagName;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
