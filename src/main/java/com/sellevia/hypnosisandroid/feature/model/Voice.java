/*
 * Holds one voice track record that Gson fills from JSON through the @SerializedName keys,
 * together with local fields the app sets itself: voice type, category name, download flag and
 * selection state. Instances move between Android components as Parcelables. For that,
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, with a
 * presence byte written before each nullable Integer. The fields deletedAt, selectedPosition and
 * isSelected are not in that sequence. After a parcel round trip they come back as null, -1 and
 * false.
 */
package com.sellevia.hypnosisandroid.feature.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Voice implements Parcelable {

    /**
     * Android finds this static field by name to rebuild instances from a Parcel. createFromParcel
     * delegates to the protected Parcel constructor, and newArray returns an array whose slots are
     * all null.
     */
    public static final Creator<Voice> CREATOR = new Creator<Voice>() {
        @Override
        public Voice createFromParcel(Parcel in) {
            return new Voice(in);
        }

        @Override
        public Voice[] newArray(int size) {
            return new Voice[size];
        }
    };
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("category_id")
    @Expose
    private Integer categoryId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("audio_file")
    @Expose
    private String audioFile;
    /**
     * Gson creates instances through the public no-argument constructor, so this initializer runs
     * first. When the JSON omits the key, the value stays 0.
     */
    @SerializedName("fadeOutDuration")
    @Expose
    private int fadeOutDuration = 0;
    @SerializedName("fadeInDuration")
    @Expose
    private int fadeInDuration = 0;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("subscription_type")
    @Expose
    private String subscriptionType;
    @SerializedName("default_volume")
    @Expose
    private float defaultVolume;
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * Typed as Object so Gson accepts whatever JSON shape arrives under this key. The field is not
     * written to the parcel, so a parcelled copy always has null here.
     */
    @SerializedName("deleted_at")
    @Expose
    private Object deletedAt;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("isFadeOutAvailable")
    @Expose
    private int isFadeOutAvailable;
    @SerializedName("isFadeInAvailable")
    @Expose
    private int isFadeInAvailable;
    @SerializedName("track_order")
    @Expose
    private int trackOrder;
    @SerializedName("is_available_trial")
    @Expose
    private int isAvailableTrial;
    private String voiceType;
    private String categoryName;
    private int isDownloaded = 0;
    /**
     * Holds -1 until a caller sets a position. It is not parcelled, so copies read from a Parcel
     * are back at -1.
     */
    private int selectedPosition = -1;

    /**
     * Not parcelled, so a Voice rebuilt from a Parcel always starts unselected.
     */
    private boolean isSelected = false;

    public String getAudioFile() {
        return audioFile;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public float getDefaultVolume() {
        return defaultVolume;
    }

    public Object getDeletedAt() {
        return deletedAt;
    }

    public String getDescription() {
        return description;
    }

    public int getFadeInDuration() {
        return fadeInDuration;
    }

    public int getFadeOutDuration() {
        return fadeOutDuration;
    }

    public Integer getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getIsAvailableTrial() {
        return isAvailableTrial;
    }

    public int getIsFadeInAvailable() {
        return isFadeInAvailable;
    }

    public int getIsFadeOutAvailable() {
        return isFadeOutAvailable;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public Integer getStatus() {
        return status;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackOrder() {
        return trackOrder;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getVoiceType() {
        return voiceType;
    }

    /**
     * Returns the raw int flag rather than a boolean. It pairs with setDownloaded, and its value
     * survives parcelling.
     */
    public int isDownloaded() {
        return isDownloaded;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    /**
     * The int overload autoboxes into the same Integer field as the overload below. Clearing the
     * field to null needs the Integer overload, and a call with a literal int picks this one.
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDefaultVolume(float defaultVolume) {
        this.defaultVolume = defaultVolume;
    }

    public void setDeletedAt(Object deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloaded(int downloaded) {
        isDownloaded = downloaded;
    }

    public void setFadeInDuration(int fadeInDuration) {
        this.fadeInDuration = fadeInDuration;
    }

    public void setFadeOutDuration(int fadeOutDuration) {
        this.fadeOutDuration = fadeOutDuration;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsAvailableTrial(int isAvailableTrial) {
        this.isAvailableTrial = isAvailableTrial;
    }

    public void setIsFadeInAvailable(int isFadeInAvailable) {
        this.isFadeInAvailable = isFadeInAvailable;
    }

    public void setIsFadeOutAvailable(int isFadeOutAvailable) {
        this.isFadeOutAvailable = isFadeOutAvailable;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Same pairing as setCategoryId: both overloads write one Integer field, and only the Integer
     * overload can store null.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackOrder(int trackOrder) {
        this.trackOrder = trackOrder;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Every nullable Integer is
     * preceded by a flag byte: 0 means null and no int follows, anything else means an int
     * follows. For example, a null id consumes a single byte, so the next byte read is
     * categoryId's flag. Field initializers run before this body, which is why the unparcelled
     * fields keep their defaults.
     */
    protected Voice(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }
        if (in.readByte() == 0) {
            categoryId = null;
        } else {
            categoryId = in.readInt();
        }
        title = in.readString();
        description = in.readString();
        audioFile = in.readString();
        image = in.readString();
        subscriptionType = in.readString();
        defaultVolume = in.readFloat();
        if (in.readByte() == 0) {
            status = null;
        } else {
            status = in.readInt();
        }
        createdAt = in.readString();
        updatedAt = in.readString();
        fadeOutDuration = in.readInt();
        fadeInDuration = in.readInt();
        isFadeOutAvailable = in.readInt();
        isFadeInAvailable = in.readInt();
        trackOrder = in.readInt();
        isAvailableTrial = in.readInt();
        voiceType = in.readString();
        categoryName = in.readString();
        isDownloaded = in.readInt();
    }

    public Voice() {
    }

    /**
     * Parameter order differs from field and parcel order, with the fade durations last.
     * voiceType, categoryName, isDownloaded, deletedAt and the selection fields keep their
     * defaults.
     */
    public Voice(Integer id, Integer categoryId, String title, String description, String
            audioFile, String image, String subscriptionType, float defaultVolume, Integer
                         status, String createdAt, String updatedAt, int isFadeOutAvailable,
                 int isFadeInAvailable, int trackOrder, int isAvailableTrial, int fadeOutDuration, int fadeInDuration) {

        this.id = id;
        this.categoryId = categoryId;
        this.title = title;
        this.description = description;
        this.audioFile = audioFile;
        this.image = image;
        this.subscriptionType = subscriptionType;
        this.defaultVolume = defaultVolume;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isFadeOutAvailable = isFadeOutAvailable;
        this.isFadeInAvailable = isFadeInAvailable;
        this.trackOrder = trackOrder;
        this.isAvailableTrial = isAvailableTrial;
        this.fadeOutDuration = fadeOutDuration;
        this.fadeInDuration = fadeInDuration;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the Integer straight into writeInt would unbox it and throw on null. So a 0 byte
        // marks absence, and a 1 byte marks that the int follows.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        if (categoryId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(categoryId);
        }
        // Parcel.writeString accepts null and readString returns it, so the String fields need no
        // presence byte.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(audioFile);
        dest.writeString(image);
        dest.writeString(subscriptionType);
        dest.writeFloat(defaultVolume);
        if (status == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(status);
        }
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        // These primitive ints are written in a fixed order. Reordering them here without matching
        // the constructor shifts every later value into the wrong field.
        dest.writeInt(fadeOutDuration);
        dest.writeInt(fadeInDuration);
        dest.writeInt(isFadeOutAvailable);
        dest.writeInt(isFadeInAvailable);
        dest.writeInt(trackOrder);
        dest.writeInt(isAvailableTrial);
        // The local-only fields are parcelled too. Category name, voice type and the download flag
        // therefore survive the trip.
        dest.writeString(voiceType);
        dest.writeString(categoryName);
        dest.writeInt(isDownloaded);
    }
}
