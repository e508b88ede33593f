/*
 * Models one remote file or folder as a node in a tree: Gson fills the annotated fields, and
 * getChildren and addChild link each child back to its parent. Children are ordered by compareTo,
 * which ranks resource type first and then follows the current WebSession sort, so order can
 * change between calls. localPath, thumbnailPath and the cache checks map each resource into its
 * own folder under the FileProxy cache root. fileType maps the extension of readableName to a
 * ViewableFileType.
 */
package com.norraria.lib.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.annotations.SerializedName;
import com.norraria.GridApplication;
import com.norraria.lib.Utils;
import com.norraria.lib.web.WebSession;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ResourceObject extends BaseResourceObject implements Serializable, ViewableFile, Comparable<ResourceObject>, RemoteResource
{
	private static final long serialVersionUID = 43744007699238627L;
	
	/**
	 * Only one of the two name fields is read at a time: readableName takes resourceFileName for
	 * files and resourceFolderName for every other resource type.
	 */
	@SerializedName("filename")
	private String resourceFileName;
	
    public void setResourceFileName(String resourceFileName)
    {
		this.resourceFileName = resourceFileName;
	}

	@SerializedName("folder_name")
	private String resourceFolderName;
	
	private String deviceName;
	
	public void setResourceFolderName(String resourceFolderName)
    {
		this.resourceFolderName = resourceFolderName;
	}

	@SerializedName("parent_id")
	private String parentResourceID;
	
	@SerializedName("resource_name")
	private String resourceName;
	
	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	private String path;
	
	private Date modified;
	
	public Date getModified()
    {
		return modified;
	}

	public void setModified(Date modified)
    {
		this.modified = modified;
	}

	private boolean isDummy;
	
	@SerializedName("size")
	private long fileSize;
	
	private boolean isSyncRoot = false;
	
	/**
	 * Transient, so Java serialization drops it and Gson skips it by default; the child accessors
	 * restore it for any child whose parent is null.
	 */
	private transient ResourceObject parent;
	
	/**
	 * Stays null until a child is added or a child accessor creates an empty list;
	 * getChildrenOfType treats null as having no children.
	 */
	private List<ResourceObject> children;
	
	private long lastUpdated;
	
	public boolean isSyncRoot()
	{
		return isSyncRoot;
	}

	public void setSyncRoot(boolean isSyncRoot)
	{
		this.isSyncRoot = isSyncRoot;
	}

	private boolean isDeviceRoot = false;
	
	public boolean isDeviceRoot()
	{
		return isDeviceRoot;
	}

	public void setDeviceRoot(boolean isDeviceRoot)
	{
		this.isDeviceRoot = isDeviceRoot;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Returns the text after the last dot of readableName: "a.tar.gz" gives "gz", "a." gives ""
	 * and "README" gives null.
	 */
	public String getExt()
	{
		String result = null;
		
		if (this.readableName() != null)
		{
			int lastInd = this.readableName().lastIndexOf(".");
			
			if (lastInd > -1)
			{
				result = this.readableName().substring(lastInd + 1);
			}
		}
		
		return result;
	}
	
	public String getHumanSize()
	{
		return Utils.readableFileSize(this.getFileSize());
	}

	public String getParentResourceID()
	{
		return parentResourceID;
	}

	public void setParentResourceID(String parentResourceID)
	{
		this.parentResourceID = parentResourceID;
	}
	
	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public boolean isDummy()
	{
		return isDummy;
	}

	public void setDummy(boolean isDummy)
	{
		this.isDummy = isDummy;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
	
	public ResourceObject getParent()
	{
		return parent;
	}

	public void setParent(ResourceObject parent)
	{
		this.parent = parent;
	}

	/**
	 * Sorts the stored list in place and returns the same live list, so a change the caller makes
	 * to it changes this node's children.
	 */
	public List<ResourceObject> getChildren()
	{
		if (children == null)
			children = new ArrayList<ResourceObject>();
		
		//sorting happens on every access
		Collections.sort(children);

		// Relinks every child that has no parent. A child that already has one keeps it.
		for (ResourceObject r: children)
		{
			if (r.getParent() == null)
				r.setParent(this);
		}

		
		return children;
	}
	
	/**
	 * Uses the unsorted view because only membership matters; a non-folder always answers false.
	 */
	public boolean hasMusicInChildren() {
		boolean result = false;

		if (this.isFolder())
		{
			for (ResourceObject res: this.getChildrenNoSort())
			{
				if (res.fileType() == ViewableFileType.ViewFileTypeMusic)
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	public List<ResourceObject> getChildrenNoSort()
	{
		if (children == null)
			children = new ArrayList<ResourceObject>();
		
		//set parent, no sort.
		for (ResourceObject r: children)
		{
			if (r.getParent() == null)
				r.setParent(this);
		}
		
		return children;
	}
	
	/**
	 * The result includes this object itself and is the parent's live, freshly sorted list; it is
	 * null when there is no parent.
	 */
	public List<ResourceObject> getSiblings()
	{
		List<ResourceObject> result = null;
		
		if (this.getParent() != null)
		{
			result = this.getParent().getChildren();
		}
		
		return result;
	}
	
	/**
	 * Gives null when there is no parent, but an empty list when the parent has no child of the
	 * given type; IDs follow the parent's sorted order.
	 */
	public ArrayList<String> getSiblingIDsOfType(BaseResourceObject.ResourceType type)
	{
		ArrayList<String> result = null;

		if (this.getParent() != null)
		{
			result = new ArrayList<String>();
			
			for (ResourceObject r: this.getParent().getChildren())
			{
				if (r.getResourceType() == type)
				{
					result.add(r.getResourceID());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Same as getSiblingIDsOfType, but it also leaves out any sibling whose extension fileType
	 * classes as music.
	 */
	public ArrayList<String> getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType type)
	{
		ArrayList<String> result = null;

		if (this.getParent() != null)
		{
			result = new ArrayList<String>();
			
			for (ResourceObject r: this.getParent().getChildren())
			{
				if (r.getResourceType() == type && r.fileType() != ViewableFileType.ViewFileTypeMusic)
				{
					result.add(r.getResourceID());
				}
			}
		}
		
		return result;
	}
	
	public List<ResourceObject> getChildrenOfType(BaseResourceObject.ResourceType type)
	{
		List<ResourceObject> result = null;
		
		// In demo mode the type argument and this node's real children are ignored, and the fixed
		// entries returned get no parent.
		if (GridApplication.currentApp().isDemoMode())
		{
			result = new ArrayList<ResourceObject>();

			//add some fictitious data
			ResourceObject r = new ResourceObject();
			r.setResourceFolderName("Videos");
			// The type is set from its ordinal, so the order of the ResourceType constants decides
			// what each number means.
			r.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			result.add(r);
			
			r = new ResourceObject();
			r.setResourceFolderName("Music");
			r.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			result.add(r);

			r = new ResourceObject();
			r.setResourceFolderName("Photos");
			r.setResourceType(ResourceType.ResourceTypeFolder.ordinal());
			result.add(r);
			
			r = new ResourceObject();
			r.setResourceFileName("Menu.pdf");
			r.setResourceType(ResourceType.ResourceTypeFile.ordinal());
			r.setFileSize(656000);
			r.setModified(new Date(113,1,2));
			result.add(r);

			r = new ResourceObject();
			r.setResourceFileName("Report.zip");
			r.setResourceType(ResourceType.ResourceTypeFile.ordinal());
			// The cast turns 2.5e6 into 2500000 before it widens to long.
			r.setFileSize((int) 2.5e6);
			r.setModified(new Date(113,1,1));
			result.add(r);
			
			r = new ResourceObject();
			r.setResourceFileName("Email.txt");
			r.setResourceType(ResourceType.ResourceTypeFile.ordinal());
			r.setFileSize(223);
			r.setModified(new Date(112,10,3));
			result.add(r);
			
			r = new ResourceObject();
			r.setResourceFileName("02 Man in the Box.mp3");
			r.setResourceType(ResourceType.ResourceTypeFile.ordinal());
			r.setFileSize((int) 6.3e6);
			r.setModified(new Date(112,11,5));
			result.add(r);
		} else
		{
			// Children that were never created give null, not an empty list.
			if (this.children != null)
			{
				if (type == ResourceType.ResourceTypeAny)
				{
					// ResourceTypeAny returns the live list, whereas any other type gets a new
					// filtered list.
					result = this.getChildren();
				}
				else
				{
					result = new ArrayList<ResourceObject>();
					List<ResourceObject> childrenCopy = this.getChildren();
					
					for (ResourceObject r: childrenCopy)
					{
						if (r.getResourceType() == type)
							result.add(r);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Sets the parent even when the child already had one, unlike the relinking in the accessors;
	 * it does not check for duplicates.
	 */
	public void addChild(ResourceObject child)
	{
		child.setParent(this);
		
		if (children == null)
			children = new ArrayList<ResourceObject>();
		
		children.add(child);
	}

	@Override
	public String toString()
	{
		return "\nResourceObject [resourceName=" + this.readableName() + ", resource_id="
				+ getResourceID() + ", children=" + children + "]";
	}

	public void duplicateStateFrom(ResourceObject existingObject)
	{
		// This shares existingObject's list rather than copying it. The children stay parented to
		// existingObject, because relinking skips a child that already has a parent.
		children = existingObject.getChildrenNoSort();
	}

	@Override
	public String localPath()
	{
		// Each resource has its own folder, so resources with the same name in different folders
		// keep apart; the file keeps the name's last component.
		File folder = new File(FileProxy.getCacheRoot(), cacheFileName("" + getResourceID()));
		// Creates the folder as a side effect, so asking for a path leaves an empty folder behind
		// even if nothing is downloaded; for ID "42" and name "docs/a.txt" the path is
		// <cacheRoot>/42/a.txt.
		folder.mkdirs();
		return folder.getAbsolutePath() + "/" + cacheFileName(readableName());
	}

	//reduces a resource name to a single entry within the cache folder
	private static String cacheFileName(String name)
	{
		// File.getName keeps only the last path component, so separators in a name cannot reach
		// other folders.
		String fileName = new File(name).getName();
		
		// "." becomes "_" and ".." becomes "__", so a name cannot refer to the folder itself or
		// its parent.
		if (fileName.equals(".") || fileName.equals(".."))
		{
			fileName = fileName.replace('.', '_');
		}
		
		return fileName;
	}

	public boolean isFileCached() 
	{
		boolean result = false;
		
		String cachPath = localPath();
		if(cachPath != null)
		{
			File file = new File(localPath());
		
			// Checks existence only, so a partly written file counts as cached.
			result = file.exists();
		}
		
		return result;
	}

	public boolean isFileFullyCached() 
	{
		boolean result = false;
		
		String cachPath = localPath();
		if(cachPath != null)
		{
			File file = new File(this.localPath());
		
			// Compares the length on disk with the size the server reported: a 656000-byte file
			// with 300000 bytes written returns false.
			result = (file.exists() && file.length() == this.fileSize());
		}
		
		return result;
	}

	@Override
	public String extension() 
	{
		return getExt();
	}

	@Override
	public String readableName()
	{
		String resultName;
		// Never returns null; a missing name becomes "", which makes getExt return null.
		if(this.getResourceType() == ResourceType.ResourceTypeFile)
		{
			resultName = (resourceFileName == null) ? "" : resourceFileName;
		}
		else
		{
			resultName = (resourceFolderName == null) ? "" : resourceFolderName;
		}
		return resultName;
	}
	
	@Override
	public String uniqueID()
	{
		return this.getResourceID();
	}

	@Override
	public boolean isFolder() 
	{
		return getResourceType() == ResourceType.ResourceTypeFolder;
	}

	@Override
	public long fileSize() 
	{
		return getFileSize();
	}

	@Override
	public ViewableFileType fileType() 
	{
		ViewableFileType result = ViewableFileType.ViewFileTypeUnknown;

		// Folders win before any extension check, so a folder named "x.mp3" is still a folder.
		if (isFolder())
			return ViewableFileType.ViewFileTypeFolder;
		
		if (getExt() != null)
		{
			// Extension matching ignores case, so "MOV" and "mov" are both movies, and an unlisted
			// extension stays unknown.
			if (getExt().equalsIgnoreCase("mov") || 
				getExt().equalsIgnoreCase("mp4") || 
				getExt().equalsIgnoreCase("m4v") ||
				getExt().equalsIgnoreCase("avi") ||
				getExt().equalsIgnoreCase("3gp") ||					
				getExt().equalsIgnoreCase("mkv"))
			{
				result = ViewableFileType.ViewFileTypeMovie;
			} else if (getExt().equalsIgnoreCase("mp3") || 
				getExt().equalsIgnoreCase("ogg") || 
				getExt().equalsIgnoreCase("aac") || 
				getExt().equalsIgnoreCase("m4a"))
			{
				result = ViewableFileType.ViewFileTypeMusic;					
			} else if (getExt().equalsIgnoreCase("jpg") || 
				getExt().equalsIgnoreCase("jpeg") || 
				getExt().equalsIgnoreCase("png") ||
				getExt().equalsIgnoreCase("bmp") ||
				getExt().equalsIgnoreCase("gif"))
			{
				result = ViewableFileType.ViewFileTypePhoto;					
			} else if (getExt().equalsIgnoreCase("pdf") || 
				getExt().equalsIgnoreCase("doc") ||
				getExt().equalsIgnoreCase("xls") ||
				getExt().equalsIgnoreCase("rtf") ||
				getExt().equalsIgnoreCase("txt") ||
				getExt().equalsIgnoreCase("ppt")
			)
			{
				result = ViewableFileType.ViewFileTypeDocument;					
			} else if (getExt().equalsIgnoreCase("zip"))
			{
				result = ViewableFileType.ViewFileTypeArchive;					
			} else
			{
				result = ViewableFileType.ViewFileTypeUnknown;					
			}
		}
		
		return result;
	}

	@Override
	/*
	 * Sort by resource type first, then whatever we're sorting by
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(ResourceObject another)
	{
		int res = 0;
		
		//higher resource type ordinal first
		if (this.getResourceType().ordinal() > another.getResourceType().ordinal())
		{
			res = -1;
		} else if (this.getResourceType().ordinal() < another.getResourceType().ordinal())
		{
			res = 1;
		} else 
		{
			switch (WebSession.getInstance().getSort())
			{
			case DateAsc:
				// When either date is missing, control falls through into DateDesc, whose date
				// check fails again and so reaches the extension comparison.
				if (this.getModified() != null && another.getModified() != null)
				{
					//sorts by least recently modified first
					return this.getModified().compareTo(another.getModified());
				} //continue if null
			case DateDesc:
				if (this.getModified() != null && another.getModified() != null)
				{
					return -(this.getModified().compareTo(another.getModified()));
				}
				//without dates, fall back to ascending kind order
				if (this.extension() != null && another.extension() != null)
				{
					res = this.extension().toLowerCase().compareTo(another.extension().toLowerCase());
				}
				break;
			case SizeAsc:
				// Smaller files first: 223 bytes sorts before 656000 bytes.
				return Long.valueOf(this.getFileSize()).compareTo(Long.valueOf(another.getFileSize()));
			case SizeDesc:
				return -(Long.valueOf(this.getFileSize()).compareTo(Long.valueOf(another.getFileSize())));
			case KindAsc:
				// A null extension on either side leaves res at 0, so such pairs count as equal.
				if (this.extension() != null && another.extension() != null)
				{
					res = this.extension().toLowerCase().compareTo(another.extension().toLowerCase());
				}
				break;
			case KindDesc:
				if (this.extension() != null && another.extension() != null)
				{
					res = -(this.extension().toLowerCase().compareTo(another.extension().toLowerCase()));
				}
				break;
			case NameAsc:
				if (this.readableName() != null && another.readableName() != null) 
				{
					res = this.readableName().toLowerCase().compareTo(another.readableName().toLowerCase());
				}
				break;
			case NameDesc:
				if (this.readableName() != null && another.readableName() != null)
				{
					res = -(this.readableName().toLowerCase().compareTo(another.readableName().toLowerCase()));
				}
				break;
			}
		} 
		
		return res;
	}

	@Override
	public String thumbnailPath() 
	{
		// Keeps the thumbnail beside the cached file with a "tmb_" prefix, for example
		// <cacheRoot>/42/tmb_a.txt; calling localPath also creates that folder.
		return new File(localPath()).getParent() + "/" + "tmb_" + cacheFileName(readableName());
	}

	@Override
	public Bitmap getThumbnail()
	{
		Bitmap result = null;
		File f = new File(this.thumbnailPath());
		
		if (f != null && f.exists())
		{
			BitmapFactory.Options opts = null;
				
			// Null options mean default decoding; decodeFile returns null when the file cannot be
			// decoded, as it does when no thumbnail file exists.
			result = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		}
				
		return result;
	}

	//this returns the path up to, but excluding, the nearest device or sync root
	public static String getDerivedPath(ResourceObject r)
	{
		StringBuilder path = new StringBuilder();
		
		// Example: under sync root S, folder A holds folder B, which holds file f; the result is
		// "A/B/f". A node with no parent gives just its own name.
		recurseParentPath(path, r);
		
		return path.toString();
	}

	private static void recurseParentPath(StringBuilder currPath, ResourceObject r)
	{
		// The path is built leaf-first by inserting each name at the front, with a "/" before the
		// text already there.
		if (currPath.length() > 0) currPath.insert(0, "/");
		currPath.insert(0, (r.readableName() != null) ? r.readableName() : "");
		
		if (r.getParent() != null && !r.getParent().isDeviceRoot() && !r.getParent().isSyncRoot())
		{
			recurseParentPath(currPath, r.getParent());
		}
	}
	
	//traverses upwards to the topmost parent and returns whether that one is a sync root
	public boolean isWithinSync()
	{
		// Only the topmost ancestor's flag decides the answer; a sync-root flag on an intermediate
		// node is ignored.
		return (this.getParent() == null) ? this.isSyncRoot() : this.getParent().isWithinSync();
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public boolean needsDownload() 
	{
		File f = new File(localPath());
		
		// True when there is no local copy, or when the copy is older than the remote time: a
		// local copy at 1000 ms against a remote copy at 2000 ms gives true. A lastModified of 0
		// means the time is unknown, and an existing file is then kept.
		return (!f.exists() || (f.lastModified() > 0 && this.getModified() != null && f.lastModified() < this.getModified().getTime()));
	}
	
	public static enum DataSet
	{
		DataSetUnknown,
		DataSetBackup,
		DataSetSync,
	}
	
	public static enum ResourceState
	{
		ResourceStateUnknown, 
		ResourceStateInitiated,
		ResourceStateUploading,
		ResourceStateCompleted,
		ResourceStateDeleted,
	}
	
	public static enum OriginType
	{
		OriginTypeUnknown,
		OriginTypeFile,
		OriginTypeFolder,
		OriginTypeSystemDrive,
		OriginTypeNetworkDrive,
		OriginTypeSpecialFolder,
	}
}
