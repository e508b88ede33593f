/*
 * Hosts a ShareDetailFragment in the content area. The fragment is built from the intent's
 * resource id when one is present, otherwise from its share id, and with neither the activity
 * finishes. On recreation the fragment found under its tag is reattached instead of added again.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.norraria.lib.R;
import com.norraria.lib.fragment.ShareDetailFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.util.ALog;

public class ShareDetailActivity extends BaseFragmentActivity implements WebAPIListFragment.RefreshListener{
	public static final String EXTRA_KEY_SHARE_ID = "share_key";
	public static final String EXTRA_KEY_RESOURCE_ID = "res_key";
	

	private static final int MENU_ITEM_REFRESH = 0;

	ShareDetailFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.out();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share_detail_activity);
		setActionBarTitle(getString(R.string.share));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Looking up the tag first keeps a fragment restored by the fragment manager from being
		// added a second time.
		ShareDetailFragment fragment = (ShareDetailFragment) getSupportFragmentManager().findFragmentByTag("ShareDetailFragment");
		if (fragment == null){
			if (getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID) != null){
				fragment = ShareDetailFragment.newResourceInstance(getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID));
			} else if (getIntent().getStringExtra(EXTRA_KEY_SHARE_ID) != null){
				fragment = ShareDetailFragment.newInstance(getIntent().getStringExtra(EXTRA_KEY_SHARE_ID));
			} else {
				// Returning here leaves the transaction uncommitted and mFragment null.
				finish();
				return;
			}
			ft.add(android.R.id.content, fragment, "ShareDetailFragment");
		} else {
			ft.attach(fragment);
		}
		this.mFragment = fragment;
		ft.commit();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected boolean enableIndeterminateProgress(){
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_REFRESH:
			ALog.out();
			if (mFragment != null){
				ALog.out();
			}
			break;
		case android.R.id.home:
			// Home reopens HomeActivity with CLEAR_TOP and consumes the event; other items go on
			// to the superclass.
			Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

}
