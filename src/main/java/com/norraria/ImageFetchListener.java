/*
 * Callback that receives the photo list once a fetch finishes.
 */
package com.norraria;

import com.norraria.lib.model.LibraryPhoto;

import java.util.List;

public interface ImageFetchListener {

	void fetchComplete(List<LibraryPhoto> photos);

}
