/*
 * Carries the fields for updating a share: the resource id, a name, the access flags with a
 * password, the share key and the members to include. All values come in through the one
 * constructor and can be changed afterwards through setters. Each member is a ShareMember holding
 * an email and whether a notification email should be sent.
 */
package com.norraria.lib.web.webmodel;

import java.util.List;

public class ShareUpdateRequestPayload extends BaseRequestPayload {
	
	private String resource_id;
	private String name;
	private String acl_password;
	private String share_key;
	private boolean acl_private;
	private boolean acl_public;
	private boolean acl_password_protected;
	/**
	 * The list passed in is held as is, not copied.
	 */
	private List<ShareMember> members;
	
	public ShareUpdateRequestPayload(String resource_id, String name,
			String acl_password, String share_key, boolean acl_private,
			boolean acl_public, boolean acl_password_protected,
			List<ShareMember> embers) {
		super();
		this.resource_id = resource_id;
		this.name = name;
		this.acl_password = acl_password;
		this.share_key = share_key;
		this.acl_private = acl_private;
		this.acl_public = acl_public;
		this.acl_password_protected = acl_password_protected;
		this.members = embers;
	}
	
	public String getResource_id() {
		return resource_id;
	}

	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAcl_password() {
		return acl_password;
	}

	public void setAcl_password(String acl_password) {
		this.acl_password = acl_password;
	}

	public String getShare_key() {
		return share_key;
	}

	public void setShare_key(String share_key) {
		this.share_key = share_key;
	}

	public boolean isAcl_private() {
		return acl_private;
	}

	public void setAcl_private(boolean acl_private) {
		this.acl_private = acl_private;
	}

	public boolean isAcl_public() {
		return acl_public;
	}

	public void setAcl_public(boolean acl_public) {
		this.acl_public = acl_public;
	}

	public boolean isAcl_password_protected() {
		return acl_password_protected;
	}

	public void setAcl_password_protected(boolean acl_password_protected) {
		this.acl_password_protected = acl_password_protected;
	}

	public List<ShareMember> getMembers() {
		return members;
	}

	public void setMembers(List<ShareMember> embers) {
		this.members = embers;
	}

	/**
	 * Non-static inner class, so a ShareMember can only be created through an existing payload, as
	 * in payload.new ShareMember(email, true), and it keeps a reference to that payload.
	 */
	public class ShareMember extends BaseRequestPayload {
		private String email;
		private boolean send_notification_email;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public ShareMember(String email, boolean send_notification_email) {
			super();
			this.email = email;
			this.send_notification_email = send_notification_email;
		}

		public boolean isSend_notification_email() {
			return send_notification_email;
		}

		public void setSend_notification_email(boolean send_notification_email) {
			this.send_notification_email = send_notification_email;
		}
	}
}
