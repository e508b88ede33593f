/*
 * Runs the home screen: four action-bar tabs, each showing a list fragment in the main container,
 * and routes what the user picks in those lists to other activities or, in the two-pane layout, to
 * the main and detail panes of this screen. Tab selection attaches or creates the tab's fragment.
 * Tab unselection clears any pushed folders, the detail pager and the tracked resources. The
 * fields mCurrentRootResource, mCurrentVisibleResource and mAdapter hold the current selection,
 * and onCreateOptionsMenu reads them whenever the menu is invalidated. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy refreshes fragments and the upgrade panel.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.fragment.DevicesFragment;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.fragment.SharesFragment;
import com.norraria.lib.fragment.UpgradeFragment;
import com.norraria.lib.fragment.UploadChooserFragment;
import com.norraria.lib.model.BaseResourceObject.ResourceType;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile.ViewableFileType;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseFragmentActivity implements
		TabListener, 
		FolderBrowseFragment.OnResourceSelectedListener,
		DevicesFragment.OnDeviceSelectedListener,
		ViewPager.OnPageChangeListener,
		SharesFragment.OnShareSelectedListener {

	/**
	 * Intent action that the login flow can set. onCreate reacts to it once and then blanks the
	 * action, so later checks of the same Intent no longer match.
	 */
	public static final String INTENT_ACTION_FROM_LOGIN = "from_login";
	
	/**
	 * Back-stack name given only to the first folder pushed in two-pane mode. Popping inclusively
	 * to it removes every pushed folder in a single step.
	 */
	private static final String INITIAL_BACKSTACK_NAME = "bs1";
	private static final String LAST_SELECTED_TAB = "lastTab";
	
	/**
	 * The refresh and settings ids are handled here in onMenuItemSelected; any other item id goes
	 * to MenuHandler.
	 */
	private static final int MENU_ITEM_REFRESH = 1;
	private static final int MENU_ITEM_SETTINGS= 2;
	
	/**
	 * Tabs are added in this order, so a tab's position is also its index here, and selectedTab
	 * can be used to index this array.
	 */
	private static final int tabs[] = new int[]{ 
			R.string.devices_tab, 
			R.string.sync_tab,
			R.string.share_tab,
			R.string.upload_tab
	};
	
	/**
	 * Tab fragments are cached after first use. After recreation they are recovered by tag, and
	 * the tag is the tab's text.
	 */
	private DevicesFragment deviceFragment;
	private FolderBrowseFragment syncFragment;
	private SharesFragment sharesFragment;
	private UploadChooserFragment uploadFragment;

	/**
	 * Position of the current tab. It is saved in onSaveInstanceState and used by the menu code to
	 * index tabs.
	 */
	private int selectedTab;
	
	/**
	 * Handles the four actions registered in onCreate; the filter there must list every action
	 * matched here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
	
				// Upload action: reloads the upload tab's list, but only if that tab has been
				// created.
				if (intent.getAction().equals("com.jdi.bc_id_upl")) {
					ALog.outForce();
					if (uploadFragment != null) {
						uploadFragment.refreshUploadList();
					}
				} else if (intent.getAction().equals("com.norraria.refreshreq")) {
					ALog.out();
					// The extra holds a resource ID. pushSubResource uses that ID as the fragment
					// tag, so the lookup finds the folder fragment pushed for that resource, if
					// one exists.
					String resID = intent.getStringExtra("com.norraria.refreshreq.id");
					if (resID != null) {
						ALog.out();
						FolderBrowseFragment frag = (FolderBrowseFragment)getSupportFragmentManager().findFragmentByTag(resID);
						if (frag != null) {
							ALog.out();
							frag.refresh();
						}
					}	
				} else if (intent.getAction().equals("com.norraria.refreshuireq")) {
					ALog.out();
					// Same lookup as the previous action; the two actions differ only in which
					// fragment method they call.
					String resID = intent.getStringExtra("com.norraria.refreshreq.id");
					if (resID != null) {
						ALog.out();
						FolderBrowseFragment frag = (FolderBrowseFragment)getSupportFragmentManager().findFragmentByTag(resID);
						if (frag != null) {
							ALog.out();
							frag.refreshList();
						}
					}	
				} else if (intent.getAction().equals("com.norraria.lib.web.websession.licence.change")) {
					// Licence changes are applied at once, even while the activity is not resumed.
					setUpgradeFragmentVisible(!WebSession.getInstance().hasValidLicence());
				}
			}
	};
	private ImageView mPlaceholderImage;
	private ViewGroup mainRoot, detailRoot;
	private ViewPager mPager;
	private ResourceFragmentAdapter mAdapter;
	
	/**
	 * Fragment declared in the layout. It is null when the layout has none, and then
	 * setUpgradeFragmentVisible does nothing.
	 */
	private UpgradeFragment mUpgradeFragment;
	protected void setUpgradeFragmentVisible(boolean visible) {				
		if (mUpgradeFragment != null) {
			// The upgrade fragment is only shown where in-app upgrade is supported.
			if (!WebSession.getInstance().supportsInAppUpgrade()) {
				visible = false;
			}
			
			FragmentManager fragmentManager = getSupportFragmentManager();
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    
		    //Set the custom slide up slide down transitions
		    fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_up_in, R.anim.fragment_slide_down_out);
		    if (visible) {
		    	fragmentTransaction.show(mUpgradeFragment);	
		    } else {
		    	fragmentTransaction.hide(mUpgradeFragment);	
		    }
		    // Allowing state loss keeps the commit from throwing when it runs from the receiver
		    // after the state has been saved.
		    fragmentTransaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_home);
		
		mainRoot = (ViewGroup)findViewById(R.id.ll_home_container);
		// Null in the single-pane layout; isDualPane relies on this.
		detailRoot = (ViewGroup)findViewById(R.id.ll_home_detail);
		// May be null; the branding logo is set only when the view exists.
		mPlaceholderImage = (ImageView)findViewById(R.id.iv_placeholder);
		mUpgradeFragment = (UpgradeFragment)getSupportFragmentManager().findFragmentById(R.id.home_upgrade_fragment);

		if (mPlaceholderImage != null) {
			mPlaceholderImage.setImageDrawable(SkinManager.getBrandLogo(this));
		}
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		// Every tab uses this activity as its listener, so all tab changes pass through
		// onTabSelected and onTabUnselected.
		for (int i=0; i < tabs.length; ++i) {
			Tab tab = getSupportActionBar().newTab();
			tab.setText(getString(tabs[i]));
			tab.setTabListener(this);
			getSupportActionBar().addTab(tab);
		}		
		
		// Restores the tab from the last save; a fresh start keeps selectedTab at 0.
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt(LAST_SELECTED_TAB,	0);
			getSupportActionBar().setSelectedNavigationItem(selectedTab);
		}
		
		IntentFilter intF = new IntentFilter("com.jdi.bc_id_upl");
		intF.addAction("com.norraria.refreshreq");
		intF.addAction("com.norraria.refreshuireq");
		intF.addAction("com.norraria.lib.web.websession.licence.change");
		// Registered here and unregistered in onDestroy, so broadcasts are received for the whole
		// life of the activity, including while it is paused.
		registerReceiver(mReceiver, intF);		
		
		if (getIntent().getAction() != null && getIntent().getAction().equals(HomeActivity.INTENT_ACTION_FROM_LOGIN)) {
			WebSession.getInstance().requestBackupEnableDialog();
			// Clearing the action keeps the dialog from being requested again for this Intent.
			getIntent().setAction("");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected boolean enableHomeButton() {
		return false;
	}
	
	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tab is written before super saves the rest of the state.
		outState.putInt(LAST_SELECTED_TAB, selectedTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-evaluated on every resume, because the licence state can change while another
		// activity is in front.
		setUpgradeFragmentVisible(!WebSession.getInstance().hasValidLicence());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {	
		// Tabs are told apart below by comparing their text with the tab strings, and that text is
		// also the fragment tag.
		selectedTab = tab.getPosition();
		if (tab.getText().equals(getString(R.string.devices_tab))) {
			if (deviceFragment == null) {
				// Finds a fragment that the FragmentManager restored after recreation, so it is
				// reattached instead of added a second time.
				deviceFragment = (DevicesFragment)getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			}
			if (deviceFragment == null) {				
				deviceFragment = new DevicesFragment();
				// The transaction belongs to the action bar's tab change; this method only queues
				// operations on it.
				ft.add(mainRoot.getId(), deviceFragment, (String) tab.getText());
			} else {	
			    ft.attach(deviceFragment);
			}
			
			if (isDualPane()) {
				detailRoot.setVisibility(View.VISIBLE);
			}
		} else if (tab.getText().equals(getString(R.string.sync_tab))) {
			
			if (syncFragment == null) {
				syncFragment = (FolderBrowseFragment)getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			}
			if (syncFragment == null) {	
				syncFragment = FolderBrowseFragment.newInstance(null);
				ft.add(mainRoot.getId(), syncFragment, (String) tab.getText());

			} else {	
			    ft.attach(syncFragment);
			}
			
			
			// The sync root is fetched asynchronously, and the callback sets it on the fragment.
			// Until then mCurrentRootResource stays null, and it is updated when onRootWasListed
			// reports the root.
			if (syncFragment.getRootResource() == null) {
				WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
					@Override
					public void gotSyncFolder(ResourceObject syncRoot) {
						syncFragment.setRootResource(syncRoot);	
					}
					
					@Override
					public void failedToGetSyncFolder() {	
						ALog.out();
					}
				});
			}
			
			if (isDualPane()) {
				detailRoot.setVisibility(View.VISIBLE);
			}
			
			mCurrentRootResource = syncFragment.getRootResource();
		} else if (tab.getText().equals(getString(R.string.upload_tab))) {
			if (uploadFragment == null) {
				uploadFragment = (UploadChooserFragment)getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			}
			if (uploadFragment == null) {				
				uploadFragment = new UploadChooserFragment();
				ft.add(mainRoot.getId(), uploadFragment, (String) tab.getText());	
			} else {	
			    ft.attach(uploadFragment);
			}
			
			if (isDualPane()) {
				detailRoot.setVisibility(View.VISIBLE);
			}
		} else if (tab.getText().equals(getString(R.string.share_tab))) {
			if (sharesFragment == null) {
				sharesFragment = (SharesFragment)getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			}
			if (sharesFragment == null) {				
				sharesFragment = new SharesFragment();
				ft.add(mainRoot.getId(), sharesFragment, (String) tab.getText());
			} else {	
			    ft.attach(sharesFragment);
			}
			
			if (isDualPane()) {
				detailRoot.setVisibility(View.VISIBLE);
			}
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// Clearing the root first keeps folder actions out of the menu while the next tab starts
		// up.
		mCurrentRootResource = null;
		if (tab.getText().equals(getString(R.string.devices_tab))) {
			if (deviceFragment != null) {
				// Pops every pushed folder at once so none stays over the next tab. The pager is
				// then emptied and the placeholder shown again, so the detail pane starts blank.
				getSupportFragmentManager().popBackStackImmediate(INITIAL_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPager != null) {
					mPager.setAdapter(null);
					mPlaceholderImage.setVisibility(View.VISIBLE);
				}
				mAdapter = null;
				mCurrentVisibleResource = null;
				// Detached rather than removed, so the same instance can be attached again when
				// the tab is reselected.
				ft.detach(deviceFragment);
			}
		} else if (tab.getText().equals(getString(R.string.sync_tab))) {
			if (syncFragment != null) {	
				getSupportFragmentManager().popBackStackImmediate(INITIAL_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPager != null) {
					mPager.setAdapter(null);
					mPlaceholderImage.setVisibility(View.VISIBLE);
				}
				mAdapter = null;
				mCurrentVisibleResource = null;
				ft.detach(syncFragment);    
			}
		} else if (tab.getText().equals(getString(R.string.upload_tab))) {
			if (uploadFragment != null) {		   
				getSupportFragmentManager().popBackStackImmediate(INITIAL_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPager != null) {
					mPager.setAdapter(null);
					mPlaceholderImage.setVisibility(View.VISIBLE);
				}
				mAdapter = null;
				mCurrentVisibleResource = null;
				ft.detach(uploadFragment);  
			}
		} else if (tab.getText().equals(getString(R.string.share_tab))) {
			if (sharesFragment != null) {		
				getSupportFragmentManager().popBackStackImmediate(INITIAL_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPager != null) {
					mPager.setAdapter(null);
					mPlaceholderImage.setVisibility(View.VISIBLE);
				}
				mAdapter = null;
				mCurrentVisibleResource = null;
				ft.detach(sharesFragment); 
			}
		}
	}

	/**
	 * Reselecting the current tab does nothing.
	 */
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onResourceSelected(ResourceObject resource) {
		// Folders open in the folder browser; any other type opens in a viewer or player.
		if (resource.getResourceType() == ResourceType.ResourceTypeFolder) {
			pushSubResource(resource);
		} else {
			loadResourceViewer(resource);
		}

	}
	
	/**
	 * In two-pane mode this replaces the main pane with a folder fragment tagged with the resource
	 * ID. Otherwise it starts ResourceActivity with that ID under "res_key".
	 */
	private void pushSubResource(ResourceObject resource) {
		ALog.out(resource.getResourceID());
		if (resource != null) {
			if (isDualPane()) {
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			    ft.setCustomAnimations(
			            R.anim.fragment_slide_left_enter,
			            R.anim.fragment_slide_left_exit,
			            R.anim.fragment_slide_right_enter,
			            R.anim.fragment_slide_right_exit);
			    FolderBrowseFragment fragment = FolderBrowseFragment.newInstance(resource.getResourceID());
			    fragment.setRootResource(resource);
				ft.replace(mainRoot.getId(), fragment, resource.getResourceID());	    
			    // Only the first entry is named. With zero entries the push gets
			    // INITIAL_BACKSTACK_NAME; the next pushes get null. Popping to that name
			    // inclusively therefore clears all of them.
			    ft.addToBackStack(getSupportFragmentManager().getBackStackEntryCount() == 0 ? INITIAL_BACKSTACK_NAME : null);
			    ft.commit();	
			    // Makes the menu act on the folder just opened.
			    mCurrentRootResource = resource;
			} else {
				Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
				intent.putExtra("res_key", resource.getResourceID());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Music starts playback and opens the player with a slide-up animation. Other files open in
	 * the detail pager in two-pane mode, or else in ViewerActivity together with their siblings so
	 * the user can page through them.
	 */
	private void loadResourceViewer(ResourceObject resource) {
		ALog.out();
		if (resource != null) {

			if (resource.fileType() == ViewableFileType.ViewFileTypeMusic) {
				PlaybackService.playTrack(new PlayItem(resource, null), this);
				ActivityOptionsCompat opt = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_up_in, R.anim.dummy);
				ActivityCompat.startActivity(this, new Intent(this, MusicPlayerActivity.class), opt.toBundle());
			} else if (isDualPane()) {
				// The sibling files of the resource, without music; this list backs the pager, and
				// pager positions index into it.
				mResourceIDs =  resource.getNonMusicSiblingIDsOfType(ResourceType.ResourceTypeFile);
				mPager = (ViewPager) findViewById(R.id.resource_pager);
				if (mResourceIDs != null) {

					// indexOf returns -1 when the resource is missing from the list, and max makes
					// that 0. For siblings [a, b, c], selecting b gives 1; a missing ID gives 0.
					int index = Math.max(0, mResourceIDs.indexOf(resource.getResourceID()));
					mAdapter = new ResourceFragmentAdapter(this,
							getSupportFragmentManager());
					mAdapter.setResourceIDs(mResourceIDs);
					// Set before the adapter, so that paging calls onPageSelected, which keeps
					// mCurrentVisibleResource current.
					mPager.setOnPageChangeListener(this);
					mPager.setAdapter(mAdapter);
					mPager.setCurrentItem(index);
					mCurrentVisibleResource = DataEngine.getEngine()
							.resourceForID(mResourceIDs.get(index));
					// Hidden while a file is shown; onTabUnselected shows it again.
					mPlaceholderImage.setVisibility(View.GONE);
					// Rebuilds the menu so MenuHandler sees a non-empty adapter and the type of
					// the visible file.
					supportInvalidateOptionsMenu();
					ALog.out("res " + mResourceIDs.toString());
				} else {
					ALog.out("mResourceIDs is null");
				}
			} else {
				ALog.out();
				ArrayList<String> resources = resource.getNonMusicSiblingIDsOfType(ResourceType.ResourceTypeFile);
				if (resources !=null) {
					Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
					int index = resources.indexOf(resource.getResourceID());
					intent.putStringArrayListExtra("res_key_array", resources);
					// The same clamp as in the two-pane case: an ID missing from the list opens
					// position 0.
					intent.putExtra("res_key_index", Math.max(0, index));
					startActivity(intent);
				} else {
					ALog.out();
					Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
					// With no sibling list, the resource object itself is passed under "ser_key"
					// in place of IDs.
					intent.putExtra("ser_key", resource);
					startActivity(intent);
				}
			}

		}
	}

	@Override
	public void onDeviceUnselected() {	
		// Dropping the root removes the device-related flags from the menu when it is rebuilt.
		mCurrentRootResource = null;
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onDeviceSelected(final DeviceObject device) {

		// May be null; in that case selecting a device other than the backup case does nothing.
		ResourceObject resource = device.getRootResource();

		// Case-insensitive comparison with the ID of the device this app runs on.
		if(device.getComputerID().equalsIgnoreCase(WebSession.getInstance().getDeviceID())) {
			// On this runtime the device's own files are browsed; everywhere else it opens the
			// backup screen.
			if (WebServiceClient.isBlackberryAndroidRuntime()) {
				
				//
				// On the BlackBerry runtime, show this device's own folders and files instead of the backup screen.
				//
				
				if (resource != null) {
					
					// With no root ID known, the current device's root is fetched asynchronously;
					// on failure nothing opens.
					if (resource.getResourceID() == null || resource.getResourceID().length() == 0) {
						WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {	
							@Override
							public void gotDeviceRoot(DeviceObject device) {
								// Use the root resource of the device object handed to the listener.
								Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
								intent.putExtra("res_key", device.getRootResourceID());
								intent.putExtra("dev_key",device.getComputerID());
								startActivity(intent);
							}
							
							@Override
							public void failedToGetDeviceRoot() {	
							}
						});
					} else {
						Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
						intent.putExtra("res_key", resource.getResourceID());
						intent.putExtra("dev_key",device.getComputerID());
						startActivity(intent);
					}
					
					
					ALog.out();
				}	
			} else {
				//
				// Show backup screen
				//
				Intent intent = new Intent(getBaseContext(), BackupActivity.class);
				// The backup screen receives only the device ID.
				intent.putExtra("dev_key", device.getComputerID());
				startActivity(intent);
			}
		} else {
			
			//
			// A device other than the current one: show its backed up files.
			//
			
			if (resource != null) {
				
				// The same empty-ID check as above, for a device other than this one.
				if (resource.getResourceID() == null || resource.getResourceID().length() == 0) {
					WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {	
						@Override
						public void gotDeviceRoot(DeviceObject currentDevice) {
							// The fetch answers for this device only, so the selected device is opened.
							Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
							// Uses the selected device captured from the method parameter, not the
							// device passed to the callback.
							intent.putExtra("res_key", device.getRootResourceID());
							intent.putExtra("dev_key",device.getComputerID());
							startActivity(intent);
						}
						
						@Override
						public void failedToGetDeviceRoot() {	
						}
					});
				} else {
					Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
					intent.putExtra("res_key", resource.getResourceID());
					intent.putExtra("dev_key",device.getComputerID());
					startActivity(intent);
				}
				ALog.out();
			}	
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mPager != null) {
			ALog.out("" + mPager.getOffscreenPageLimit());
		}
		super.onCreateOptionsMenu(menu);
		
		// 0 means no progress view. Otherwise it is the layout put on the refresh item as its
		// action view, replacing the icon while the current tab's fragment is refreshing. The
		// upload tab never shows progress.
		int pbID = 0;
		if (tabs[selectedTab] == R.string.devices_tab) {
			if (deviceFragment != null && deviceFragment.isRefreshing()) {
				pbID = R.layout.actionbar_indeterminate_progress;
			}
		} else if (tabs[selectedTab] == R.string.sync_tab) {
			if (syncFragment != null && syncFragment.isRefreshing()) {
				pbID = R.layout.actionbar_indeterminate_progress;
			}
		} else if (tabs[selectedTab] == R.string.share_tab) {
			if (sharesFragment != null && sharesFragment.isRefreshing()) {
				pbID = R.layout.actionbar_indeterminate_progress;
			}
		}
		// When WebServiceClient.isKindleDevice() is true, refresh is kept in the overflow menu;
		// otherwise it shows in the bar if there is room.
		if (WebServiceClient.isKindleDevice()) {

			if (pbID != 0) {
				menu.add(Menu.NONE,
						MENU_ITEM_REFRESH,
						Menu.NONE,
						getString(R.string.refresh)).setActionView(pbID).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.add(Menu.NONE,
						MENU_ITEM_REFRESH,
						Menu.NONE,
						getString(R.string.refresh)).setActionView(null).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			if (pbID != 0) {
				menu.add(Menu.NONE,
						MENU_ITEM_REFRESH,
						Menu.NONE,
						getString(R.string.refresh)).setActionView(pbID).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.add(Menu.NONE,
						MENU_ITEM_REFRESH,
						Menu.NONE,
						getString(R.string.refresh)).setActionView(null).setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		
		menu.add(Menu.NONE, 
				MENU_ITEM_SETTINGS, 
				Menu.NONE, 
				getString(R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// MenuHandler builds the context items from six flags: the pager has pages, the root is
		// within sync, the visible file is a photo, a root exists, the root has music among its
		// children, and the root is a device root.
		MenuHandler.createMenu(menu, 
				mAdapter != null && mAdapter.getCount() > 0, 
				mCurrentRootResource != null && mCurrentRootResource.isWithinSync(), 
				mCurrentVisibleResource != null && mCurrentVisibleResource.fileType() == ViewableFileType.ViewFileTypePhoto, 
				mCurrentRootResource != null,
				mCurrentRootResource != null && mCurrentRootResource.hasMusicInChildren(),
				mCurrentRootResource != null && mCurrentRootResource.isDeviceRoot());
		ALog.out();
		
		return true;	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_ITEM_REFRESH:
		
			// Refresh reaches only the current tab's fragment; the upload tab has no refresh here.
			if (tabs[selectedTab] == R.string.devices_tab) {
				if (deviceFragment != null) {
					deviceFragment.refresh();
				}
			} else if (tabs[selectedTab] == R.string.sync_tab) {
				if (syncFragment != null) {
					syncFragment.refresh();
				}
			} else if (tabs[selectedTab] == R.string.share_tab) {
				if (sharesFragment != null) {
					sharesFragment.refresh();
				}
			}
		
			break;
		case MENU_ITEM_SETTINGS:
			Intent i = new Intent(getBaseContext(), Settings.class);
			startActivity(i); 
			break;
		default:
			ResourceObject res = null;
			// The pager case applies to the file on the current page; the bounds check guards
			// against a position past the adapter's count.
			if (mPager != null && mAdapter != null && mPager.getCurrentItem() < mAdapter.getCount()) {
				ResourceDownloaderFragment fragment = (ResourceDownloaderFragment)mAdapter.getItem(mPager.getCurrentItem());
				if (fragment != null) {	
					res = fragment.getThisResource();
					MenuHandler.handleMenuItemSelected(item, res, mCurrentRootResource, null, this);
				}
			} else if (mCurrentRootResource != null && tabs[selectedTab] == R.string.sync_tab) {
				if (syncFragment != null) {
					MenuHandler.handleMenuItemSelected(item, res, mCurrentRootResource, null, this);	
				}
			}
			break;
		}
		
		// The result of super is returned for every item, including the ones handled above.
		return super.onMenuItemSelected(featureId, item);

	}
	
	@Override
	public void setActionBarTitle(String title) {
	}
	
	// The detail pane only exists in the two-pane layout.
	private boolean isDualPane() {
		return detailRoot != null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		ALog.out();
		// Maps the page position back to its ID through the same list the adapter was given.
		ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(position));
		if (resource != null && mResourceIDs != null) {
			setActionBarTitle(String.format("(%d of %d) ", position + 1,
							mResourceIDs.size())
							+ resource.readableName());
		}
		// Becomes the file that photo-specific menu items act on.
		mCurrentVisibleResource = resource;
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * File on the current pager page. It is set by loadResourceViewer and onPageSelected and
	 * cleared on tab unselection.
	 */
	private ResourceObject mCurrentVisibleResource;

	/**
	 * Folder context for menu items. It is set by selecting the sync tab, by pushSubResource and
	 * by onRootWasListed, and cleared on tab or device unselection.
	 */
	private ResourceObject mCurrentRootResource;

	/**
	 * IDs backing the pager adapter, in page order.
	 */
	private List<String> mResourceIDs;
	
	
	@Override
	public void onRootWasListed(ResourceObject resource) {
		// A null root is ignored, so the previous root stays in effect.
		if (resource != null) {
			mCurrentRootResource = resource;
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onShareSelected(ShareObject share) {
		ALog.out(share.toString());
		Intent intent = new Intent(getBaseContext(), ShareDetailActivity.class);
		// Only the share's key is passed; ShareDetailActivity gets the share from it.
		intent.putExtra("share_key", share.getShare_key());
		startActivity(intent);
	}
}
