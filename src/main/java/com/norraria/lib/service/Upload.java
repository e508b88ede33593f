/*
 * Holds the state of one file upload: its local path, its destination (a parent resource or a
 * target device), its name, status, checksum and hash, cloud credentials and byte counters. It can
 * be Java-serialized and parceled, with different field sets in each: only five fields cross a
 * Parcel, and transient fields reset after deserialization. As a ViewableFile it can be listed
 * with other files, and it derives its extension and file type from the resource name.
 */
package com.norraria.lib.service;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.norraria.lib.Utils;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.model.ViewableFile;

import java.io.Serializable;

public class Upload implements Serializable, Parcelable, ViewableFile {

    private static final long serialVersionUID = 8581317440954251045L;
    /**
     * New uploads start as Created, and cancel() sets Cancelled; other transitions are set through
     * setStatus.
     */
    public enum UploadStatus {
        UploadStatusCreated,
        UploadStatusUploading,
        UploadStatusFailed,
        UploadStatusComplete,
        UploadStatusCancelled
    }
    
    private String localPath;
    
    private String parentResourceID;
    private String targetDeviceID;
    
    private String resourceName;
    private UploadStatus status;

    private boolean destinationIsDevice = false;
    private String checksum;
    private String sigHash;
    /**
     * Transient, so it is 0 after Java deserialization and getNotificationID assigns a fresh
     * value.
     */
    private transient int notificationID;
    
    private AWSCredentialsObject uploadCredentials;
    private GCSCredentials gCredentials;
    private long fileSize;
    private long uploadedBytes;

    /**
     * Transient as well, so a deserialized upload reads 0 here.
     */
    private transient long failedTime;

    private boolean cancelled;

    public Upload() 
    {
        super();
        
        status = UploadStatus.UploadStatusCreated;
        destinationIsDevice = false;
        
        notificationID = 0;

        failedTime = 0;
        cancelled = false;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Returns the uploaded fraction, for example 250 of 1000 bytes gives 0.25. A size of 0 returns
     * 0 instead of dividing by zero, which would yield NaN or infinity.
     */
    public float getProgress() {
        return fileSize > 0 ? (float)uploadedBytes / (float)fileSize : 0;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Equality is by local path alone; this upload's localPath must not be null or equals throws.
     */
    public boolean isEqual(Upload otherUpload) {
        return localPath.equals(otherUpload.getLocalPath());
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only path, parent ID, device ID, name and the device flag, in that order. The Parcel
     * constructor must read them in the same order. Status, sizes, checksum, hash and credentials
     * are not sent, so the received copy takes the constructor defaults for these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(localPath);
        dest.writeString(parentResourceID);
        dest.writeString(targetDeviceID);
        dest.writeString(resourceName);
        // The boolean travels as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(isDestinationIsDevice() ? 1 : 0);
    }
    
    public static final Parcelable.Creator<Upload> CREATOR = new Parcelable.Creator<Upload>() {
        public Upload createFromParcel(Parcel in) {
            return new Upload(in);
        }

        public Upload[] newArray(int size) {
            return new Upload[size];
        }
    };

    private Upload(Parcel in) {
        // Runs the default constructor first so fields absent from the parcel get their initial
        // values before the parceled ones are overwritten.
        this();

        localPath = in.readString();
        parentResourceID = in.readString();
        targetDeviceID = in.readString();
        resourceName = in.readString();
        destinationIsDevice = in.readInt() == 1;
    }

    public String getParentResourceID() {
        return parentResourceID;
    }

    public void setParentResourceID(String parentResourceID) {
        this.parentResourceID = parentResourceID;
    }

    public String getTargetDeviceID() {
        return targetDeviceID;
    }

    public void setTargetDeviceID(String targetDeviceID) {
        this.targetDeviceID = targetDeviceID;
    }

    @Override
    public String toString() {
        return "Upload [localPath=" + localPath + ", parentResourceID="
                + parentResourceID + ", targetDeviceID=" + targetDeviceID
                + ", resourceName=" + resourceName + ", status=" + status + "]";
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    /**
     * Adds a delta to the running total that getProgress divides by fileSize; resetUploadedBytes
     * starts the count again from zero.
     */
    public void addUploadedBytes(long uploadedBytes) {
        this.uploadedBytes += uploadedBytes;
    }
    public void resetUploadedBytes() {
        this.uploadedBytes = 0;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getSigHash() {
        return sigHash;
    }

    public void setSigHash(String sigHash) {
        this.sigHash = sigHash;
    }

    /**
     * 0 marks "not yet assigned", so the ID is generated lazily on first call and then reused.
     */
    public int getNotificationID() {

        if(notificationID == 0)
        {
            notificationID = Utils.uniqueInt();
        }
        
        return notificationID;
    }

    @Override
    public String localPath() {
        return getLocalPath();
    }

    @Override
    public String extension() {
        // Takes the text after the last dot: "photo.JPG" gives "JPG" and "a.tar.gz" gives "gz". A
        // null name or a name with no dot gives null, and "name." gives an empty string.
        return getResourceName() != null && getResourceName().lastIndexOf(".") > -1 ? getResourceName().substring(getResourceName().lastIndexOf(".") + 1) : null;
    }

    @Override
    public String readableName() {
        return getResourceName();
    }

    @Override
    public String uniqueID() {
        // Derived from the notification ID, so it stays stable for this object but changes after
        // deserialization or parceling, since that ID is not carried over.
        return "Upload:" + getNotificationID();
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    private String getExt() {
        return extension();
    }

    @Override
    public ViewableFileType fileType() {

        ViewableFileType type = ViewableFileType.ViewFileTypeUnknown;
        
        if(isFolder())
        {
            type = ViewableFileType.ViewFileTypeFolder;
        }

        if(getExt() != null)
        {
            if(getExt().equalsIgnoreCase("mov") || getExt().equalsIgnoreCase("mp4") || getExt().equalsIgnoreCase("m4v") || getExt().equalsIgnoreCase("avi"))
            {
                return ViewableFileType.ViewFileTypeMovie;
            }else
            if(getExt().equalsIgnoreCase("mp3") || getExt().equalsIgnoreCase("ogg") || getExt().equalsIgnoreCase("m4a"))
            {
                return ViewableFileType.ViewFileTypeMusic;
            }else
            if(getExt().equalsIgnoreCase("jpg") || getExt().equalsIgnoreCase("jpeg") || getExt().equalsIgnoreCase("png") || getExt().equalsIgnoreCase("bmp") || getExt().equalsIgnoreCase("gif"))
            {
                return ViewableFileType.ViewFileTypePhoto;
            }else
            if(getExt().equalsIgnoreCase("pdf") || getExt().equalsIgnoreCase("doc") || getExt().equalsIgnoreCase("xls") || getExt().equalsIgnoreCase("rtf") || getExt().equalsIgnoreCase("txt") || getExt().equalsIgnoreCase("ppt"))
            {
                return ViewableFileType.ViewFileTypeDocument;
            }else
            if(getExt().equalsIgnoreCase("zip"))
            {
                return ViewableFileType.ViewFileTypeArchive;
            }
        }

        return type;
    }

    public long getFailedTime() {
        return failedTime;
    }

    public void setFailedTime(long failedTime) {
        this.failedTime = failedTime;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets both the flag and the status, so isCancelled and getStatus agree after a cancel.
     */
    public void cancel() {
        this.cancelled = true;
        setStatus(UploadStatus.UploadStatusCancelled);
    }

    @Override
    public String thumbnailPath() {
        return null;
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }

    public boolean isDestinationIsDevice() {
        return destinationIsDevice;
    }

    public void setDestinationIsDevice(boolean destinationIsDevice) {
        this.destinationIsDevice = destinationIsDevice;
    }

    /**
     * Joins the two values with a dot, so "abc" and "def" give "abc.def". It returns null if
     * either value is missing.
     */
    public String getDataKey() {
        return getChecksum() != null && getSigHash() != null ? getChecksum() + "." + getSigHash() : null;
    }

    public AWSCredentialsObject getUploadCredentials() {
        return uploadCredentials;
    }

    public void setUploadCredentials(AWSCredentialsObject uploadCredentials) {
        this.uploadCredentials = uploadCredentials;
    }

    @Override
    public long fileSize() {
        return getFileSize();
    }

    /**
     * Kept apart from the AWS credentials; neither credential object crosses a Parcel.
     */
    public GCSCredentials getGoogleCredentials() { return gCredentials; }
    public void setGoogleCredentials(GCSCredentials gcsCreds) { this.gCredentials = gcsCreds; }
}
