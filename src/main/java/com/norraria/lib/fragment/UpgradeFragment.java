package com.norraria.lib.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norraria.lib.R;
import com.norraria.lib.web.WebSession;

/**
 * Upgrade banner shown on the home screen while the licence is not valid. Its button opens the
 * upgrade page in the browser.
 */
public class UpgradeFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_upgrade, container, false);
		v.findViewById(R.id.btn_upgrade_fragment).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(WebSession.getInstance().generateEndpointUrl(WebSession.UPGRADE_ENDPOINT)));
		startActivity(i);
	}
}
