/*
 * Describes one photo or video file considered for backup: its path, numeric ID and media type,
 * plus mutable flags for backed-up, skipped, aborted and excluded states. The folder, file name,
 * readable size and reference ID are all derived from the path and the ID on each call.
 */
package com.norraria.lib.model;

import com.norraria.lib.Utils;

import java.io.File;

public class BackupMediaItem {

	public static enum BackupMediaType {
		Photo,
		Video
	};
	
	private int itemID;
	private String filePath;
	private boolean isBackedUp;
	private boolean skipped;
	private boolean aborted;
	private boolean excluded;
	private BackupMediaType type;	
	
	public BackupMediaItem(String filePath, int itemID, BackupMediaType type) {
		this.filePath = filePath;
		this.itemID = itemID;
		this.type = type;
	}
	
	/**
	 * Returns the text before the last "/", but only when that slash is past index 1. For example,
	 * "/dir/a.jpg" gives "/dir", while "/a.jpg" (slash at index 0), a path with no slash, or a
	 * path of length one or less gives null.
	 */
	public String getFolder(){
		if (this.getFilePath()!=null&&this.getFilePath().length()>1){
			int lastPathSep=this.getFilePath().lastIndexOf("/");
			if (lastPathSep>1)
				return this.getFilePath().substring(0,this.getFilePath().lastIndexOf("/"));
		}
		return null;
	}
	
	public String getFilePath() {
		return filePath;
	}


	/**
	 * Returns the text after the last "/". A path with no slash is returned whole, since
	 * lastIndexOf gives -1 and substring starts at 0. A null path or one of length one or less
	 * gives null.
	 */
	public String getFilename(){
		return this.getFilePath()!=null&&this.getFilePath().length()>1?this.getFilePath().substring(this.getFilePath().lastIndexOf("/")+1):null;
	}
	

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getItemID() {
		return itemID;
	}

	public void setItemID(int itemID) {
		this.itemID = itemID;
	}

	public boolean isBackedUp() {
		return isBackedUp;
	}

	public void setBackedUp(boolean isBackedUp) {
		this.isBackedUp = isBackedUp;
	}

	@Override
	public String toString() {
		return "BackupPhoto [filePath=" + filePath + ", photoID=" + itemID
				+ ", isBackedUp=" + isBackedUp + "]";
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
	
	public boolean isAborted() {
		return aborted;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	/**
	 * Returns an empty string when the file does not exist on disk. Otherwise it returns the byte
	 * length formatted by Utils.readableFileSize.
	 */
	public String getFileSize(){
	    File f = new File(this.getFilePath());
	    return f!=null&&f.exists()?Utils.readableFileSize(f.length()):"";
	}

	public boolean isExcluded() {
		return excluded;
	}

	
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}
	
	/**
	 * Uses the "photo" prefix whatever the media type, so item 42 gives "photo42".
	 */
	public String getRefID(){
	    return "photo"+this.getItemID();	
	}

	public BackupMediaType getType() {
		return type;
	}

	public void setType(BackupMediaType type) {
		this.type = type;
	}
	
	
}
