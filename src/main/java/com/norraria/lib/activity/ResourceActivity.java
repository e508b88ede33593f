/*
 * Shows a folder's contents in a list fragment and opens whatever the user picks. A layout with a
 * detail_container switches the activity to dual-pane mode. There, subfolders replace the list in
 * place on the back stack, and files are paged in a ViewPager beside the list. Otherwise each
 * subfolder starts a new instance of this activity and files open in ViewerActivity. Music files
 * start playback and open the music player in both modes. mCurrentRootResource and
 * mCurrentVisibleResource drive the options menu, which is rebuilt through
 * supportInvalidateOptionsMenu whenever either changes.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class ResourceActivity extends BaseFragmentActivity implements FolderBrowseFragment.OnResourceSelectedListener, WebAPIListFragment.RefreshListener, ViewPager.OnPageChangeListener{
    
    /**
     * Folder ID this activity starts on; list fragments are also tagged with their folder ID, so
     * this value doubles as the tag used to find the root list.
     */
    public static final String EXTRA_KEY_RESOURCE_ID = "res_key";
    public static final String EXTRA_KEY_FORCE_REFRESH = "refrsh_key";
    /**
     * When present, the menu gains a dashboard item that forwards this ID to DashboardActivity.
     */
    public static final String EXTRA_KEY_DEVICE_ID = "dev_key";
    private static final String SAVED_KEY_RESOURCE_ID = "res_key_last";
    /**
     * Given only to the first back-stack entry that pushSubResource adds; later entries stay
     * unnamed.
     */
    private static final String INITIAL_BACKSTACK_NAME = "bs1";
    
    private String selectedItemID;
    
    /**
     * Non-null only when the inflated layout contains detail_container, and that is the only test
     * isDualPane uses.
     */
    private ViewGroup detailRoot;
    
    
    /**
     * While the list fragment is refreshing, this item's action view becomes a progress layout.
     */
    private static final int MENU_ITEM_REFRESH = 0;

    private static final int MENU_ITEM_DEVICE_INFO = 2;
    
    /**
     * Pager, adapter and ID list stay null until a file is opened in dual-pane mode by
     * loadResourceViewer.
     */
    private ViewPager mPager;
    private ResourceFragmentAdapter mAdapter;
    private List<String> mResourceIDs;
    private ImageView mPlaceholderImage;
    

    
    /**
     * File on the visible pager page; it decides whether photo-specific menu entries apply.
     */
    private ResourceObject mCurrentVisibleResource;
    /**
     * Folder currently listed; it is set on creation, on each dual-pane push and by
     * onRootWasListed.
     */
    private ResourceObject mCurrentRootResource;
    
    /**
     * Both actions carry the folder ID in "com.norraria.refreshreq.id". "refreshreq" calls
     * refresh() and "refreshuireq" calls refreshList(). A missing ID, or no fragment with that
     * tag, is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.norraria.refreshreq")) {
                ALog.out();
                String id = intent.getStringExtra("com.norraria.refreshreq.id");
                if(id != null) {
                    ALog.out();
                    // The broadcast ID picks which list refreshes, because each list fragment is
                    // tagged with its folder ID.
                    FolderBrowseFragment frag = (FolderBrowseFragment)getSupportFragmentManager().findFragmentByTag(id);
                    if(frag != null) {
                        
                        ALog.out();
                        frag.refresh();
                    }
                }
            } else if(intent.getAction().equals("com.norraria.refreshuireq")) {
                ALog.out();
                String id = intent.getStringExtra("com.norraria.refreshreq.id");
                if(id != null) {
                    ALog.out();
                    FolderBrowseFragment frag = (FolderBrowseFragment)getSupportFragmentManager().findFragmentByTag(id);
                    if(frag != null) {
                        
                        ALog.out();
                        frag.refreshList();
                    }
                }
            }
        }
    };
    
    /**
     * Home, refresh and dashboard are handled here and any other item goes to MenuHandler. Home
     * returns at once; every other case then falls through to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        ALog.out();
        switch (item.getItemId()) {
        
        case android.R.id.home:
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP pops the activities above an existing HomeActivity instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
            
        case MENU_ITEM_REFRESH:
            // Targets the list tagged with this activity's starting folder ID; if no such fragment
            // exists, refresh does nothing.
            String resourceID = getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID);
            FolderBrowseFragment fragment = (FolderBrowseFragment) getSupportFragmentManager().findFragmentByTag(resourceID);
            if(fragment != null){
                fragment.refresh();
            }
            break;
            
        case MENU_ITEM_DEVICE_INFO:
            String deviceID = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
            if(deviceID != null){
                Intent i = new Intent(this,DashboardActivity.class);
                i.putExtra(EXTRA_KEY_DEVICE_ID, deviceID);
                startActivity(i);
            }
            
            break;
            
        default:
            ALog.out();
            // The bounds check keeps getItem from being asked for a position past the adapter's
            // count; getItem builds a fresh fragment for that position, whose resource comes from
            // the page's ID.
            if(isDualPane()){
                if(mPager != null && mAdapter != null && mPager.getCurrentItem()<mAdapter.getCount()) {
                    ResourceDownloaderFragment fragment2 = (ResourceDownloaderFragment)mAdapter.getItem(mPager.getCurrentItem());
                    if(fragment2 != null){
                        ResourceObject resource = fragment2.getThisResource();
                        MenuHandler.handleMenuItemSelected(item, resource, mCurrentRootResource, null, this);
                    }
                    
                }
            } else {
                //mAdapter does not exist...
                
                MenuHandler.handleMenuItemSelected(item, null, mCurrentRootResource, null, this);
            }
            break;
     
        }
        return super.onMenuItemSelected(featureId, item);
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
        ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(position));
        if(resource != null && mResourceIDs != null){
            setActionBarTitle(String.format("(%d of %d) ", position+1, mResourceIDs.size())+resource.readableName());
        }
        mCurrentVisibleResource = resource;
        supportInvalidateOptionsMenu();
    }
       
   
    @Override
    public void onRootWasListed(ResourceObject resource) {
        if(resource!=null){
            mCurrentRootResource = resource;
            supportInvalidateOptionsMenu();
        }
        
    }

    @Override
    public void onResourceSelected(ResourceObject resource) {   
        if(resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder){
            
            pushSubResource(resource);
        } else {
            
            loadResourceViewer(resource);
        }
        
    }
    
    private void loadResourceViewer(ResourceObject resource){
        ALog.out();
        if(resource != null){
            // Music takes this branch in both pane modes: it is wrapped in a PlayItem, handed to
            // the playback service, and the player screen is opened.
            if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                
                PlayItem playItem = new PlayItem(resource, null);
                PlaybackService.playTrack(playItem, this);
                startActivity(new Intent(this, MusicPlayerActivity.class));
                
            } else if(isDualPane()){
                //find other children with same type and open a pager
                mResourceIDs = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
                mPager = (ViewPager)findViewById(R.id.resource_pager);
                if(mResourceIDs != null){
                    // indexOf returns -1 when the resource is missing from its sibling list;
                    // clamping starts the pager on page 0 instead of failing.
                    int currentIndex = Math.max(0, mResourceIDs.indexOf(resource.getResourceID()));
                    
                    
                    mAdapter = new ResourceFragmentAdapter(this, getSupportFragmentManager());
                    mAdapter.setResourceIDs(mResourceIDs);
                    mPager.setOnPageChangeListener(this);
                    mPager.setAdapter(mAdapter);
                    mPager.setCurrentItem(currentIndex);
                    // Set directly so that the menu rebuilt just below already reflects the opened
                    // file.
                    mCurrentVisibleResource = DataEngine.getEngine().resourceForID(mResourceIDs.get(currentIndex));
                    // The placeholder logo is hidden once the pager has content to show.
                    mPlaceholderImage.setVisibility(View.GONE);
                    supportInvalidateOptionsMenu();
                    ALog.out("res " +mResourceIDs.toString());
                } else {
                    ALog.out("mResourceIDs is null");
                }
                
                
            } else {
                ALog.out();
                // The viewer gets the whole sibling list plus a start index so it can page;
                // without a list, only this single resource is passed as an extra.
                ArrayList<String> siblingResourceIDs = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
                if(siblingResourceIDs != null){
                    Intent intent = new Intent(getBaseContext(),ViewerActivity.class);
                    int index = siblingResourceIDs.indexOf(resource.getResourceID());
                    intent.putStringArrayListExtra("res_key_array", siblingResourceIDs);
                    intent.putExtra("res_key_index", Math.max(0, index)); //could be 0 or -1
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getBaseContext(),ViewerActivity.class);
                    intent.putExtra("ser_key", resource);
                    startActivity(intent);
                }
            }      
         
        }
    }
    
    /**
     * Dual-pane mode swaps the list fragment in place, while single-pane mode launches another
     * ResourceActivity for the subfolder.
     */
    private void pushSubResource(ResourceObject resource){
        ALog.out(resource.getResourceID());
        if(resource !=null){
            if(isDualPane())
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The first pair animates the push and the second pair animates popping back.
                ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                FolderBrowseFragment fragment = FolderBrowseFragment.newInstance(resource.getResourceID());
                fragment.setRootResource(resource);
                
                // Tagging by folder ID lets the broadcast receiver and the refresh lookup find
                // this fragment.
                ft.replace(R.id.list_container, fragment, resource.getResourceID());
                // With an empty back stack the entry is named INITIAL_BACKSTACK_NAME; every later
                // push is unnamed.
                ft.addToBackStack(getSupportFragmentManager().getBackStackEntryCount() == 0 ? INITIAL_BACKSTACK_NAME : null);
                ft.commit();
                mCurrentRootResource = resource;
            }
            else
            {
                Intent intent = new Intent(getBaseContext(),ResourceActivity.class);
                intent.putExtra(EXTRA_KEY_RESOURCE_ID, resource.getResourceID());
                startActivity(intent);
            }
            
        }
    }
    
    private boolean isDualPane() {
        return detailRoot != null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ALog.out();
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_resource);
        detailRoot = (ViewGroup)findViewById(R.id.detail_container);
        mPlaceholderImage = (ImageView)findViewById(R.id.iv_placeholder);
        
        // When the skin is enabled and the layout has a placeholder, the brand logo replaces the
        // placeholder image.
        if(SkinManager.enableResellerSkin(this) && mPlaceholderImage != null){
            mPlaceholderImage.setImageDrawable(SkinManager.getBrandLogo(this));
        }
        
        String resourceID = getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID);
        ALog.out("res "+resourceID);
       
        if(savedInstanceState == null)
        {
            ALog.out("saved=null");
            if(resourceID != null) {
                // An unknown ID leaves the container empty and the root unset.
                ResourceObject resource = DataEngine.getEngine().resourceForID(resourceID);
                if(resource != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    
                    FolderBrowseFragment fragment = FolderBrowseFragment.newInstance(resource.getResourceID());
                    fragment.setRootResource(resource);
                    ft.add(R.id.list_container, fragment, resource.getResourceID());
                    ft.commit();
                    mCurrentRootResource = resource;
                }
            } else if(resourceID ==null) {
                ALog.out("resourceID is null");
            }
        }
        else
        {
            ALog.out("saved!=null");            
           
        }
        
        // Registered here and unregistered in onDestroy, so broadcasts reach only a live activity.
        IntentFilter intF = new IntentFilter("com.norraria.refreshreq");
        intF.addAction("com.norraria.refreshuireq");
        registerReceiver(mReceiver, intF);
    }
    
    @Override
    protected boolean enableIndeterminateProgress() {
        return false;
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVED_KEY_RESOURCE_ID, selectedItemID);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        super.onCreateOptionsMenu(menu);
        String resourceID = getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID);
        FolderBrowseFragment fragment = (FolderBrowseFragment) getSupportFragmentManager().findFragmentByTag(resourceID);
        
        int pbResId = 0;
        // The progress action view replaces the refresh icon while the root list is refreshing.
        if(fragment != null && fragment.isRefreshing()) { 
            pbResId = R.layout.actionbar_indeterminate_progress;
        }
      
        if(pbResId != 0) { //show indeterminate progress bar
            menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))
                .setActionView(pbResId)
                .setIcon(R.drawable.ic_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.refresh))
                .setActionView(null)
                .setIcon(R.drawable.ic_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); 
        }
        
        
        
        // The flags passed in order are: the pager has pages, the root is within sync, the visible
        // file is a photo, a root is known, the root has music children, and a constant false.
        MenuHandler.createMenu(menu, (mAdapter != null && mAdapter.getCount()>0), (mCurrentRootResource != null && mCurrentRootResource.isWithinSync()) ,
                mCurrentVisibleResource != null && mCurrentVisibleResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto,
                        mCurrentRootResource != null, (mCurrentRootResource != null) && mCurrentRootResource.hasMusicInChildren(), false);
        
        String deviceID = getIntent().getStringExtra(EXTRA_KEY_DEVICE_ID);
        if(deviceID != null){
            MenuItem menuItem = menu.add(Menu.NONE, MENU_ITEM_DEVICE_INFO, Menu.NONE,  R.string.dashboard);
            // A value of 0 keeps this item in the overflow menu only.
            menuItem.setShowAsAction(0);
        }
        
        return true;
    }


}
