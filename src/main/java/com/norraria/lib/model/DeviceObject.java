/*
 * Holds one device as read from JSON, with SerializedName mapping each incoming key onto a field.
 * The rootResource tree has no annotation, so Gson still writes it under its field name when
 * DataEngine persists the device list. Identity is computerID alone, which DataEngine relies on
 * when matching old and new device lists. The root resource is created on demand and refreshed
 * from the device fields each time it is read.
 */
package com.norraria.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DeviceObject implements Serializable
{
	/**
	 * Fixed version ID, so Java serialization stays compatible with saved objects for as long as
	 * this value is unchanged.
	 */
	private static final long serialVersionUID = 2094692809747047036L;

    /**
     * Known values for computerType; setComputerType accepts any string and does not check against
     * them.
     */
    public static final String DEVICE_TYPE_MAC = "mac";
    public static final String DEVICE_TYPE_MACPRO = "macpro";
    public static final String DEVICE_TYPE_MACBOOK = "macbook";
    public static final String DEVICE_TYPE_MACBOOKPRO = "macbookpro";
    public static final String DEVICE_TYPE_MACBOOKAIR = "macbookair";
    public static final String DEVICE_TYPE_PC = "pc";
    public static final String DEVICE_TYPE_LAPTOP = "laptop";
    public static final String DEVICE_TYPE_SERVER= "server";
    public static final String DEVICE_TYPE_ANDROID= "android";
    public static final String DEVICE_TYPE_LINUX= "linux";
    public static final String DEVICE_TYPE_BLACKBERRY= "blackberry";
    public static final String DEVICE_TYPE_WINMO= "windowsmobile";
    public static final String DEVICE_TYPE_IPHONE= "iphone";
    public static final String DEVICE_TYPE_IPAD= "ipad";
    public static final String DEVICE_TYPE_TABLET= "tablet";
    public static final String DEVICE_TYPE_PHONE= "phone";
    public static final String DEVICE_TYPE_OTHER= "other";

    @SerializedName("device_id")
	private String computerID;
    @SerializedName("computer_identify")
	private String computerUDID;
    @SerializedName("device_name")
	private String computerName;
    @SerializedName("device_type")
	private String computerType;

    @SerializedName("created")
	private Date created;

    @SerializedName("licence")
	private boolean licence;

    @SerializedName("os")
	private String os;

    @SerializedName("resource_root")
	private String rootResourceID;

    @SerializedName("state")
	private int state;

    /**
     * This key is camel case, unlike its snake-case neighbours, and must match the incoming JSON
     * exactly.
     */
    @SerializedName("backupPercent")
	private int backupPercent;

    @SerializedName("last_backup")
	private Date lastBackup;

    /**
     * In-memory resource tree for this device, carried over between device lists by
     * DataEngine.setDevices.
     */
    private ResourceObject rootResource;


    public String getComputerID() {
		return computerID;
	}

	public void setComputerID(String computerID) {
		this.computerID = computerID;
	}

	public String getComputerUDID() {
		return computerUDID;
	}

	public void setComputerUDID(String computerUDID) {
		this.computerUDID = computerUDID;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getComputerType() {
		return computerType;
	}

	public void setComputerType(String computerType) {
		this.computerType = computerType;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public boolean isLicence() {
		return licence;
	}

	public void setLicence(boolean licence) {
		this.licence = licence;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getRootResourceID() {
		return rootResourceID;
	}


	public void setRootResourceID(String resRoot) {
		this.rootResourceID = resRoot;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

    public int getBackupPercent() {
        return backupPercent;
    }

    public void setBackupPercent(int backupPercent) {
        this.backupPercent = backupPercent;
    }

    public Date getLastBackup() {
        return lastBackup;
    }

    public void setLastBackup(Date lastBackup) {
        this.lastBackup = lastBackup;
    }

    /**
     * The leading newline puts each device on its own line when a list of devices is printed, as
     * dumpResourcesToLog does.
     */
    @Override
	public String toString() {
		return "\nDeviceObject [computerID=" + computerID + ", computerUDID="
				+ computerUDID + ", computerName=" + computerName
				+ ", computerType=" + computerType + ", root_resource=" + rootResourceID
				+ ", rootResource=" + rootResource +"]";
	}

	/**
	 * Never returns null, because it creates an empty resource on the first call. On every call it
	 * overwrites the ID, blank folder and resource names, device name and device-root flag from
	 * this device, so later setRootResourceID or setComputerName changes appear on the next read.
	 * Children and other fields of the tree are kept.
	 */
	public ResourceObject getRootResource() {
	    if(rootResource == null){
            rootResource = new ResourceObject();
        }
        rootResource.setResourceID(getRootResourceID());
        rootResource.setResourceFolderName("");
        rootResource.setResourceName("");
        rootResource.setDeviceName(getComputerName());
        rootResource.setDeviceRoot(true);
        return rootResource;
    }

    public void setRootResource(ResourceObject rootResource) {
        this.rootResource = rootResource;
    }

    /**
     * Devices are equal when their computerIDs are equal or both null, and the runtime classes
     * must match exactly. hashCode uses the same single field, so equal devices hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceObject that = (DeviceObject) o;

        if (computerID != null ? !computerID.equals(that.computerID) : that.computerID != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return computerID != null ? computerID.hashCode() : 0;
    }
}
