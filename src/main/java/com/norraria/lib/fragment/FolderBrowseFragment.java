/*
 * Shows the children of one folder resource as a list, filtered to files, folders or both. The
 * folder comes from the fragment arguments or saved state as an ID and is resolved lazily through
 * DataEngine. loadResource builds or refreshes the adapter, the footer totals and the action-bar
 * title, and it asks the web API for a fresh listing when the cached one is stale; gotResourceList
 * stamps the time and loads again. A long press opens a dialog of actions; a platform context menu
 * offers the same actions. Actions that need a local copy start DownloadDialogActivity first and
 * finish in onActivityResult.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.ResourceUtils;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.activity.DownloadDialogActivity;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.BaseResourceObject.ResourceType;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile.ViewableFileType;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement OnResourceSelectedListener, because onAttach casts it. Through
 * WebAPIListFragment, this class receives callbacks such as gotResourceList, deletedResource and
 * downloadedFile from the API client.
 */
public class FolderBrowseFragment extends WebAPIListFragment implements OnItemLongClickListener {

    /**
     * Bundle keys shared by the argument bundle built in newInstance and by the saved-state
     * bundle, so onCreate can read either one the same way.
     */
    private static final String KEY_RESOURCE_ID = "resID";
    private static final String KEY_RESOURCE_FILTER = "resFilter";

    /**
     * Action IDs used as menu item IDs in onCreateContextMenu and as ContextMenuObject actions in
     * the long-press dialog, so onContextItemSelected and handleContextClick switch on the same
     * values.
     */
    private static final int CONTEXT_MENU_OPEN = 0, CONTEXT_MENU_SHARE = 1, CONTEXT_MENU_SEND = 2;
    private static final int CONTEXT_MENU_DELETE = 3, CONTEXT_MENU_DELETE_FROM_CACHE = 4, CONTEXT_MENU_PLAY_NOW = 5;
    private static final int CONTEXT_MENU_PLAY_NEXT = 6, CONTEXT_MENU_PLAY_LAST = 7;

    private OnResourceSelectedListener mListener;

    private ResourceAdapter listAdapter;
    private String rootResourceID;
    private ResourceObject rootResource;
    private TypedTextView tvFooter;
    /**
     * Defaults to ResourceTypeAny, which both lists every child and adds the totals footer; other
     * filters get no footer.
     */
    private BaseResourceObject.ResourceType typeFilter = BaseResourceObject.ResourceType.ResourceTypeAny;

    /**
     * Guards refresh against starting a second listing request; gotResourceList,
     * failedToGetResourceList and the exception path in refresh clear it.
     */
    private boolean fetching = false;

    int mCurCheckPosition = 0;

    /**
     * Holds decoded photo thumbnails and the link between row ImageViews and their resources, so
     * downloadedFile can update a row when its thumbnail arrives.
     */
    private ThumbnailManager mThumbnailManager = new ThumbnailManager();

    /**
     * Callbacks sent to the host activity: one when a row is tapped, and one from onResume with
     * the current root, which may be null if DataEngine has no resource for the ID.
     */
    public interface OnResourceSelectedListener {
        void onResourceSelected(ResourceObject resource);

        void onRootWasListed(ResourceObject rootResource);
    }

    public static final String INTENT_REFRESH_REQUIRED = "com.norraria.refreshreq";
    public static final String INTENT_REFRESH_UI_REQUIRED = "com.norraria.refreshuireq";
    public static final String EXTRA_INTENT_REFRESH_ID = "com.norraria.refreshreq.id";

    /**
     * When the ID is null, no arguments are attached, so onCreate can only take the root from
     * saved state.
     */
    public static FolderBrowseFragment newInstance(String rootResourceID) {
        FolderBrowseFragment f = new FolderBrowseFragment();

        // Supply folder resource input as an argument.
        if (rootResourceID != null) {
            Bundle args = new Bundle();
            args.putString(KEY_RESOURCE_ID, rootResourceID);
            f.setArguments(args);
        }

        return f;
    }

    /**
     * The filter is stored by ordinal and turned back into an enum in onCreate; a null filter
     * leaves the key out, so the default ResourceTypeAny applies.
     */
    public static FolderBrowseFragment newInstance(String rootResourceID, ResourceType filter) {
        FolderBrowseFragment f = new FolderBrowseFragment();

        // Supply folder resource input as an argument.
        Bundle args = new Bundle();
        args.putString(KEY_RESOURCE_ID, rootResourceID);
        if (filter != null) {
            args.putInt(KEY_RESOURCE_FILTER, filter.ordinal());
        }
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String argResID = getArguments().getString(KEY_RESOURCE_ID);
            if (argResID != null) {
                rootResourceID = argResID;
            }
            // The fallback passed to getInt is the current ordinal of ResourceTypeAny, so a bundle
            // without a filter key keeps listing everything.
            typeFilter = ResourceType.values()[getArguments().getInt(KEY_RESOURCE_FILTER, typeFilter.ordinal())];
        }

        // Saved state is read only when the arguments gave no resource ID; in that case the saved
        // filter also replaces the one from the arguments.
        if (savedInstanceState != null) {
            // Restore the root resource and filter.
            if (rootResourceID == null) {
                rootResourceID = savedInstanceState.getString(KEY_RESOURCE_ID);
                typeFilter = ResourceType.values()[savedInstanceState.getInt(KEY_RESOURCE_FILTER,
                        ResourceType.ResourceTypeAny.ordinal())];
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Casting here makes a host that does not implement OnResourceSelectedListener fail at attach
     * time, before any row is tapped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnResourceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    /**
     * The filter and root ID written here are what onCreate restores when the fragment was built
     * without a root ID argument.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curChoice", mCurCheckPosition);
        outState.putInt(KEY_RESOURCE_FILTER, typeFilter.ordinal());
        outState.putString(KEY_RESOURCE_ID, rootResourceID);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each resume adds the empty view (once), hooks the long-press listener, reloads the list and
     * reports the root to the host.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Fixed view ID given to the inflated empty view, so later resumes find it in the list's
        // parent and do not add a second copy.
        int viewID = 12414;

        TypedTextView tv = (TypedTextView) ((ViewGroup) getListView().getParent()).findViewById(viewID);


        // ListView shows the empty view on its own whenever the adapter has no rows; its text
        // matches the filter, so a folder-only list says no folders were found.
        if (tv == null) {
            LayoutInflater inflater = LayoutInflater.from(getSherlockActivity());

            tv = (TypedTextView) inflater.inflate(R.layout.list_empty_text, null);

            tv.setId(viewID);

            getListView().setEmptyView(tv);

            if (typeFilter == ResourceType.ResourceTypeFile) {
                tv.setText(R.string.no_files_found);
            } else if (typeFilter == ResourceType.ResourceTypeFolder) {
                tv.setText(R.string.no_folders_found);
            } else {
                tv.setText(R.string.no_files_or_folders_found);
            }

            // Hidden at first; from here on ListView switches it between visible and gone as the
            // adapter's row count changes.
            tv.setVisibility(View.GONE);

            ((ViewGroup) getListView().getParent()).addView(tv);
        }

        if (getListView() != null) {
            getListView().setOnItemLongClickListener(this);
        }
        // loadResource does nothing until the activity, the view and the root resource all exist,
        // so a root that is not yet known leaves the list empty.
        loadResource();

        if (mListener != null) {
            mListener.onRootWasListed(getRootResource());
        }

    }

    /**
     * Only for the Any filter, the footer view is attached before the super call passes the
     * adapter on. The ListView then shows the footer row after the last resource.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {

        ALog.out();

        if (typeFilter == ResourceType.ResourceTypeAny) {
            if (tvFooter == null) {
                tvFooter = new TypedTextView(getActivity());

                tvFooter.setGravity(Gravity.CENTER);
                tvFooter.setTextColor(0xffaaaaaa);
                tvFooter.setTypeface(Typeface.DEFAULT_BOLD);
                tvFooter.setPadding(3, 8, 3, 8);
                tvFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
            } else {
                // On repeat calls the existing footer is removed before it is added again, so the
                // list never holds it twice.
                getListView().removeFooterView(tvFooter);
            }

            // The footer is added as not selectable, but it still takes the position right after
            // the last child. With four children the footer is at position 4, which is why every
            // lookup by position checks against the child count.
            getListView().addFooterView(tvFooter, null, false);
        }

        super.setListAdapter(adapter);
    }

    /**
     * Builds the adapter on the first call and reuses it after that, updates the footer text and
     * the action-bar title, then starts a network refresh if the listing is stale.
     */
    private void loadResource() {
        if (getRootResource() != null && getActivity() != null && getView() != null) {
            // We want to keep the list adapter the same object so we don't
            // redraw the whole list on every update.
            if (listAdapter == null) {
                listAdapter = new ResourceAdapter(getActivity(), getRootResource().getChildrenOfType(typeFilter));

                setListAdapter(listAdapter);

            } else {
                listAdapter.refresh(getRootResource().getChildrenOfType(typeFilter));
            }

            // The footer exists only under the Any filter. The stats pick one of four texts: for
            // example, 2 folders and 3 files of 100, 200 and 300 bytes use the combined format
            // with counts 2 and 3 and a readable size for 600 bytes; no folders and no files clear
            // the text.
            if (tvFooter != null) {
                ResourceAdapter.ListStats stats = listAdapter.getListStats();

                if (stats != null) {
                    if (stats.folderCount > 0 && stats.fileCount > 0) {
                        tvFooter.setText(String.format(getActivity().getString(R.string._d_folder_s_d_file_s_s_),
                                stats.folderCount, stats.fileCount, Utils.readableFileSize(stats.fileSize)));
                    } else if (stats.fileCount > 0) {
                        tvFooter.setText(String.format(getActivity().getString(R.string._d_file_s_s_), stats.fileCount,
                                Utils.readableFileSize(stats.fileSize)));
                    } else if (stats.folderCount > 0) {
                        tvFooter.setText(String.format(getActivity().getString(R.string._d_folder_s_), stats.folderCount));
                    } else {
                        tvFooter.setText(null);
                    }

                }
            }

            // The action-bar title prefers a fixed string for the sync root, then the device name
            // for a device root, then the resource's readable name. The host must be a
            // BaseFragmentActivity.
            if (getRootResource().isSyncRoot()) {
                ((BaseFragmentActivity) getActivity()).setActionBarTitle(getSherlockActivity().getString(
                        R.string.sync_folder));
            } else if (getRootResource().isDeviceRoot()) {
                ((BaseFragmentActivity) getActivity()).setActionBarTitle(getRootResource().getDeviceName());
            } else {
                ((BaseFragmentActivity) getActivity()).setActionBarTitle(getRootResource().readableName());
            }

            // Refresh when the listing is older than five minutes
            if (System.currentTimeMillis() - getRootResource().getLastUpdated() > (5 * 60 * 1000)) {
                // 5 * 60 * 1000 is 300000 ms, so a listing stamped 301000 ms ago is fetched again,
                // while one stamped 299000 ms ago is not. gotResourceList stamps the time before
                // it calls back in here, which stops a fresh result from starting another fetch.
                refresh();
            }
        } else {
            if (getRootResource() == null) {
                ALog.out("Root resource is null");
            } else {
                ALog.out("Activity is null");
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ResourceObject resource = null;

        // The index is checked against the filtered children, not the adapter, so a tap on the
        // footer row (position equal to the count) selects nothing.
        if (position < getRootResource().getChildrenOfType(typeFilter).size()) {
            resource = getRootResource().getChildrenOfType(typeFilter).get(position);
        }

        if (resource != null) {
            if (mListener != null) {
                mListener.onResourceSelected(resource);
            }
        }
    }

    /**
     * Builds the platform context menu with the same rules as the long-press dialog. The IDs it
     * adds are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

        // A negative position or one past the filtered children (the footer) adds no items.
        if (info.position >= 0) {
            ResourceObject resource = null;

            if (info.position < getRootResource().getChildrenOfType(typeFilter).size()) {
                resource = getRootResource().getChildrenOfType(typeFilter).get(info.position);
            }

            if (resource != null) {

                // Music files get the three play actions and no Open; other files get Open;
                // folders get neither. A cached music file inside sync shows Play, Play next, Play
                // last, Share, Send, Delete from cache and Delete.
                if (resource.fileType() == ViewableFileType.ViewFileTypeMusic) {
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_PLAY_NOW, 0, R.string.play);
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_PLAY_NEXT, 0, R.string.play_next);
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_PLAY_LAST, 0, R.string.play_last);
                }

                if (resource.getResourceType() == ResourceType.ResourceTypeFile) {
                    if (resource.fileType() != ViewableFileType.ViewFileTypeMusic) {
                        menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_OPEN, 0, R.string.open);
                    }
                }

                menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_SHARE, 0, R.string.share);

                if (resource.fileType() != ViewableFileType.ViewFileTypeFolder) {
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_SEND, 0, R.string.send_to_);
                }

                if (resource.isFileCached()) {
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_DELETE_FROM_CACHE, 0, R.string.delete_from_cache);
                }

                if (resource.isWithinSync()) {
                    menu.add(Menu.NONE, FolderBrowseFragment.CONTEXT_MENU_DELETE, 0, R.string.delete);
                }

            }

        }
    }

    /**
     * Same actions as handleContextClick, but here the resource is found again from the menu
     * info's position, and unknown IDs or missing resources go to the super implementation.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

        if (info.position >= 0) {

            ResourceObject resource = null;

            if (info.position < getRootResource().getChildrenOfType(typeFilter).size()) {
                resource = getRootResource().getChildrenOfType(typeFilter).get(info.position);
            }

            if (resource != null && getActivity() != null) {

                switch (item.getItemId()) {
                // When a local copy is missing, the download dialog is started with request code
                // 2; onActivityResult opens the file after a successful download.
                case CONTEXT_MENU_OPEN:
                    if (!resource.needsDownload()) {
                        ResourceUtils.openResource(resource, getActivity());
                    } else {
                        Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
                        i.putExtra("res_key", resource.getResourceID());
                        startActivityForFragmentResult(i, 2);
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    ResourceUtils.shareResourceLink(resource, getActivity());
                    break;
                case CONTEXT_MENU_SEND:

                    if (!resource.needsDownload()) {
                        ResourceUtils.exportResource(resource, getActivity());
                    } else {
                        Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
                        i.putExtra("res_key", resource.getResourceID());
                        // Request code 0 marks a send, so onActivityResult exports the resource
                        // once the download succeeds.
                        startActivityForFragmentResult(i, 0);
                    }
                    break;

                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    File f = new File(resource.localPath());

                    if (f.exists()) {
                        f.delete();
                    }
                    break;
                // Removes the local copy, asks the server to delete, and drops the resource from
                // the root's children at once so the row goes away before the server answers;
                // deletedResource or failedToDeleteResource then fetch the listing again.
                case CONTEXT_MENU_DELETE:
                    File f2 = new File(resource.localPath());

                    if (f2.exists()) {
                        f2.delete();
                    }

                    getApiClient().deleteResource(resource);
                    getRootResource().getChildren().remove(resource);

                    refreshList();

                    break;

                case CONTEXT_MENU_PLAY_NOW:
                    PlaybackService.playTrack(new PlayItem(resource, null), getActivity());

                    break;
                case CONTEXT_MENU_PLAY_NEXT:
                    PlaybackService.playTrackNext(new PlayItem(resource, null), getActivity());

                    break;
                case CONTEXT_MENU_PLAY_LAST:
                    PlaybackService.playTrackLast(new PlayItem(resource, null), getActivity());

                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
                }

            } else {
                consumed = super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Swaps the current filtered children into the adapter without touching the footer, the title
     * or the network; it does nothing before the adapter exists.
     */
    public void refreshList() {
        if (listAdapter != null && getRootResource() != null) {
            listAdapter.refresh(getRootResource().getChildrenOfType(typeFilter));
        }
    }

    /**
     * Matches the returned res_key against the filtered children, ignoring case. Request code 0
     * exports, 1 shares the file and 2 opens it, and each acts only on
     * DOWNLOAD_SUCCESS_RESPONSE_CODE. A missing intent or an unknown ID does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ResourceObject res = null;

        if (data != null) {
            String resourceID = data.getStringExtra("res_key");

            for (ResourceObject resource : getRootResource().getChildrenOfType(typeFilter)) {
                if (resource.getResourceID().equalsIgnoreCase(resourceID)) {
                    res = resource;
                    break;
                }
            }

            if (res != null) {
                if (requestCode == 0) {
                    if (resultCode == DownloadDialogActivity.DOWNLOAD_SUCCESS_RESPONSE_CODE) {
                        ResourceUtils.exportResource(res, getActivity());
                    }
                } else if (requestCode == 1) {
                    if (resultCode == DownloadDialogActivity.DOWNLOAD_SUCCESS_RESPONSE_CODE) {
                        ResourceUtils.shareResource(res, getActivity());
                    }
                } else if (requestCode == 2) {
                    if (resultCode == DownloadDialogActivity.DOWNLOAD_SUCCESS_RESPONSE_CODE) {
                        ResourceUtils.openResource(res, getActivity());
                    }
                }
            }
        }
    }

    /**
     * Returning true for a real row tells AbsListView the long press was handled, so it does not
     * also open the platform context menu for that row. A long press on the footer returns false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id1) {
        boolean consumed = false;

        if (position < getRootResource().getChildrenOfType(typeFilter).size()) {
            final ResourceObject resource = getRootResource().getChildrenOfType(typeFilter).get(position);

            final ArrayList<ContextMenuObject> menu = new ArrayList<ContextMenuObject>();

            // The dialog entries follow the same rules as onCreateContextMenu, and each carries
            // its action ID for handleContextClick.
            if (resource != null) {

                if (resource.fileType() == ViewableFileType.ViewFileTypeMusic) {
                    menu.add(new ContextMenuObject(R.string.play, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_NOW));
                    menu.add(new ContextMenuObject(R.string.play_next, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_NEXT));
                    menu.add(new ContextMenuObject(R.string.play_last, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_LAST));
                }

                if (resource.getResourceType() == ResourceType.ResourceTypeFile) {
                    if (resource.fileType() != ViewableFileType.ViewFileTypeMusic) {
                        menu.add(new ContextMenuObject(R.string.open, R.drawable.files_icon, CONTEXT_MENU_OPEN));
                    }
                }

                // The Share entry uses a different drawable when WebSession already holds a share
                // for this resource ID, so an existing share can be seen in the dialog.
                if (WebSession.getInstance().getShareForResource(resource.getResourceID()) != null) {
                    menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark_on, CONTEXT_MENU_SHARE));
                } else {
                    menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark, CONTEXT_MENU_SHARE));
                }

                if (resource.fileType() != ViewableFileType.ViewFileTypeFolder) {
                    menu.add(new ContextMenuObject(R.string.send_to_, R.drawable.ic_menu_send_dark, CONTEXT_MENU_SEND));
                }

                if (resource.isFileCached()) {
                    menu.add(new ContextMenuObject(R.string.delete_from_cache, R.drawable.ic_remove,
                            CONTEXT_MENU_DELETE_FROM_CACHE));
                }

                if (resource.isWithinSync()) {
                    menu.add(new ContextMenuObject(R.string.delete, R.drawable.ic_remove, CONTEXT_MENU_DELETE));
                }

            }

            // The adapter fills each dialog row from a ContextMenuObject's title and icon, reusing
            // convertView when the dialog recycles a row.
            ArrayAdapter<ContextMenuObject> adapter = new ArrayAdapter<ContextMenuObject>(getActivity(),
                    R.layout.dialog_list_row, R.id.tv_dialog_list_row, menu) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View v = convertView;
                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.dialog_list_row, null);
                    }
                    TextView tv = (TextView) v.findViewById(R.id.tv_dialog_list_row);
                    ImageView iv = (ImageView) v.findViewById(R.id.iv_dialog_list_row);
                    ContextMenuObject obj = getItem(position);

                    tv.setText(obj.getTitle());
                    iv.setImageDrawable(obj.getIcon());

                    return v;
                }

            };

            // The dialog title is the resource's readable name. The listener keeps the final menu
            // and resource, so a choice maps back to the action even if the folder listing changes
            // meanwhile.
            ListDialogFragment.show(getActivity(), resource.readableName(), null, null, adapter,
                    new ListDialogFragment.ListDialogListener() {

                        @Override
                        public void dialogCancelled() {

                        }

                        @Override
                        public void itemSelected(int index) {
                            // The bound check ignores indexes past the built menu; cancelling the
                            // dialog does nothing.
                            if (index < menu.size()) {
                                ContextMenuObject m = menu.get(index);
                                handleContextClick(m.getAction(), resource);

                            }
                        }

                    });

            consumed = true;
        }
        return consumed;
    }

    /**
     * Runs the action chosen in the long-press dialog; it follows the same per-action paths and
     * request codes as onContextItemSelected, and an unknown action does nothing.
     */
    private void handleContextClick(int action, ResourceObject resource) {
        if (resource != null) {
            switch (action) {
            case CONTEXT_MENU_OPEN:
                if (!resource.needsDownload()) {
                    ResourceUtils.openResource(resource, getActivity());
                } else {
                    Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
                    i.putExtra("res_key", resource.getResourceID());
                    startActivityForFragmentResult(i, 2);
                }
                break;

            case CONTEXT_MENU_SHARE:
                ResourceUtils.shareResourceLink(resource, getActivity());
                break;
            case CONTEXT_MENU_SEND:

                if (!resource.needsDownload()) {
                    ResourceUtils.exportResource(resource, getActivity());
                } else {
                    Intent i = new Intent(getActivity(), DownloadDialogActivity.class);
                    i.putExtra("res_key", resource.getResourceID());
                    startActivityForFragmentResult(i, 0);
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                File f = new File(resource.localPath());

                if (f.exists()) {
                    f.delete();
                }
                break;
            case CONTEXT_MENU_DELETE:
                File f2 = new File(resource.localPath());

                if (f2.exists()) {
                    f2.delete();
                }

                getApiClient().deleteResource(resource);
                getRootResource().getChildren().remove(resource);

                refreshList();

                break;

            case CONTEXT_MENU_PLAY_NOW:
                PlaybackService.playTrack(new PlayItem(resource, null), getActivity());

                break;
            case CONTEXT_MENU_PLAY_NEXT:
                PlaybackService.playTrackNext(new PlayItem(resource, null), getActivity());

                break;
            case CONTEXT_MENU_PLAY_LAST:
                PlaybackService.playTrackLast(new PlayItem(resource, null), getActivity());

                break;
            }
        }
    }

    /**
     * Called when the listing request finishes. The resource list passed in is not used; the
     * fragment rereads the root's children through loadResource after clearing the fetch flag and
     * stamping the update time.
     */
    @Override
    public void gotResourceList(List<ResourceObject> resources) {
        fetching = false;

        setRefreshing(false);

        if (getRootResource() != null) {
            getRootResource().setLastUpdated(System.currentTimeMillis());
        }

        loadResource();
    }

    /**
     * On failure only the fetch flag and the refresh indicator are reset; the old list and its
     * timestamp stay as they are.
     */
    @Override
    public void failedToGetResourceList(ResourceObject rootResource) {
        setRefreshing(false);

        fetching = false;

    }

    public String getRootResourceID() {
        return rootResourceID;
    }

    /**
     * Replaces both the ID and the cached object, so getRootResource will not look the old ID up
     * again, and it reloads the list at once.
     */
    public void setRootResource(ResourceObject resource) {
        rootResourceID = resource.getResourceID();
        rootResource = resource;

        loadResource();
    }

    /**
     * Resolved from DataEngine on first use and cached after that; it returns null while the
     * engine has no resource for the ID, and the next call tries again.
     */
    public ResourceObject getRootResource() {
        if (rootResource == null) {
            rootResource = DataEngine.getEngine().resourceForID(getRootResourceID());
        }

        return rootResource;
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    /**
     * Asks the API client for the root's contents unless a request is already running; the answer
     * arrives in gotResourceList or failedToGetResourceList.
     */
    public void refresh() {

        if (!fetching) {
            fetching = true;
            setRefreshing(true);
            try {
                getApiClient().getContentsOfResource(rootResource);
            } catch (WebServiceClient.RequestNotValidException e) {
                e.printStackTrace();
                fetching = false;

                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.folder_error, Toast.LENGTH_SHORT).show();

                    failedToGetResourceList(getRootResource());
                }
            }
        }
    }

    public ResourceType getTypeFilter() {
        return typeFilter;
    }

    /**
     * Changes only the field; the adapter and the footer reflect the new filter on the next
     * loadResource or refreshList, while position lookups use it right away.
     */
    public void setTypeFilter(ResourceType typeFilter) {
        this.typeFilter = typeFilter;
    }

    /**
     * Adapter over a list of resources that refresh swaps out as a whole. It also keeps file and
     * folder totals for the footer.
     */
    private class ResourceAdapter extends BaseAdapter {
        /**
         * Guards the swap of the list and the stats in refresh against the reads in getCount,
         * getListStats and getResource.
         */
        private Object lock = new Object();

        @Override
        public Object getItem(int position) {
            return resources != null ? resources.get(position) : null;
        }

        /**
         * Totals for the footer. dirty marks a stale object, so the next getListStats builds a new
         * one.
         */
        class ListStats {
            int fileCount;
            int folderCount;
            long fileSize;
            boolean dirty;
        }

        private ListStats cachedStats;

        private Context context;

        private List<ResourceObject> resources;

        public ResourceAdapter(Context c, List<ResourceObject> objects) {
            this.context = c;
            this.resources = objects;

        }

        @Override
        public int getCount() {
            int result = 0;

            synchronized (lock) {
                result = resources != null ? resources.size() : 0;
            }

            return result;
        }

        /**
         * Returns null when there is no list. Otherwise it counts folders and files and sums only
         * the file sizes, doing the work again only after refresh marks the cached stats dirty.
         */
        public ListStats getListStats() {
            ListStats result = null;

            synchronized (lock) {
                if (resources != null) {
                    if (cachedStats == null || cachedStats.dirty) {
                        cachedStats = new ListStats();
                        for (ResourceObject res : resources) {
                            if (res.isFolder()) {
                                cachedStats.folderCount++;
                            } else {
                                cachedStats.fileCount++;

                                cachedStats.fileSize += res.fileSize();
                            }
                        }
                    }

                    result = cachedStats;
                }
            }

            return result;
        }

        public ResourceObject getResource(int position) {
            synchronized (lock) {
                return resources != null ? resources.get(position) : null;
            }
        }

        /**
         * notifyDataSetChanged is called while the lock is held, so the new list and the dirty
         * stats are in place before the view asks for rows again.
         */
        public void refresh(List<ResourceObject> objects) {
            synchronized (lock) {
                resources = objects;
                if (cachedStats != null) {
                    cachedStats.dirty = true;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Every row reports ID 0; rows are matched to resources by position, not by this ID.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows reuse convertView and are filled from the resource at the position; the view tag
         * holds the resource.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_file, null);
            }

            ResourceObject resource = getResource(position);

            if (resource != null) {
                view.setTag(resource);

                ImageView iv = (ImageView) view.findViewById(R.id.iv_file_icon);

                if (iv != null) {
                    // Photos try three sources in order: the thumbnail cache, then a thumbnail
                    // file on disk, which is decoded and cached, then a placeholder icon while a
                    // thumbnail link is requested from the API.
                    if (resource.fileType() == ViewableFileType.ViewFileTypePhoto) {

                        iv.setScaleType(ScaleType.FIT_XY);

                        Bitmap thb = mThumbnailManager.getBitmapFromCache(resource);
                        iv.setImageBitmap(thb);

                        // The ImageView is linked to this resource on every bind, including
                        // recycled rows, so a thumbnail that arrives later goes to the row that
                        // now shows this resource.
                        mThumbnailManager.addResourceRelationship(iv, resource);

                        if (thb == null) {
                            File f = new File(resource.thumbnailPath());

                            if (f.exists()) {

                                Bitmap newBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);

                                mThumbnailManager.addBitmapToCache(resource, newBitmap);
                                iv.setImageBitmap(newBitmap);

                            } else {
                                iv.setScaleType(ScaleType.CENTER);
                                iv.setImageResource(R.drawable.file_type_image);

                                getApiClient().getResourceThumbnailLink(resource);
                            }
                        }


                    } else {
                        iv.setScaleType(ScaleType.CENTER);
                        iv.setImageResource(Utils.getIconForViewableFile(resource));
                    }
                }

                TypedTextView itemView = (TypedTextView) view.findViewById(R.id.tv_file_name);
                if (itemView != null) {
                    itemView.setText(resource.readableName());
                }

                TypedTextView dateView = (TypedTextView) view.findViewById(R.id.tv_file_meta);
                if (dateView != null) {
                    // Folders hide the meta line; files show the readable size, plus a fuzzy
                    // modified date when the resource has a modified time.
                    if (resource.getResourceType() == ResourceType.ResourceTypeFolder) {
                        dateView.setVisibility(View.GONE);
                    } else {
                        dateView.setVisibility(View.VISIBLE);

                        StringBuilder sb = new StringBuilder();
                        sb.append(resource.getHumanSize());
                        if (resource.getModified() != null) {
                            sb.append(getString(R.string._modified_)
                                    + FuzzyDateFormat.fuzzyDateStringFromDate(resource.getModified().getTime()));
                        }

                        dateView.setText(sb.toString());
                    }
                }
            }

            return view;
        }

    }

    /**
     * Whether the delete worked or not, the listing is fetched again so the list matches the
     * server after the row was removed locally.
     */
    @Override
    public void deletedResource(ResourceObject resource) {
        super.deletedResource(resource);

        refresh();
    }

    @Override
    public void failedToDeleteResource(ResourceObject resource) {
        super.failedToDeleteResource(resource);

        refresh();
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {
    }

    /**
     * Passes the finished download to the thumbnail manager as well as the base class, so a photo
     * row waiting on its thumbnail can show it.
     */
    @Override
    public void downloadedFile(RemoteResource resource) {
        super.downloadedFile(resource);

        mThumbnailManager.downloadedFile(resource);
    }
}
