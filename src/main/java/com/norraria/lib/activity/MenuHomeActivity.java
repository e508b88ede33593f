/*
 * Hosts the home screen: four action bar tabs each show a list fragment in the main container. On
 * layouts that also have a detail container, folders and file pages open beside the list instead
 * of in separate activities. Selecting a tab adds or reattaches its fragment under its tab-text
 * tag. Unselecting detaches it, pops the folder fragments pushed since the first one and clears
 * the pager, so the tab, pager and resource fields describe the visible tab. Those fields drive
 * onCreateOptionsMenu, rebuilt through supportInvalidateOptionsMenu whenever they change, and
 * onMenuItemSelected. A receiver lives from onCreate to onDestroy and turns broadcasts into
 * refreshes and upgrade banner changes.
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
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class MenuHomeActivity extends BaseFragmentActivity implements ActionBar.TabListener, FolderBrowseFragment.OnResourceSelectedListener, 
	DevicesFragment.OnDeviceSelectedListener, ViewPager.OnPageChangeListener, SharesFragment.OnShareSelectedListener {
	
	/**
	 * String resource ids of the tab labels in display order. Their index matches the tab position
	 * kept in selectedTab, and the tab callbacks identify a tab by comparing its text with these
	 * strings.
	 */
	private static final int[] tabs = { R.string.devices_tab, R.string.sync_tab, R.string.share_tab, R.string.upload_tab };
	
	public static final String INTENT_ACTION_FROM_LOGIN = "from_login"; 
	
	/**
	 * Any menu id other than these two falls to the default branch of onMenuItemSelected and is
	 * passed to MenuHandler.
	 */
	private static final int MENU_ITEM_REFRESH 		= 1;
	private static final int MENU_ITEM_SETTINGS 	= 2;
	private static final String LAST_SELECTED_TAB = "lastTab";
	/**
	 * Given only to the first folder pushed in dual pane, so one inclusive pop by this name
	 * removes every pushed folder at once.
	 */
	private static final String INITIAL_BACKSTACK_NAME = "bs1";
	
	private DevicesFragment deviceFragment;
	private FolderBrowseFragment syncFragment;
	private UploadChooserFragment uploadFragment;
	private SharesFragment sharesFragment;
	
	/**
	 * Position of the selected tab, used as an index into tabs; saved in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private int selectedTab;		
	private ViewGroup mainRoot;
	/**
	 * Present only in the dual pane layout; whether it is null is what isDualPane reports.
	 */
	private ViewGroup detailRoot;
	
	private ImageView mPlaceholderImage;	
	/**
	 * File shown on the current pager page; it decides whether photo items appear in the menu.
	 */
	private ResourceObject mCurrentVisibleResource;
	/**
	 * Folder or device root being listed; null means no root-specific menu items.
	 */
	private ResourceObject mCurrentRootResource;
	private ViewPager mPager;
	private ResourceFragmentAdapter mAdapter;
		
	/**
	 * Ids of the sibling files paged in the detail pager; page i shows the id at position i.
	 */
	private List<String> mResourceIDs;
	private UpgradeFragment mUpgradeFragment;
	
	/**
	 * Does nothing when the layout has no upgrade fragment. commitAllowingStateLoss lets a call
	 * after onSaveInstanceState, such as from the receiver, go through without throwing; such a
	 * change can be lost if the activity is restored.
	 */
	protected void setUpgradeFragmentVisible(boolean visible) {
		if (mUpgradeFragment != null) {
			// If the session has no in-app upgrade the banner is hidden whatever visible asks,
			// e.g. visible true gives showUpgrade false.
			boolean showUpgrade = !WebSession.getInstance().supportsInAppUpgrade()?false:visible;
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_up_in, R.anim.fragment_slide_down_out);
			if (showUpgrade) {
				fragmentTransaction.show(mUpgradeFragment);
			} else {
				fragmentTransaction.hide(mUpgradeFragment);
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_home);
		mainRoot = (ViewGroup) findViewById(R.id.ll_home_container);
		detailRoot = (ViewGroup) findViewById(R.id.ll_home_detail);	
		mPlaceholderImage = (ImageView) findViewById(R.id.iv_placeholder);	
		mUpgradeFragment = (UpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.home_upgrade_fragment);
		if (mPlaceholderImage != null) {
			mPlaceholderImage.setImageDrawable(SkinManager.getBrandLogo(this));			
		}
		
		// Adding the first tab to an empty action bar selects it and calls onTabSelected, so
		// mainRoot must already be found before this loop.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);				
		for(int i=0;i<tabs.length;i++) {
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText(getString(tabs[i]));
			tab.setTabListener(this);
			getSupportActionBar().addTab(tab);			
		}
		
		// Reselecting the saved position unselects tab 0 and selects the saved tab through the
		// normal tab callbacks.
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt(LAST_SELECTED_TAB, 0);
			getSupportActionBar().setSelectedNavigationItem(selectedTab);
		}
		
		// Each of these actions is handled by a branch of mReceiver.
		IntentFilter filter = new IntentFilter("com.jdi.bc_id_upl");
		filter.addAction("com.norraria.refreshreq");
		filter.addAction("com.norraria.refreshuireq");
		filter.addAction("com.norraria.lib.web.websession.licence.change");		
		registerReceiver(mReceiver, filter);
		
		// Asks for the backup dialog when started right after login, then clears the action so
		// later checks of this intent do not ask again.
		if (getIntent().getAction() != null && getIntent().getAction().equals(INTENT_ACTION_FROM_LOGIN)) {
			WebSession.getInstance().requestBackupEnableDialog();
			getIntent().setAction("");
		}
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
	protected void onDestroy() {
		super.onDestroy();		
		// Pairs with registerReceiver in onCreate; the receiver lives for the whole activity.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		outState.putInt(LAST_SELECTED_TAB, selectedTab);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume: the banner shows while the licence is invalid.
		setUpgradeFragmentVisible(!WebSession.getInstance().hasValidLicence());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Stored so the menu and refresh handling know which tab's fragment to query.
		selectedTab = tab.getPosition();
		
		// Each branch reuses the field if set, else looks the fragment up by its tab-text tag (the
		// fragment manager keeps it across recreation), else creates it and adds it to mainRoot
		// under that tag. The action bar commits ft after this callback returns.
		if (tab.getText().equals(getString(tabs[0]))) {
			if (deviceFragment == null)
				deviceFragment = (DevicesFragment) getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			
			if (deviceFragment == null) {
				deviceFragment = new DevicesFragment();
				ft.add(mainRoot.getId(), deviceFragment, (String) tab.getText());
			} else {
				ft.attach(deviceFragment);
			}
			// In dual pane the detail container is shown for every tab.
			if (isDualPane()) 
				detailRoot.setVisibility(View.VISIBLE);
			
		} else if (tab.getText().equals(getString(tabs[1]))) {
			if (syncFragment == null)
				syncFragment = (FolderBrowseFragment) getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			
			if (syncFragment == null) {
				syncFragment = FolderBrowseFragment.newInstance(null);
				ft.add(mainRoot.getId(), syncFragment, (String) tab.getText());
			} else {
				ft.attach(syncFragment);
			}
			
			// The sync root is fetched asynchronously on first display, so the assignment further
			// down can store null; failure only logs.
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
			if (isDualPane()) 
				detailRoot.setVisibility(View.VISIBLE);
			
			mCurrentRootResource = syncFragment.getRootResource();
		} else if (tab.getText().equals(getString(tabs[3]))) {
			if (uploadFragment == null)
				uploadFragment = (UploadChooserFragment) getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			
			if (uploadFragment == null) {
				uploadFragment = new UploadChooserFragment();
				ft.add(mainRoot.getId(), uploadFragment, (String) tab.getText());
			} else {
				ft.attach(uploadFragment);
			}
			
			if (isDualPane()) 
				detailRoot.setVisibility(View.VISIBLE);
		} else if (tab.getText().equals(getString(tabs[2]))) {
			if (sharesFragment == null)
				sharesFragment = (SharesFragment) getSupportFragmentManager().findFragmentByTag((String) tab.getText());
			
			if (sharesFragment == null) {
				sharesFragment = new SharesFragment();
				ft.add(mainRoot.getId(), sharesFragment, (String) tab.getText());
			} else {
				ft.attach(sharesFragment);
			}
			
			if (isDualPane()) 
				detailRoot.setVisibility(View.VISIBLE);
		}
		// Rebuilds the menu so its refresh state and items match the newly selected tab.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Cleared on every unselect so the next tab's menu does not inherit this root.
		mCurrentRootResource = null;
		if (tab.getText().equals(getString(tabs[0]))) {
			if (deviceFragment != null) {	
				// Inclusive pop back to the named entry removes every folder pushed in the main
				// container; e.g. after pushing A then B the stack holds the named entry and one
				// unnamed entry, and both go.
				getSupportFragmentManager().popBackStackImmediate(INITIAL_BACKSTACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (mPager != null) {
					mPager.setAdapter(null);
					// Empties the detail pager and shows the logo placeholder again, matching the
					// cleared adapter and visible resource below.
					mPlaceholderImage.setVisibility(View.VISIBLE);
				}
				mAdapter = null;
				mCurrentVisibleResource = null;
				ft.detach(deviceFragment);				
			}
		} else if (tab.getText().equals(getString(tabs[1]))) {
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
		} else if (tab.getText().equals(getString(tabs[3]))) {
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
		} else if (tab.getText().equals(getString(tabs[2]))) {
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

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onResourceSelected(ResourceObject resource) {		
		// Folders are browsed deeper; any other resource type is opened for viewing.
		if (resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder) {
			pushSubResource(resource);
		} else {
			loadResourceViewer(resource);
		}		
	}
		
	/**
	 * In dual pane the list is replaced in place with a folder fragment and a back stack entry, so
	 * Back returns to the parent list; in single pane ResourceActivity is started with the
	 * resource id.
	 */
	private void pushSubResource(ResourceObject resource) {
		ALog.out(resource.getResourceID());
		if (resource != null) {
			if (isDualPane()) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);				
				FolderBrowseFragment fragment = FolderBrowseFragment.newInstance(resource.getResourceID());
				fragment.setRootResource(resource);
				// Tagging by resource id lets mReceiver find this fragment from the id carried in
				// refresh broadcasts.
				ft.replace(mainRoot.getId(), fragment, resource.getResourceID());
				// Example: first push with count 0 is named by INITIAL_BACKSTACK_NAME, later
				// pushes are unnamed, so one inclusive pop in onTabUnselected unwinds them all.
				ft.addToBackStack((getSupportFragmentManager().getBackStackEntryCount() == 0) ? INITIAL_BACKSTACK_NAME : null);				
				ft.commit();
				mCurrentRootResource = resource;
			} else {
				Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
        	    intent.putExtra("res_key", resource.getResourceID());
    			startActivity(intent);
			}
		}
	}
	
	/**
	 * Music starts playback and opens the player with a slide-up animation. Other files are paged
	 * with their non-music sibling files, in the detail pager in dual pane or in ViewerActivity
	 * otherwise.
	 */
	private void loadResourceViewer(ResourceObject resource) {
		ALog.out();
		if (resource != null) {
			if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
				PlaybackService.playTrack(new PlayItem(resource,null), this);
				ActivityOptionsCompat opt = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_up_in, R.anim.dummy);
				ActivityCompat.startActivity(this, new Intent(this, MusicPlayerActivity.class), opt.toBundle());		
			} else {
				if (isDualPane()) {
					mResourceIDs = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
					mPager = (ViewPager) findViewById(R.id.resource_pager);
					
					if (mResourceIDs != null) {					
						// indexOf gives -1 when the file is not among its siblings, clamped to 0:
						// ids [a, b, c] and resource b give 1, resource d gives 0.
						int index = Math.max(0, mResourceIDs.indexOf(resource.getResourceID()));								
						mAdapter = new ResourceFragmentAdapter(this, getSupportFragmentManager());	
						mAdapter.setResourceIDs(mResourceIDs);
						// Page changes arrive in onPageSelected, which updates
						// mCurrentVisibleResource and the menu.
						mPager.setOnPageChangeListener(this);
		
						mPager.setAdapter(mAdapter);
						mPager.setCurrentItem(index);
						mCurrentVisibleResource = DataEngine.getEngine().resourceForID(mResourceIDs.get(index));
						mPlaceholderImage.setVisibility(View.GONE);		
						supportInvalidateOptionsMenu();
						ALog.out("res " + mResourceIDs.toString());
					} else {
						ALog.out("mResourceIDs is null");
					}
				} else {
					ALog.out();
					 ArrayList<String> resources = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
					 if (resources != null) {
						 Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
						 int index = resources.indexOf(resource.getResourceID());
	
						 // The viewer receives the whole sibling list plus the start index,
						 // clamped the same way as in dual pane.
						 intent.putStringArrayListExtra("res_key_array", resources);
						 intent.putExtra("res_key_index", Math.max(0,index));								 
						 startActivity(intent);
					 }  else {
						 ALog.out();
						// fallback option
						 Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
						 // When no sibling list exists, the resource object itself is passed under
						 // a different key.
						 intent.putExtra("ser_key", resource);
						 startActivity(intent);						
					 }
				}
			}
		}	
		
	}
	
	@Override
	public void onDeviceUnselected() {
		mCurrentRootResource = null;
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onDeviceSelected(final DeviceObject device) {
		ResourceObject resource = device.getRootResource();
		
		// Device ids are compared ignoring case.
		if (device.getComputerID().equalsIgnoreCase(WebSession.getInstance().getDeviceID())) {
	    	if (WebServiceClient.isBlackberryAndroidRuntime()) {
		    	if (resource != null) {
		    		// A null or empty root id cannot be opened directly, so the device is fetched
		    		// and its root id used instead.
		    		if (resource.getResourceID() == null || resource.getResourceID().length() == 0) {
		    			WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {

							@Override
							public void gotDeviceRoot(DeviceObject device) {
					    		Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
						        intent.putExtra("res_key", device.getRootResourceID());
						        intent.putExtra("dev_key", device.getComputerID());								
								startActivity(intent);
							}

							@Override
							public void failedToGetDeviceRoot() {
							}
		    				
		    			});		    		
		    		} else {
				    	Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
				        intent.putExtra("res_key", resource.getResourceID());
				        intent.putExtra("dev_key", device.getComputerID());
						startActivity(intent);
		    		}
		    		ALog.out();
		    	}
	    	} else {
				Intent intent = new Intent(getBaseContext(), BackupActivity.class);
	        	intent.putExtra("dev_key", device.getComputerID());			        
				startActivity(intent);
	    	}
		} else {
	    	if (resource != null) {
	    		if (resource.getResourceID() == null || resource.getResourceID().length() == 0) {
	    			WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {
	    				
						@Override
						public void gotDeviceRoot(DeviceObject rootDevice) {
							// The fetch answers for this device only, so the selected device is opened.
				    		Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
					        intent.putExtra("res_key", device.getRootResourceID());
					        intent.putExtra("dev_key", device.getComputerID());								
							startActivity(intent);
						}
	
						@Override
						public void failedToGetDeviceRoot() {
						}
	    				
	    			});		    		
	    		} else {
			    	Intent intent = new Intent(getBaseContext(), ResourceActivity.class);
			        intent.putExtra("res_key", resource.getResourceID());
			        intent.putExtra("dev_key", device.getComputerID());
					startActivity(intent);
	    		}
	    		ALog.out();
	    	}
		}
	}
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Called again on every supportInvalidateOptionsMenu, so the items below always reflect
		// the current fields.
		if (mPager != null)
			ALog.out("" + mPager.getOffscreenPageLimit());
		
		super.onCreateOptionsMenu(menu);
		
		// Zero means no action view; a layout id here replaces the refresh icon with a spinner
		// while the current tab's fragment is refreshing. The upload tab never gets a spinner.
		int progressLayout = 0;
		if (tabs[selectedTab] == tabs[0]) {
			if (deviceFragment != null && deviceFragment.isRefreshing()) 
				progressLayout = R.layout.actionbar_indeterminate_progress;
		} else if (tabs[selectedTab] == tabs[1]) {
			if (syncFragment != null && syncFragment.isRefreshing()) 
				progressLayout = R.layout.actionbar_indeterminate_progress;
		} else if (tabs[selectedTab] == tabs[2]) {
			if (sharesFragment != null && sharesFragment.isRefreshing())
				progressLayout = R.layout.actionbar_indeterminate_progress;
		}
		
		// On Kindle devices refresh always goes to the overflow menu; elsewhere it sits in the
		// action bar when there is room.
		if (WebServiceClient.isKindleDevice()) {
			if (progressLayout != 0) {
				menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))				
					.setActionView(progressLayout)
					.setIcon(R.drawable.ic_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			} else {
				menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))				
					.setActionView(null)
					.setIcon(R.drawable.ic_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {			
			if (progressLayout != 0) {
				menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))				
					.setActionView(progressLayout)
					.setIcon(R.drawable.ic_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))				
					.setActionView(null)
					.setIcon(R.drawable.ic_refresh)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		menu.add(Menu.NONE, MENU_ITEM_SETTINGS, Menu.NONE, getString(R.string.settings))				
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
			// Flags, in order: the pager has pages, the root is within sync, the visible file is a
			// photo, a root exists, the root has music children, the root is a device root. Each
			// is false when its field is null.
			MenuHandler.createMenu(menu, (mAdapter != null && mAdapter.getCount() > 0),
					(mCurrentRootResource != null) ? mCurrentRootResource.isWithinSync() : false,
							(mCurrentVisibleResource != null) ? (mCurrentVisibleResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) : false,
									(mCurrentRootResource != null), 
									(mCurrentRootResource != null) ? mCurrentRootResource.hasMusicInChildren() : false, 
											(mCurrentRootResource != null) ? mCurrentRootResource.isDeviceRoot() : false);
		ALog.out();
		return true;
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		ResourceObject res = null;
		switch(item.getItemId()) {
	        case MENU_ITEM_REFRESH:
	        	if (tabs[selectedTab] == tabs[0]) {
	        		if (deviceFragment != null)
	        			deviceFragment.refresh();
	        	} else if (tabs[selectedTab] == tabs[1]) {
	        		if (syncFragment != null)
	        			syncFragment.refresh();
	        	} else if (tabs[selectedTab] == tabs[2]) {
	        		if (sharesFragment != null)
	        			sharesFragment.refresh();
	        	}
	        	break;
	        case MENU_ITEM_SETTINGS:
				Intent i = new Intent(getBaseContext(),	Settings.class);
				startActivity(i);
		    	break;
	        default:
		    	// The range check keeps getItem within the adapter's pages.
		    	if (mPager != null && mAdapter != null && mPager.getCurrentItem() < mAdapter.getCount()) {
		    		ResourceDownloaderFragment fragment = (ResourceDownloaderFragment)mAdapter.getItem(mPager.getCurrentItem());
		    		if (fragment != null) {
			    		res = fragment.getThisResource();
		    			MenuHandler.handleMenuItemSelected(item, res, mCurrentRootResource, null, this);       		
		    		}
		    	} else {
		    		// Only the sync tab with a known root gets these items handled without a
		    		// pager; res stays null here.
		    		if (mCurrentRootResource != null && tabs[selectedTab] == tabs[1] && syncFragment != null) {
		    			MenuHandler.handleMenuItemSelected(item, res, syncFragment.getRootResource(), null, this);       		
		    		}
		    	}
				break;
		}	
		return super.onMenuItemSelected(featureId, item);
	}	
	@Override
	public void setActionBarTitle(String title) {
		// do nothing
	}
	
	/**
	 * Dual pane means the layout has a detail container.
	 */
	private boolean isDualPane() {
		return (detailRoot != null);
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
		// The title counts from one: position 0 of 5 siblings gives "(1 of 5) " followed by the
		// name.
		ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(position));	
		if (resource != null && mResourceIDs != null) {
			setActionBarTitle(String.format("(%d of %d) ", position+1, mResourceIDs.size()) + resource.readableName());			
		}
		mCurrentVisibleResource = resource;
	    supportInvalidateOptionsMenu();		
	}
	
	@Override
	public void onRootWasListed(ResourceObject resource) {
		if (resource != null) {    		
			mCurrentRootResource = resource;
		    supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Runs for the four actions in the filter from onCreate. Both refresh actions carry a resource
	 * id, find the FolderBrowseFragment tagged with that id as in pushSubResource, and call
	 * refresh or refreshList. The licence action re-evaluates the upgrade banner.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jdi.bc_id_upl")) {
				ALog.outForce();				
				// Only refreshes when the upload tab has already been created.
				if (uploadFragment != null)
					uploadFragment.refreshUploadList();
			} else if (intent.getAction().equals("com.norraria.refreshreq")) {
				ALog.out();
				String target = intent.getStringExtra("com.norraria.refreshreq.id");
				if (target != null) {
					ALog.out();
					FolderBrowseFragment frag = (FolderBrowseFragment)MenuHomeActivity.this.getSupportFragmentManager().findFragmentByTag(target);
					if (frag != null) {
						ALog.out();
						frag.refresh();
					}
				}					
			}  else if (intent.getAction().equals("com.norraria.refreshuireq")) {
				ALog.out();
				String target = intent.getStringExtra("com.norraria.refreshreq.id");
				if (target != null) {
					ALog.out();
					FolderBrowseFragment frag = (FolderBrowseFragment)MenuHomeActivity.this.getSupportFragmentManager().findFragmentByTag(target);
					if (frag != null) {
						ALog.out();
						frag.refreshList();
					}
				}				
			} else if (intent.getAction().equals("com.norraria.lib.web.websession.licence.change")) {
				setUpgradeFragmentVisible(!WebSession.getInstance().hasValidLicence());
			}
		}
	};

	@Override
	public void onShareSelected(ShareObject share) {
		ALog.out(share.toString());
		Intent intent = new Intent(getBaseContext(), ShareDetailActivity.class);
        intent.putExtra("share_key", share.getShare_key());
		startActivity(intent);		
	}
	
}
