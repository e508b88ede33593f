/*
 * Response describing the licence on a device: the licence, its type and display text, expiry date
 * and flags, and allocated and remaining space. Every value is a plain field with a getter and
 * setter, with no checks and no derived values. Nothing ties expired to expiry_date or unlimited
 * to the space figures, so each must be read as delivered.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;

public class DeviceLicenceFlowResponse extends BaseResponseModel {

	private String licence;
	/**
	 * Held as a java.util.Date, and the same mutable instance is stored and returned.
	 */
	private Date expiry_date;
	/**
	 * Space figures are longs, so large byte counts do not overflow an int; they stay zero when
	 * not set.
	 */
	private long space_allocated;
	private String licence_type;
	private String licence_display;
	/**
	 * Defaults to false when not set, like expired.
	 */
	private boolean unlimited;
	private long space_remaining;
	/**
	 * Sync space is kept apart from space_remaining and read through its own accessor.
	 */
	private long sync_space_remaining;
	private boolean expired;
	private String powered_by;

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public Date getExpiry_date() {
		return expiry_date;
	}

	public void setExpiry_date(Date expiry_date) {
		this.expiry_date = expiry_date;
	}

	public long getSpace_allocated() {
		return space_allocated;
	}

	public void setSpace_allocated(long space_allocated) {
		this.space_allocated = space_allocated;
	}

	public String getLicence_type() {
		return licence_type;
	}

	public void setLicence_type(String licence_type) {
		this.licence_type = licence_type;
	}

	public String getLicence_display() {
		return licence_display;
	}

	public void setLicence_display(String licence_display) {
		this.licence_display = licence_display;
	}

	public boolean isUnlimited() {
		return unlimited;
	}

	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}

	public long getSpace_remaining() {
		return space_remaining;
	}

	public void setSpace_remaining(long space_remaining) {
		this.space_remaining = space_remaining;
	}

	public long getSync_space_remaining() {
		return sync_space_remaining;
	}

	public void setSync_space_remaining(long sync_space_remaining) {
		this.sync_space_remaining = sync_space_remaining;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getPowered_by() {
		return powered_by;
	}

	public void setPowered_by(String powered_by) {
		this.powered_by = powered_by;
	}
}
