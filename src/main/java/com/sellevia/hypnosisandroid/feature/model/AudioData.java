/*
 * Mutable record pairing an audio item's id with its path and an int download status. It is built
 * either empty and filled by setters, or all at once.
 */
package com.sellevia.hypnosisandroid.feature.model;

public class AudioData {

    String uniqueId;
    String audioPath;
    int downloaded;

    public AudioData(){

    }
    public AudioData(String uniqueId, String audioPath, int downloaded) {
        this.uniqueId = uniqueId;
        this.audioPath = audioPath;
        this.downloaded = downloaded;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Returns the raw int rather than a boolean; callers decide which values count as downloaded.
     */
    public int isDownloaded() {
        return downloaded;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
