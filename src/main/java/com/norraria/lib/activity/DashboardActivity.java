/*
 * Shows a dashboard for the device whose ID arrives in the "dev_key" extra. The device is looked
 * up in DataEngine and handed to the summary and backup-list fragments declared in the layout; if
 * it is not found, the activity finishes. Selecting a non-folder resource opens it in
 * ViewerActivity. For the session's own device, the menu offers a rename dialog that stores the
 * name in WebSession and then calls updateDeviceName.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.BackupListFragment;
import com.norraria.lib.fragment.DashboardSummaryFragment;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class DashboardActivity extends BaseFragmentActivity implements BackupListFragment.OnResourceSelectedListener {

	public static final String EXTRA_KEY_DEVICE_ID = "dev_key";
	private DeviceObject mDevice;
	private static final int MENU_ITEM_DEVICE_NAME = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_dashboard);
		
		//get device ID
		String deviceID = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
		DeviceObject device = DataEngine.getEngine().deviceForID(deviceID);
		// If the lookup fails, mDevice stays null, which onCreateOptionsMenu checks before
		// comparing IDs.
		if(device != null) {
			mDevice = device;
			setActionBarTitle(getString(R.string.dashboard) + " : " + mDevice.getComputerName());
			// findFragmentById succeeds here because setContentView has already created the
			// fragments declared in layout_dashboard.
			DashboardSummaryFragment summary = (DashboardSummaryFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_dash_summary);
			summary.setDevice(mDevice);
			BackupListFragment list = (BackupListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_dash_list);
			list.setDevice(mDevice);
		} else {
			ALog.out("Error : device not found " + deviceID );
			finish();
		}
	}

	@Override
	public void onResourceSelected(ResourceObject resource) {

		// Folders are ignored. Any other resource is passed whole to the viewer as the "ser_key"
		// extra.
		if( resource.getResourceType() != BaseResourceObject.ResourceType.ResourceTypeFolder ) {
			//open the resource type in the viewer
			ALog.out();
			Intent intent = new Intent(getBaseContext(), ViewerActivity.class);			
			intent.putExtra("ser_key", resource );
			startActivity(intent);
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	
		//only show if this is the current session's device data
		if(mDevice != null && mDevice.getComputerID().equals(WebSession.getInstance().getDeviceID())) {
			menu.add(Menu.NONE, MENU_ITEM_DEVICE_NAME, Menu.NONE, "Change device name").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER );
		}
		return true;
	}
	
	private void changeDeviceName() {
		// The dialog is pre-filled with the current name override from WebSession.
		InputDialogFragment.show(this, getString(R.string.change_device_name), getString(R.string.ok), getString(R.string.cancel), WebSession.getInstance().getDeviceNameOverride(), new InputDialogFragment.InputDialogListener() {

			@Override
			public void dialogSubmitted(String submission) {
				
				// An empty submission is ignored, so submitting "" keeps the previous name and
				// makes no update call.
				if(submission.length() > 0) {
					WebSession.getInstance().setDeviceNameOverride(submission);
					WebSession.getInstance().updateDeviceName();
				}
				
			}

			@Override
			public void dialogCancelled() {
					
			}

		});		
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Stays true for the rename and home items. Home does not return early but reaches the
		// final return with this value; any other item takes super's answer.
		boolean handled = true;
		switch (item.getItemId()) {		
		case MENU_ITEM_DEVICE_NAME:
			changeDeviceName();
			break;
		case android.R.id.home:{
			
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
			break;
			}
			
			default:			
				handled = super.onMenuItemSelected(featureId, item);
			break;
		
		}
		return handled;		
	}
	
}
