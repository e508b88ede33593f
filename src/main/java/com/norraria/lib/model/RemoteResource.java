package com.norraria.lib.model;

/**
 * A file on the server that can be downloaded to its local path and thumbnail path.
 */
public interface RemoteResource extends ViewableFile
{
	public String getResourceID();
}
