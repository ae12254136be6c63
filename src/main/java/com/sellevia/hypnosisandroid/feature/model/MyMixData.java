/*
 * Mutable holder for a saved mix: an id, a title, and the primary and background voice, all kept
 * as strings. The no-argument constructor leaves every field null for setters or a deserializer to
 * fill, and the four-argument constructor sets all of them at once.
 */
package com.sellevia.hypnosisandroid.feature.model;

public class MyMixData {

    String id;
    String title;
    String primaryVoice;
    String backgroundVoice;

    public MyMixData(){
    }
    public MyMixData(String id, String title, String primaryVoice, String backgroundVoice) {
        this.id = id;
        this.title = title;
        this.primaryVoice = primaryVoice;
        this.backgroundVoice = backgroundVoice;
    }

    public String getBackgroundVoice() {
        return backgroundVoice;
    }

    public String getId() {
        return id;
    }

    public String getPrimaryVoice() {
        return primaryVoice;
    }

    public String getTitle() {
        return title;
    }

    public void setBackgroundVoice(String backgroundVoice) {
        this.backgroundVoice = backgroundVoice;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrimaryVoice(String primaryVoice) {
        this.primaryVoice = primaryVoice;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
