/*
 * Holds one shared resource as the server describes it: its share key and URL, access flags, the
 * resource's id, name and type, and a map of members keyed by a string. Beyond plain accessors it
 * acts as a viewable file. The resource name and type feed extension(), isFolder() and fileType(),
 * and the name also builds the cache paths that getThumbnail() reads from. Members are read
 * through getMembers(), which copies each map key into its member, and getMembersStringArray()
 * builds on that. compareTo() puts folders before files, then orders by case-insensitive name.
 */
package com.norraria.lib.web.webmodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ViewableFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Raw Comparable: compareTo casts its argument to ShareObject, so only ShareObjects may be passed
 * to it, or a ClassCastException is thrown.
 */
public class ShareObject extends BaseResponseModel implements Comparable,
		RemoteResource, ViewableFile {

	private String share_key;
	private String share_url;
	private boolean acl_public;
	private boolean acl_private;
	private boolean acl_password_protected;
	private String resource_id;
	private String resource_name;
	private String resource_type;
    private boolean resource_over_public_limit;
	/**
	 * Members keyed by a string that getMembers() writes back into each member; it starts empty,
	 * so reads work before setEmbers() is called.
	 */
	private HashMap<String, ShareMemberObject> members;

	public ShareObject() {
		members = new HashMap<String, ShareMemberObject>();
	}

	public String getShare_key() {
		return share_key;
	}

	public void setShare_key(String share_key) {
		this.share_key = share_key;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getResource_id() {
		return resource_id;
	}

	public void setResource_id(String resource_id) {
		this.resource_id = resource_id;
	}

	public String getResource_name() {
		return resource_name;
	}

	public void setResource_name(String resource_name) {
		this.resource_name = resource_name;
	}

	public String getResource_type() {
		return resource_type;
	}

	public void setResource_type(String resource_type) {
		this.resource_type = resource_type;
	}

    public boolean isResource_over_public_limit() {
        return resource_over_public_limit;
    }

    public void setResource_over_public_limit(boolean resource_over_public_limit) {
        this.resource_over_public_limit = resource_over_public_limit;
    }

    /**
     * Builds a fresh list on each call, in HashMap key order, which is unspecified. Adding to or
     * removing from the returned list leaves the map alone, but the member objects are the same
     * ones the map holds.
     */
    public List<ShareMemberObject> getMembers() {
		List<ShareMemberObject> members = new ArrayList<ShareMemberObject>();
		for (String o : this.members.keySet()) {
			ShareMemberObject member = this.members.get(o);
			// Stores the map key on the member itself, so users of the list can tell which key
			// each member came from; this changes the shared member object.
			member.setEmber_key(o);
			members.add(member);
		}
		return members;
	}

	/**
	 * Removes every member whose email equals the argument exactly (case-sensitive), so the same
	 * email under several keys is removed each time; a null argument matches nothing.
	 */
	public void removeMember(String email) {
		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating its key set would make the iterator throw ConcurrentModificationException.
		List<String> keysToRemove = new ArrayList<String>();
		for (Iterator<String> i = members.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			ShareMemberObject o = members.get(key);
			if (o.getEmail().equals(email))
				keysToRemove.add(key);
		}
		for( String key : keysToRemove) {
			members.remove(key);
		}
	}

	/**
	 * Keeps the caller's own map instance, so later changes by either side are seen by both.
	 */
	public void setEmbers(HashMap<String, ShareMemberObject> embers) {
		this.members = embers;
	}

	public boolean isAcl_public() {
		return acl_public;
	}

	public void setAcl_public(boolean acl_public) {
		this.acl_public = acl_public;
	}

	public boolean isAcl_private() {
		return acl_private;
	}

	public void setAcl_private(boolean acl_private) {
		this.acl_private = acl_private;
	}

	public boolean isAcl_password_protected() {
		return acl_password_protected;
	}

	public void setAcl_password_protected(boolean acl_password_protected) {
		this.acl_password_protected = acl_password_protected;
	}

	/**
	 * Goes through getMembers(), so it also stamps each member with its key; emails come out in
	 * the same unspecified order.
	 */
	public List<String> getMembersStringArray() {
		ArrayList<String> emails = new ArrayList<String>();
		for (ShareMemberObject member : getMembers())
			emails.add(member.getEmail());
		return emails;
	}

	@Override
	public String getResourceID() {
		return getResource_id();
	}

	@Override
	public String localPath() {
		// The cached copy sits directly under the cache root, named after the resource name, e.g.
		// root/report.pdf.
		return FileProxy.getCacheRoot().getAbsolutePath() + "/" + this.readableName();
	}

	@Override
	public String thumbnailPath() {
		// The thumbnail sits beside the cached file with a tmb_ prefix, e.g. root/tmb_report.pdf;
		// getThumbnail() reads from this path.
		return FileProxy.getCacheRoot().getAbsolutePath() + "/tmb_" + this.readableName();
	}

	/**
	 * Folders have no extension; files take the text after the last dot.
	 */
	@Override
	public String extension() {
		if (this.isFolder()) {
			return "";	
		} else {
			String path = getResource_name();
			// A dot at index 0 or as the last character gives no extension. In report.pdf the dot
			// is at index 6 of length 10, so pdf is returned, while .bashrc and name. both yield
			// an empty result.
			int i = path.lastIndexOf(".");
			return i > 0 && i+1 < path.length()
					? path.substring(i + 1)
							: "";
		}
	}

	@Override
	public String readableName() {
		return getResource_name();
	}

	@Override
	public boolean isFolder() {
		// Case-insensitive match on the resource type; a missing type counts as a file.
		return this.getResource_type() != null ?
				this.getResource_type().equalsIgnoreCase("folder") :
					false;
	}
	
	@Override
	public ViewableFileType fileType() {
		// Extensions are matched case-insensitively in a fixed order: movie, music, photo,
		// document, then archive. Anything else, including no extension, is unknown; for example
		// IMG.JPG gives jpg and so a photo.
		if (this.isFolder()) {
			return ViewableFileType.ViewFileTypeFolder;
		} else if (extension() != null) {
			if (extension().equalsIgnoreCase("mov") || extension().equalsIgnoreCase("mp4") || extension().equalsIgnoreCase("m4v") || extension().equalsIgnoreCase("avi") || extension().equalsIgnoreCase("3gp")) {
				return ViewableFileType.ViewFileTypeMovie;
			} else if (extension().equalsIgnoreCase("mp3") || extension().equalsIgnoreCase("ogg") || extension().equalsIgnoreCase("aac") || extension().equalsIgnoreCase("m4a")) {
				return ViewableFileType.ViewFileTypeMusic;
			} else if (extension().equalsIgnoreCase("jpg") || extension().equalsIgnoreCase("jpeg") || extension().equalsIgnoreCase("png") || extension().equalsIgnoreCase("bmp") || extension().equalsIgnoreCase("gif")) {
				return ViewableFileType.ViewFileTypePhoto;
			} else if (extension().equalsIgnoreCase("pdf") || extension().equalsIgnoreCase("doc") || extension().equalsIgnoreCase("xls") || extension().equalsIgnoreCase("rtf") ||extension().equalsIgnoreCase("txt")	|| extension().equalsIgnoreCase("ppt")) {
				return ViewableFileType.ViewFileTypeDocument;
			} else if (extension().equalsIgnoreCase("zip")) {
				return ViewableFileType.ViewFileTypeArchive;
			} else {
				return ViewableFileType.ViewFileTypeUnknown;
			}
		}
		
		// Reached only if extension() yields null.
		return ViewableFileType.ViewFileTypeUnknown;
	}

	@Override
	public Bitmap getThumbnail() {
		Bitmap thumb = null;
		
		// Returns null when no thumbnail is cached at thumbnailPath(); otherwise
		// BitmapFactory.decodeFile decodes it, and that call itself yields null for an image it
		// cannot read.
		File reqFile = new File(this.thumbnailPath());
		if (!reqFile.exists())
		{
			thumb = null; 
		} else {
			thumb = BitmapFactory.decodeFile(reqFile.getAbsolutePath());
		}

		return thumb;
	}

	@Override
	public String uniqueID() {
		return getResource_id();
	}

	@Override
	public long fileSize() {
		// Size is not tracked for shares and is always reported as zero.
		return 0;
	}

	/**
	 * Folders sort before files. Within the same kind, names compare lower-cased, so the file
	 * apple comes before the file Notes; if either name is null the pair counts as equal.
	 */
	@Override
	public int compareTo(Object another) {
		if (isFolder() && !((ShareObject)another).isFolder()) {
			return -1;
		} else if (!isFolder() && ((ShareObject)another).isFolder()) {
			return 1;
		} else if (readableName() == null || ((ShareObject)another).readableName() == null) {
			return 0;
		} else {
			return (readableName().toLowerCase().compareTo(((ShareObject)another).readableName().toLowerCase()));
		}
	}
}
