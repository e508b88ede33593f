/*
 * Shows backup status in a BackupFragment and drives the backup from the options menu: start or
 * pause, choose albums, open the device dashboard, or browse backed-up files. A receiver
 * registered in onCreate and unregistered in onDestroy forwards status and upload-progress
 * broadcasts to the fragment and rebuilds the menu. The Start/Stop item and its action follow the
 * state of SyncService's backup controller. When the album picker returns
 * RESULT_SELECTION_CHANGED, a backup is started.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.BackupFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class BackupActivity extends BaseFragmentActivity implements WebAPIListFragment.RefreshListener {

	
	
	/**
	 * These IDs are matched in onMenuItemSelected, so each must differ from the others and from
	 * android.R.id.home.
	 */
	private static final int MENU_ITEM_START_STOP = 0;
	private static final int MENU_ITEM_DEVICE_INFO = 2;
	private static final int MENU_ITEM_SELECTION = 4;
	private static final int MENU_ITEM_RESOURCES = 8;

	public static final String EXTRA_KEY_DEVICE_ID = "dev_key";
	/**
	 * The package name is joined without a separator, so the action is the package name followed
	 * directly by "enable_choose"; senders should use this constant rather than rebuild the
	 * string.
	 */
	public static final String INTENT_ACTION_ENABLE_AND_CHOOSE_BACKUP = BackupActivity.class.getPackage().getName() + "enable_choose";
	
	/**
	 * Set in onCreate to the fragment that was added or reattached; the receiver skips forwarding
	 * while it is null.
	 */
	BackupFragment mFragment;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// pass backup status changes on to the fragment and refresh the menu
			ALog.outForce();
			if(mFragment != null) {
				if(intent != null) {
					ALog.out(intent.toString());
				}
				mFragment.forwardIntentAction(intent);
				supportInvalidateOptionsMenu();	
			}						
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.out();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_backup);
		
		// Reusing a fragment found by tag stops a recreated activity from stacking a second
		// BackupFragment in android.R.id.content.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		BackupFragment fragment = (BackupFragment)getSupportFragmentManager().findFragmentByTag("BackupFragment");
		if(fragment == null) {
			fragment = new BackupFragment();						
			ft.add(android.R.id.content, fragment, "BackupFragment");
			
		} else {
			ft.attach(fragment);
		}
		mFragment = fragment;
		ft.commit();
				
		IntentFilter intF = new IntentFilter("com.jdi.bc_id_status_change"); 
		intF.addAction("com.jdi.bc_id_upload_progress_change");
		// The receiver stays registered until onDestroy, so broadcasts still reach the fragment
		// while the activity is in the background.
		registerReceiver(mReceiver, intF);
		
		// Camera-roll backup is switched on before the picker opens, so a RESULT_SELECTION_CHANGED
		// result then starts a backup in onActivityResult.
		if(getIntent().getAction() != null && getIntent().getAction().equals(INTENT_ACTION_ENABLE_AND_CHOOSE_BACKUP)) {
			WebSession.getInstance().setShouldBackupCameraRoll(true, false);
			Intent intent = new Intent(this, AlbumPickerActivity.class);			
			startActivityForResult(intent, AlbumPickerActivity.ALBUM_REQUEST_CODE);
			
			//re-set to some other action so we don't repeat this
			getIntent().setAction("");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	
	@Override
	protected boolean enableIndeterminateProgress() {		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
		// The Start/Stop item appears only while camera-roll backup is on. With no controller the
		// state defaults to Completed, which gives "Start" and a play icon. Uploading gives "Stop"
		// and a pause icon. Any other state adds no item.
		if(WebSession.getInstance().shouldBackupCameraRoll()) {
			BackupController.BackupControllerState state = BackupController.BackupControllerState.BackupControllerStateCompleted;
			if(SyncService.getBackupController() != null) {
				state = SyncService.getBackupController().getState();
			}
			switch (state) {
				case BackupControllerStateParsingAssets:
				case BackupControllerStatePreparingUpload:
				case BackupControllerStateUploading:
				{
					MenuItem item = menu.add(Menu.NONE, MENU_ITEM_START_STOP, Menu.NONE, "Stop");
					item.setIcon(R.drawable.ic_pause).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
					break;
				case BackupControllerStateStopped:
				case BackupControllerStateCompleted:
				{
					MenuItem item = menu.add(Menu.NONE, MENU_ITEM_START_STOP, Menu.NONE, "Start");
					item.setIcon(R.drawable.ic_play).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);					
				}
					break;					
				default:
					break;
			}
		}
		
		// The dashboard entry needs the same device ID extra that its handler forwards to
		// DashboardActivity.
		String deviceID = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
		if(deviceID != null) {
			menu.add(Menu.NONE, MENU_ITEM_DEVICE_INFO, Menu.NONE, R.string.dashboard).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if(WebSession.getInstance().shouldBackupCameraRoll()) {
			menu.add(Menu.NONE, MENU_ITEM_SELECTION, Menu.NONE, R.string.choose_albums).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
				
		// Always added, but its handler does nothing when WebSession has no current device.
		menu.add(Menu.NONE, MENU_ITEM_RESOURCES, Menu.NONE, R.string.backed_up_files).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Cases that end in break fall through to the super call below; only home returns true
		// directly.
		switch (item.getItemId()) {
			case MENU_ITEM_START_STOP: {
				// With no controller a backup is started. Otherwise running states are paused and
				// stopped or completed ones restarted, and the menu is rebuilt so the label flips.
				if(SyncService.getBackupController() == null) {
					SyncService.startBackup(this, false);
				} else {
					BackupController.BackupControllerState state = BackupController.BackupControllerState.BackupControllerStateCompleted;
					if(SyncService.getBackupController() != null) {
						state = SyncService.getBackupController().getState();
					}
					switch (state) {
						case BackupControllerStateParsingAssets:
						case BackupControllerStatePreparingUpload:
						case BackupControllerStateUploading:	
							SyncService.getBackupController().pauseBackup();
							break;
						case BackupControllerStateStopped:
						case BackupControllerStateCompleted:	
							SyncService.startBackup(this, false);
							break;					
						default:
							break;
					}
					supportInvalidateOptionsMenu();	
					ALog.out();
				}
			}
				break;
			case MENU_ITEM_DEVICE_INFO:
			{
				String deviceID = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
				if(deviceID != null) {
					Intent intent = new Intent(this, DashboardActivity.class);
					intent.putExtra(EXTRA_KEY_DEVICE_ID, deviceID);				
					startActivity(intent);
				}
				
			}
				break;
			case MENU_ITEM_SELECTION: {
				Intent intent = new Intent(this, AlbumPickerActivity.class);			
				startActivityForResult(intent, AlbumPickerActivity.ALBUM_REQUEST_CODE);
			}
				break;			
			case MENU_ITEM_RESOURCES:
			{
				DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
				if(device != null) {
					Intent resourceIntent = new Intent(getBaseContext(), ResourceActivity.class);
					// The literal "dev_key" matches the value of EXTRA_KEY_DEVICE_ID.
					resourceIntent.putExtra("res_key", device.getRootResourceID());
					resourceIntent.putExtra("dev_key", device.getComputerID());
					startActivity(resourceIntent);
				}				
			}				
				break;
			// CLEAR_TOP returns to an existing HomeActivity by clearing the activities above it.
			// Returning true skips the super call.
			case android.R.id.home:{
				Intent intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			}
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		ALog.out();
		// Only the result code is checked, not requestCode, so any child activity that returns
		// this code starts a backup.
		if(resultCode == AlbumPickerActivity.RESULT_SELECTION_CHANGED) {
			ALog.out();
			SyncService.startBackup(this, false);
		}
	}	
}
