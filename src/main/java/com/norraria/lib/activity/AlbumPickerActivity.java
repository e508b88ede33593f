/*
 * Hosts the album picker screen by placing a retained AlbumPickerFragment, tagged "albums", in the
 * activity_album_root container; callers start it with ALBUM_REQUEST_CODE and check for
 * RESULT_SELECTION_CHANGED.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.service.ui.AlbumPickerFragment;
import com.norraria.util.ALog;

public class AlbumPickerActivity extends BaseFragmentActivity {

	public static final int ALBUM_REQUEST_CODE = 10;
	public static final int RESULT_SELECTION_CHANGED = 11;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_album);		
				
		// This runs only on a first creation, because after recreation the fragment manager
		// restores the tagged fragment itself.
		if(savedInstanceState == null) {
			ALog.out();
			AlbumPickerFragment frag = (AlbumPickerFragment)getSupportFragmentManager().findFragmentByTag("albums");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(frag == null) {
				AlbumPickerFragment newFrag = new AlbumPickerFragment();
				newFrag.setRetainInstance(true);
				ft.add(R.id.activity_album_root, newFrag, "albums");
			} else {
				ft.attach(frag);
			}
			ft.commit();
		}
	}			
}
