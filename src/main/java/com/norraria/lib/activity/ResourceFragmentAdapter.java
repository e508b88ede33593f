/*
 * Supplies the pager with one ResourceDownloaderFragment per resource ID. The state-saving base
 * class calls getItem when a page is needed and keeps only saved state for pages off screen.
 * setResourceIDs must run before the pager queries getCount.
 */
package com.norraria.lib.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.util.ALog;

import java.util.List;

public class ResourceFragmentAdapter extends FragmentStatePagerAdapter {

    private final BaseFragmentActivity viewerActivity;
    private List<String> resourceIDs;
    
    
    
    public ResourceFragmentAdapter(BaseFragmentActivity fragmentActivity,
            FragmentManager fm) {
        super(fm);
        this.viewerActivity = fragmentActivity;
        
    }

    @Override
    public int getCount() {
        // Relies on setResourceIDs having been called, which ResourceActivity does before
        // attaching the adapter.
        return resourceIDs.size();
    }
    
    @Override
    public Fragment getItem(int position) {
        ALog.out("get item: "+ position);
        ResourceDownloaderFragment fragment;
        // An ID that the engine cannot resolve still yields a page, built with a null ID.
        ResourceObject resource = DataEngine.getEngine().resourceForID(resourceIDs.get(position));
        if(resource != null) {
            fragment = ResourceDownloaderFragment.newInstance(resource.getResourceID());   
            fragment.setThisResource(resource);
            // Refreshes the host menu each time a page is built, because menu entries depend on
            // the loaded resource.
            this.viewerActivity.supportInvalidateOptionsMenu();
        } else { 
            fragment = ResourceDownloaderFragment.newInstance(null);
        }
        return fragment;
    }
    
    public List<String> getResourceIDs() {
        return resourceIDs;
    }
    
    public void setResourceIDs(List<String> resourceIDs) {
        ALog.out();
        this.resourceIDs = resourceIDs;
        // Tells an attached pager to recount its pages and rebind them to the new list.
        notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged() {
        ALog.out();
        super.notifyDataSetChanged();
    }
    
    
}
