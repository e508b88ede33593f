/*
 * Shows the user's photos in a grid under a fixed title. On first creation it adds the grid
 * fragment; when the activity is re-created it reattaches the fragment the fragment manager kept.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.PhotoGridFragment;

public class PhotoThumbViewerActivity extends BaseFragmentActivity
{
	PhotoGridFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.my_photos));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The lookup uses the same tag the fragment is added under below, so a re-created activity
		// finds its existing fragment.
		PhotoGridFragment fragment = (PhotoGridFragment)getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment");
		if (fragment == null)
		{
			fragment = new PhotoGridFragment();
			ft.add(android.R.id.content, fragment, "PhotoPickerFragment");
		} else
		{
			ft.attach(fragment);
		}
		mFragment = fragment;
		ft.commit();
	}
}
