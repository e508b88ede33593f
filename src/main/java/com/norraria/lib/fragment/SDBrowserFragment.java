/*
 * Lets the user pick a file, either from the children of a root directory or from a fixed list of
 * FileViewable entries passed in the arguments. The root path, if given, wins over the list. On
 * every resume the listing is reloaded into FileListAdapter, the action bar title is set, and the
 * host is told the current root path. Tapping a row hands the FileViewable, as a File, to the host
 * activity, which must implement OnFileSelectedListener. FileViewable adds display name, size, a
 * type chosen by extension, and a sorted child listing on top of java.io.File.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SDBrowserFragment extends BaseListFragment {
	private static final String KEY_FOLDER_FILTER = "folder_filter";
	private static final String KEY_ROOT_PATH = "rootpath";
	private static final String KEY_FILE_LIST = "file_list";

	private OnFileSelectedListener mListener;
	private FileListAdapter mListAdapter;
	/**
	 * Passed to getChildren as foldersOnly. When true, only directories are listed, which lets the
	 * screen be used to pick a folder.
	 */
	private boolean filterFolders = false;
	/**
	 * Passed to getChildren as includeHiddenFiles. While false, entries whose isHidden is true are
	 * skipped.
	 */
	private boolean showHiddenFiles = false;
	/**
	 * Built lazily from rootPath by getFile. It stays null when no root path is known.
	 */
	private FileViewable rootFile;
	private String rootPath;
	/**
	 * Used only when there is no root path, in the mode set up by newInstance(ArrayList).
	 */
	private ArrayList<FileViewable> fileList;

	public interface OnFileSelectedListener {
		public void onFileSelected(File f);
		public void onRootPathChanged(String rootPath);
	}

	public SDBrowserFragment() {
		// default constructor
	}

	public static SDBrowserFragment newInstance(String rootPath, boolean folderFilter) {
		final SDBrowserFragment f = new SDBrowserFragment();
		final Bundle args = new Bundle();
		args.putBoolean(KEY_FOLDER_FILTER, folderFilter);
		args.putString(KEY_ROOT_PATH, rootPath);
		f.setArguments(args);
		return f;
	}
	public static SDBrowserFragment newInstance(String rootPath) {
		final SDBrowserFragment f = new SDBrowserFragment();
		final Bundle args = new Bundle();
		args.putBoolean(KEY_FOLDER_FILTER, false);
		args.putString(KEY_ROOT_PATH, rootPath);
		f.setArguments(args);
		return f;
	}
	/**
	 * Sets no root path, so loadFileRoot shows this list. The list fits in the Bundle as a
	 * Serializable because ArrayList and File both implement Serializable.
	 */
	public static SDBrowserFragment newInstance(ArrayList<FileViewable> fileList) {
		final SDBrowserFragment f = new SDBrowserFragment();
		final Bundle args = new Bundle();
		args.putSerializable(KEY_FILE_LIST, fileList);
		args.putBoolean(KEY_FOLDER_FILTER, false);
		f.setArguments(args);
		return f;
	}
	/**
	 * Returns null when rootPath is null, and that null is what switches loadFileRoot to the
	 * fixed-list mode.
	 */
	private FileViewable getFile() {
		if (rootFile == null && rootPath != null) {
			rootFile = new FileViewable(rootPath);
		}
		return rootFile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments come first. Saved state only fills rootPath when the arguments gave none,
		// so a restored fragment goes back to its last path.
		if (getArguments() != null) {
			filterFolders = getArguments().getBoolean(KEY_FOLDER_FILTER, false);
			String argResID = getArguments().getString(KEY_ROOT_PATH);
			if (argResID != null) {
				rootPath = argResID;
			}
			// Bundle returns null for a missing key, so fileList is null in root-path mode.
			fileList = (ArrayList<FileViewable>)getArguments().getSerializable(KEY_FILE_LIST);
		}
		if (savedInstanceState != null && rootPath == null) {
			rootPath = savedInstanceState.getString(KEY_ROOT_PATH);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ALog.out();

		try {
			// The host activity must implement OnFileSelectedListener. A failed cast is rethrown
			// with a message naming the activity.
			mListener = (OnFileSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved even when null. In that case onCreate finds nothing to restore and falls back to
		// the arguments.
		outState.putString(KEY_ROOT_PATH, rootPath);
		ALog.out("saving rootPath " + rootPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume means files added or removed on disk while the fragment was
		// paused show up. rootPath may be null here in list mode.
		loadFileRoot();
		if (mListener != null) {
			mListener.onRootPathChanged(rootPath);
		}
	}

	private void loadFileRoot() {
		if (getActivity() != null) {
			// Root-path mode takes precedence. If both the root and fileList are null, no adapter
			// is set and the list stays empty.
			if (getFile() != null) {
				// The adapter is created once. Later loads swap its list through refresh, so the
				// ListView keeps the same adapter. The title then reads, for example, the
				// choose_from_sd text, a colon and a space, then "Music".
				if (mListAdapter == null) {
					mListAdapter = new FileListAdapter(getActivity(), getFile().getChildren(filterFolders, showHiddenFiles));
					setListAdapter(mListAdapter);
				} else {
					mListAdapter.refresh(getFile().getChildren(filterFolders, showHiddenFiles));
				}
				((BaseFragmentActivity)getActivity()).setActionBarTitle(getString(R.string.choose_from_sd) + ": " + getFile().readableName());
			} else if (fileList != null) {
				if (mListAdapter == null) {
					mListAdapter = new FileListAdapter(getActivity(), fileList);
					setListAdapter(mListAdapter);
				} else {
					mListAdapter.refresh(fileList);
				}
				((BaseFragmentActivity)getActivity()).setActionBarTitle(getString(R.string.choose_from_sd));
			}
		} else {
			// Without an activity there is no context for the adapter or title, so this branch
			// only logs.
			if (getFile() == null) {
				ALog.out("Root resource is null");
			} else {
				ALog.out("Activity is null");
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ALog.out();
		// The ListView position indexes straight into the adapter's current list.
		FileViewable f = mListAdapter.getFile(position);
		if (f != null && mListener != null) {
			mListener.onFileSelected(f);
		}
	}

	/**
	 * Holds a list reference that refresh replaces wholesale. getCount, getFile and refresh share
	 * one lock so a count and a lookup see the same list.
	 */
	private class FileListAdapter extends BaseAdapter {
		private List<FileViewable> resources;
		private Object lock = new Object();
		private Context context = null;

		public FileListAdapter(Context c, List<FileViewable> objects) {
			super();
			this.context = c;
			resources = objects;
		}

		@Override
		public int getCount() {
			synchronized (lock) {
				// A null list counts as empty, so the ListView shows no rows instead of failing.
				return (resources != null ? resources.size() : 0);
			}
		}

		public FileViewable getFile(int position) {
			synchronized (lock) {
				return (resources != null ? resources.get(position) : null);
			}
		}

		public void refresh(List<FileViewable> objects) {
			synchronized (lock) {
				resources = objects;
				// Notifying inside the lock makes the ListView re-query the new list through
				// getCount and getView.
				notifyDataSetChanged();
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to onListItemClick carries no meaning; rows
			// are found by position.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return (resources != null ? resources.get(position) : null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused as is and only refilled. A layout is inflated, with no
			// parent, only when none is offered.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_file, null);
			}

			ViewableFile file = getFile(position);

			if (file != null) {
				ImageView iv = (ImageView) view.findViewById(R.id.iv_file_icon);
				if (iv != null) {
					iv.setImageResource(Utils.getIconForViewableFile(file));
				}
				TypedTextView itemView = (TypedTextView) view
						.findViewById(R.id.tv_file_name);
				if (itemView != null) {
					itemView.setText(file.readableName());
				}
				itemView = (TypedTextView) view.findViewById(R.id.tv_file_meta);
				if (itemView != null) {
					// Folders hide the meta line. Files show their size formatted by
					// Utils.readableFileSize, and the line is made visible again because recycled
					// views may have hidden it.
					if (file.isFolder()) {
						itemView.setVisibility(View.GONE);
					} else {
						itemView.setText(Utils.readableFileSize(file
								.fileSize()));
						itemView.setVisibility(View.VISIBLE);
					}
				}
			}

			return view;
		}
	}

	public static class FileViewable extends File implements ViewableFile {
		private static final long serialVersionUID = 8775692347810588570L;

		public FileViewable(File dir, String name) {
			super(dir, name);
		}

		/**
		 * Goes through getAbsolutePath, so a File built from a relative path becomes an absolute
		 * one.
		 */
		public FileViewable(File f) {
			super(f.getAbsolutePath());
		}

		public FileViewable(String dirPath, String name) {
			super(dirPath, name);
		}

		public FileViewable(String path) {
			super(path);
		}

		public FileViewable(URI uri) {
			super(uri);
		}

		@Override
		public String localPath() {
			return getAbsolutePath();
		}

		@Override
		public String extension() {
			String ext = null;
			// Requiring an index above 0 means a name like ".profile" has no extension. "a.tar.gz"
			// yields ".gz" with the dot, and "name." yields ".".
			if (getName() != null && getName().lastIndexOf(".") > 0) {
				ext = getName().substring(getName().lastIndexOf("."));
			}
			return ext;
		}

		@Override
		public String readableName() {
			return getName();
		}

		@Override
		public String uniqueID() {
			return null;
		}

		@Override
		public boolean isFolder() {
			return isDirectory();
		}

		// extension without the leading dot
		private String getExt() {
			String ext = extension();
			// Strips the dot. For a name ending in "." this gives an empty string, which matches
			// no type in fileType.
			return ext != null ? ext.substring(1) : null;
		}

		@Override
		public ViewableFileType fileType() {
			// Starts as unknown and checks for a folder first. Extensions are compared
			// case-insensitively, so "HOLIDAY.JPG" becomes a photo and "song.flac" stays unknown.
			ViewableFileType type = ViewableFileType.ViewFileTypeUnknown;
			if (isFolder()) {
				type = ViewableFileType.ViewFileTypeFolder;
			} else {
				if (getExt() != null) {
					if (getExt().equalsIgnoreCase("mov")
							|| getExt().equalsIgnoreCase("mp4")
							|| getExt().equalsIgnoreCase("m4v")
							|| getExt().equalsIgnoreCase("avi")) {
						type = ViewableFileType.ViewFileTypeMovie;
					} else if (getExt().equalsIgnoreCase("mp3")
							|| getExt().equalsIgnoreCase("ogg")
							|| getExt().equalsIgnoreCase("m4a")) {
						type = ViewableFileType.ViewFileTypeMusic;
					} else if (getExt().equalsIgnoreCase("jpg")
							|| getExt().equalsIgnoreCase("jpeg")
							|| getExt().equalsIgnoreCase("png")
							|| getExt().equalsIgnoreCase("bmp")
							|| getExt().equalsIgnoreCase("gif")) {
						type = ViewableFileType.ViewFileTypePhoto;
					} else if (getExt().equalsIgnoreCase("pdf")
							|| getExt().equalsIgnoreCase("doc")
							|| getExt().equalsIgnoreCase("xls")
							|| getExt().equalsIgnoreCase("rtf")
							|| getExt().equalsIgnoreCase("txt")
							|| getExt().equalsIgnoreCase("ppt")) {
						type = ViewableFileType.ViewFileTypeDocument;
					} else if (getExt().equalsIgnoreCase("zip")) {
						type = ViewableFileType.ViewFileTypeArchive;
					}
				}
			}
			return type;
		}

		public List<FileViewable> getChildren(boolean foldersOnly, boolean includeHiddenFiles) {
			// listFiles returns null when this is not a directory or cannot be read. The method
			// then returns an empty list rather than null.
			File[] files = listFiles();
			ArrayList<FileViewable> fileList = new ArrayList<FileViewable>();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					FileViewable file = new FileViewable(files[i]);
					// The hidden check runs before the folder check, so a hidden folder is dropped
					// in folders-only mode too unless hidden files are included.
					if (!file.isHidden() || includeHiddenFiles) {
						if (foldersOnly) {
							if (file.isDirectory()) {
								fileList.add(file);
							}
						} else {
							fileList.add(file);
						}
					}
				}
			}
			// folders first, then alphabetically ignoring case
			Collections.sort(fileList, new Comparator<FileViewable>() {
				@Override public int compare(FileViewable lhs, FileViewable rhs) {
					// Folders sort before files, and names of the same kind compare in lowercase.
					// For example, folder "zeta" comes before file "Alpha", and file "apple" comes
					// before "Banana".
					return lhs.isFolder() && !rhs.isFolder() ? -1
							: !lhs.isFolder() && rhs.isFolder() ? 1
							: lhs.readableName().toLowerCase().compareTo(rhs.readableName().toLowerCase());
				}
			});
			return fileList;
		}

		@Override
		public String thumbnailPath() {
			return null;
		}

		@Override
		public Bitmap getThumbnail() {
			return null;
		}

		@Override
		public long fileSize() {
			// File.length returns 0 for a file that does not exist, so a deleted entry shows a
			// zero size instead of failing.
			return length();
		}
	}
}
