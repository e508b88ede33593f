/*
 * Contract for an item that can be listed and previewed: its name, extension, size, unique ID and
 * broad file type, plus paths to a local copy and thumbnail.
 */
package com.norraria.lib.model;

import android.graphics.Bitmap;

public interface ViewableFile 
{
	public static enum ViewableFileType
	{
		ViewFileTypeUnknown,
		ViewFileTypePhoto,
		ViewFileTypeMusic,
		ViewFileTypeMovie,
		ViewFileTypeDocument,
		ViewFileTypeFolder,
		ViewFileTypeArchive,
	}
	
	public String localPath();
	public String extension();
	public String readableName();
	public boolean isFolder();
	public long fileSize();
	public ViewableFileType fileType();
	public String uniqueID();
	public String thumbnailPath();
	public Bitmap getThumbnail();
}
