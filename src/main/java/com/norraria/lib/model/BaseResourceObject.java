/*
 * Base for remote resources. It is Serializable, and Gson fills the fields from the JSON keys
 * resource_id and resource_type. The type and state are kept in raw form and turned into enums
 * only when read.
 */
package com.norraria.lib.model;

import com.google.gson.annotations.SerializedName;
import com.norraria.util.ALog;

import java.io.Serializable;

public class BaseResourceObject implements Serializable {

	private static final long serialVersionUID = -6836276461396404485L;

	public enum ResourceType {
		ResourceTypeAny,
		ResourceTypeFile,
		ResourceTypeFolder
	}
	
	@SerializedName("resource_id")
	private String resourceID;
	@SerializedName("resource_type")
	private int resourceType;
	private String state;
	public String getResourceID() {
	
		return resourceID;
	}
	public void setResourceID(String resourceID) {
	
		this.resourceID = resourceID;
	}
	/**
	 * The stored number indexes the enum in declaration order: 0 is Any, 1 is File and 2 is
	 * Folder. Values outside 0 to 2 are not valid.
	 */
	public ResourceType getResourceType() {
	
		return ResourceType.values()[resourceType];
	}
	public void setResourceType(int resourceType) {
	
		this.resourceType = resourceType;
	}
	public String getState() {
	
		return this.state;
	}
	
	/**
	 * Parses the state string as an index into ResourceState. For example, "2" gives values()[2].
	 * A null or non-numeric state is caught as NumberFormatException and yields
	 * ResourceStateUnknown.
	 */
	public ResourceObject.ResourceState getStateInt() {
		ResourceObject.ResourceState returnState=ResourceObject.ResourceState.ResourceStateUnknown;
		try{
			int state=Integer.parseInt(this.getState());
			returnState=ResourceObject.ResourceState.values()[state];
		}catch(NumberFormatException e){
			ALog.out();
		}
		return returnState;
	}
	public void setState(String state) {
	
		this.state = state;
	}
	public static long getSerialversionuid() {
	
		return serialVersionUID;
	}
	
	@Override
	public String toString() {
	
		return "BaseResourceObject [resourceID=" + resourceID
				+ ", resourceType=" + resourceType + ", state=" + state + "]";
	}
	
	/**
	 * Two resources match by ID alone, whatever their type or state. The argument and its ID must
	 * not be null.
	 */
	public boolean isEqual(BaseResourceObject compareTo){
		return compareTo.getResourceID().equals(this.getResourceID());
	}
	
}
