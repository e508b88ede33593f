/*
 * Builds an options menu from feature flags and sends the chosen item to the matching action.
 * createMenu adds items under fixed IDs, and handleMenuItemSelected switches on those same IDs, so
 * the two must stay in step. Actions share or export the selected resource, or open the thumbnail
 * viewer or device dashboard. Others play or queue the root's music children. Sort shows a dialog
 * that stores the choice in WebSession and broadcasts a refresh. Create-folder asks for a name and
 * has the internal client make the folder.
 */
package com.norraria.lib;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.activity.DashboardActivity;
import com.norraria.lib.activity.PhotoThumbViewerActivity;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuHandler {
	

	/**
	 * IDs 115 to 122 must stay distinct, because each one is both the menu item ID and a switch
	 * case label.
	 */
	public static final int MENU_ITEM_SHARE = 115;
	public static final int MENU_ITEM_EXPORT = 116;
	public static final int MENU_ITEM_SORT = 117;
	public static final int MENU_ITEM_CREATE = 118;
	public static final int MENU_ITEM_THUMBS = 119;
	public static final int MENU_ITEM_PLAY_MUSIC = 120;
	public static final int MENU_ITEM_ENQUEUE_MUSIC = 121;
	public static final int MENU_ITEM_DASHBOARD = 122;
	
	public static void createMenu(Menu menu, boolean enableResourceSharing, boolean enableCreateFolder, boolean showThumbs, boolean showSort, boolean enableMusic, boolean enableDeviceDashboard) {

		if (showThumbs) {
		// Thumbs is always shown as an action-bar button.
		menu.add(0, MENU_ITEM_THUMBS, 0, R.string.view_thumbs).setIcon(R.drawable.ic_menu_thumbs)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		// Share and export come as a pair under one flag, and both are always shown in the action
		// bar.
		if (enableResourceSharing) {
			ALog.out();
			menu.add(0, MENU_ITEM_SHARE, 0, R.string.share).setIcon(R.drawable.ic_menu_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, MENU_ITEM_EXPORT, 0, R.string.export).setIcon(R.drawable.ic_menu_send)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		if (showSort) {
			// Sort, create-folder, music and dashboard items are set to never show as actions, so
			// they appear in the overflow menu.
			menu.add(0, MENU_ITEM_SORT, 0, R.string.sort).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		if (enableCreateFolder) {
			ALog.out();
			menu.add(0, MENU_ITEM_CREATE, 0, R.string.create_folder).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		// The music flag adds two entries, play all and add to queue.
		if (enableMusic) {
			ALog.out("music enabled");
			menu.add(0, MENU_ITEM_PLAY_MUSIC, 0, R.string.play_all_music).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, MENU_ITEM_ENQUEUE_MUSIC, 0, R.string.add_music_to_queue).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		if (enableDeviceDashboard) {
			ALog.out();
			menu.add(0, MENU_ITEM_DASHBOARD, 0, R.string.dashboard).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	/**
	 * selectedOrNull may be null, which makes share and export do nothing. rootResource is read by
	 * sort, the music items and create-folder, and device only by the dashboard item. An unknown
	 * ID falls to default and does nothing.
	 */
	public static void handleMenuItemSelected(MenuItem item, ResourceObject selectedOrNull, ResourceObject rootResource, DeviceObject device, final FragmentActivity activityContext) {
		
        switch (item.getItemId()) {
            case MENU_ITEM_SHARE:
            	if (selectedOrNull != null)
            		ResourceUtils.shareResource(selectedOrNull, activityContext);
            	
                break;
                
            case MENU_ITEM_EXPORT:
            	if (selectedOrNull != null)
            		ResourceUtils.exportResource(selectedOrNull, activityContext);
            	
            	break;
            case MENU_ITEM_SORT:
            	ALog.outForce();
            	// The sort dialog receives the root's ID string, not the object, and looks the
            	// resource up again when an option is chosen.
            	showSortDialog(activityContext, rootResource.getResourceID());
            	break;
            	
            case MENU_ITEM_CREATE:
            	// A null root is accepted here and only checked when the dialog is submitted.
            	showFolderCreateDialog(rootResource, activityContext);
            	break;
            	
            case MENU_ITEM_THUMBS:
            {
	            Intent intetn = new Intent(activityContext, PhotoThumbViewerActivity.class);
				activityContext.startActivity(intetn);
            }
            	break;
            	
            case MENU_ITEM_PLAY_MUSIC: {
	            ArrayList<PlayItem>tracks = new ArrayList<PlayItem>();
	        	
	            // Only children whose file type is music are taken, kept in child order, each
	            // wrapped with a null second argument. With no music children the list passed on
	            // is empty.
	            for (ResourceObject res : rootResource.getChildren() ) {
	            	if ( res.fileType()== ViewableFile.ViewableFileType.ViewFileTypeMusic) {
	            		PlayItem playItem = new PlayItem(res, null);
	            		tracks.add(playItem);
	            	}                		
	            }

	            PlaybackService.playTrackList(tracks, activityContext);
			}           		
            break;
            
            case MENU_ITEM_ENQUEUE_MUSIC: {
            	ArrayList<PlayItem>tracks = new ArrayList<PlayItem>();
	        	
            	// Uses the same music filter as play-all, but hands the list to the enqueue call.
            	for (ResourceObject res : rootResource.getChildren() ) {
	            	if ( res.fileType()== ViewableFile.ViewableFileType.ViewFileTypeMusic) {
	            		PlayItem playItem = new PlayItem(res, null);
	            		tracks.add(playItem);
	            	}                		
            	}

            	PlaybackService.enqueueTrackList(tracks, activityContext);

			}           		
            break;
            
            case MENU_ITEM_DASHBOARD: {
            	Intent intetn = new Intent(activityContext, DashboardActivity.class);
            	// The device's computer ID travels under the "dev_key" extra.
            	intetn.putExtra("dev_key", device.getComputerID());
            	activityContext.startActivity(intetn);
            }           		
            	break;
            	
            default:	
		}		
		return;
	}
	
	
	/**
	 * The selected row index is used directly as a WebSession.SortType ordinal. So SortType needs
	 * at least eight constants, in the same order as these labels.
	 */
	private static void showSortDialog(final FragmentActivity activityContext, final String rootResource) {
		//create a dialog
		
		final int[] sortDialogIDs = new int[] {
				R.string.name_ascending,
				R.string.name_descending,
				R.string.date_ascending,
				R.string.date_descending,
				R.string.size_ascending,
				R.string.size_descending,
				R.string.kind_ascending,
				R.string.kind_descending,
		 };
		
		// Each resource ID becomes its display string, so seq lines up index for index with
		// sortDialogIDs.
		String seq[] = new String[sortDialogIDs.length];
		for (int ii=0; ii < sortDialogIDs.length; ++ii) {	
			seq[ii] = activityContext.getString(sortDialogIDs[ii]);
		}		
		
		ListDialogFragment.show(activityContext, activityContext.getString(R.string.sort_by_), Arrays.asList(seq), new ListDialogFragment.ListDialogListener() {
			@Override
			public void dialogCancelled() {
			}

			@Override
			public void itemSelected(int index) {
				// For example, picking the third row (index 2) sets values()[2], the third
				// declared sort type.
				WebSession.getInstance().setSort(WebSession.SortType.values()[index]);
					
				String broadcastExtra = rootResource;
				
				ResourceObject res = DataEngine.getEngine().resourceForID(rootResource);
				// For a sync root, the broadcast extra carries the sync tab's label string instead
				// of the resource ID.
				if ( res != null && res.isSyncRoot())
					broadcastExtra = activityContext.getString(R.string.sync_tab);
			
				// send refresh request
				Intent i = new Intent("com.norraria.refreshuireq");
				i.putExtra("com.norraria.refreshreq.id", broadcastExtra);
				// The action string and extra key must match whatever receiver handles the
				// refresh.
				activityContext.sendBroadcast(i);
			}
		});
	}
	

	private static void showFolderCreateDialog(final ResourceObject rootResource, final FragmentActivity activity) {
		// The input starts empty. Cancelling does nothing.
		InputDialogFragment.show(activity, activity.getString(R.string.create_folder), activity.getString(R.string.ok),
				activity.getString(R.string.cancel), "", new InputDialogFragment.InputDialogListener() {
					
					@Override
					public void dialogSubmitted(String submission) {
						// An empty name or a null root means no folder is requested.
						if (submission.length() > 0 && rootResource != null) {
							WebSession.getInstance().getInternalClient().createFolder(rootResource, submission);
						}
					}
					
					@Override
					public void dialogCancelled() {
					}
				});
	}
	
	
}
