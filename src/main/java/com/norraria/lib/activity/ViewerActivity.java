/*
 * Shows resources in one of two modes. With a list of resource IDs in the intent, it shows a
 * swipeable pager starting at a given index. Without that list, it shows a single
 * ResourceDownloaderFragment for a serialized ResourceObject and hides the pager.
 * mCurrentVisibleResource tracks what is on screen and decides whether the options menu gets
 * photo-specific entries; each page change updates it and the title, then rebuilds the menu. Menu
 * actions other than Home go to MenuHandler with the resource of the current page or of the single
 * fragment.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.util.ALog;

import java.util.List;

public class ViewerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
	public static final String EXTRA_KEY_RESOURCE_ID_ARRAY   = "res_key_array";
	public static final String EXTRA_KEY_RESOURCE_ID_ARRAY_INITIAL_INDEX   = "res_key_index";
	public static final String EXTRA_KEY_SERIALIZED_RESOURCE = "ser_key";

	/**
	 * Null when the activity was opened in single-resource mode.
	 */
	private List<String> mResourceIDs;
	private ViewPager mPager;
	private ResourceFragmentAdapter mAdapter;
	private ResourceObject mCurrentVisibleResource;
	
	/**
	 * Set only in single-resource mode; stays null in pager mode.
	 */
	private ResourceDownloaderFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_viewer);
		
		// Defaults to 0; mResourceIDs.get(startIndex) below expects it to be within the list.
		int startIndex = this.getIntent().getIntExtra(EXTRA_KEY_RESOURCE_ID_ARRAY_INITIAL_INDEX, 0);
		
		mResourceIDs = this.getIntent().getStringArrayListExtra(EXTRA_KEY_RESOURCE_ID_ARRAY);
		
		mPager = (ViewPager)findViewById(R.id.resource_pager);
		
		if (mResourceIDs != null) {
			ALog.out();
			mAdapter = new ResourceFragmentAdapter(this, getSupportFragmentManager());
			mAdapter.setResourceIDs(mResourceIDs);
			mPager.setOnPageChangeListener(this);
			// Set before the pager is populated so the first menu build already knows whether the
			// starting resource is a photo.
			mCurrentVisibleResource = DataEngine.getEngine().resourceForID(mResourceIDs.get(startIndex));
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(startIndex);
			// setCurrentItem fires onPageSelected only on a change of page, so not for the first.
			if (startIndex == 0) onPageSelected(0);
		} else {
			ALog.out();
			ResourceObject resource = (ResourceObject)this.getIntent().getSerializableExtra(EXTRA_KEY_SERIALIZED_RESOURCE);
			
			if (resource != null) {
				ALog.out();
				mPager.setVisibility(View.GONE);
				
				setActionBarTitle(resource.readableName());
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				mFragment = new ResourceDownloaderFragment();
				mFragment.setThisResource(resource);
				mCurrentVisibleResource = resource;
				// The fragment is tagged with the resource ID.
				ft.add(android.R.id.content, mFragment, resource.getResourceID());
				ft.commit();
			}
		}
		
		// Rebuilds the menu with the resource now known. If the intent carries neither extra,
		// nothing is shown and the menu is built with the photo flag false.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP returns to an existing HomeActivity, removing the activities stacked above
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
			default:
				ResourceObject res = null;
				// Pager mode is used when an adapter exists and the current page is within its
				// count; otherwise the single fragment is used, and if neither exists a null
				// resource reaches MenuHandler.
				if (mAdapter != null && mPager.getCurrentItem() < mAdapter.getCount()) {
				ResourceDownloaderFragment fragment = (ResourceDownloaderFragment)mAdapter.getItem(mPager.getCurrentItem());
					res = fragment.getThisResource();
				} else if (mFragment != null) {
					res = mFragment.getThisResource();
				}
				
				MenuHandler.handleMenuItemSelected(item, res, null, null, this);
			}
		// Home returns early, but every other item is also passed to the superclass after
		// MenuHandler.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The photo flag is true only for a photo; swiping to a non-photo page invalidates the
		// menu and this runs again with false.
		MenuHandler.createMenu(menu, true, false, (mCurrentVisibleResource != null && mCurrentVisibleResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto), false, false, false);
	  return true;
  }


	
	public void onPageScrollStateChanged(int arg0) {
		
	}



	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}



	/**
	 * For index 1 of five IDs, the title becomes "(2 of 5) " followed by the name. If the lookup
	 * returns null, the title is unchanged but the current resource becomes null, so the menu
	 * loses its photo entries.
	 */
	public void onPageSelected(int index) {
		ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(index));
		if (resource != null) {
			if (mResourceIDs != null) {
				setActionBarTitle(String.format("(%d of %d) ", index + 1, mResourceIDs.size()) + resource.readableName());
			}
		}
		
		mCurrentVisibleResource = resource;
		
		supportInvalidateOptionsMenu();
	}



	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}
}
