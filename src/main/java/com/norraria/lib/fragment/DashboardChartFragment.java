/*
 * Draws a pie chart of a device's stored bytes, with one slice for backup and one for sync. The
 * device is set with setDevice, and onResume then requests usage for it from the API client.
 * gotUsage turns the response into chart data, and a failed request clears the chart by passing
 * null. Both callbacks check that the chart view exists, since they can arrive before onCreateView
 * or after the view is gone.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norraria.lib.R;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.PieChartView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class DashboardChartFragment extends WebAPIFragment {
	private PieChartView mPieChart;
	private LinearLayout mKeyLayout;
	private DeviceObject mDevice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.layout_dashboard_fragment_chart, container, false);
		mPieChart = (PieChartView) v.findViewById(R.id.pie_dashboard);
		mKeyLayout = (LinearLayout) v.findViewById(R.id.key_dashboard);

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ALog.out();
		// With no device set, no request is made and the chart keeps whatever it last showed.
		if (mDevice!=null) {
			getApiClient().getDeviceUsage(mDevice);
		}
	}
	
	@Override
	public void gotUsage(DeviceObject device, UsageFlowResponse usageInfo) {
		// One slice for the bytes backed up and one for the bytes in the sync folder.
		if (mPieChart!=null) {
			List<PieChartView.PieChartDataPoint> data = new ArrayList<PieChartView.PieChartDataPoint>();
			// PieChartDataPoint is an inner class of the chart view, so each point is created
			// through the chart instance; the order of these two adds sets the slice order.
			data.add(mPieChart.new PieChartDataPoint(getString(R.string.backup_space_used), usageInfo.getBackup_bytes_stored()));
			data.add(mPieChart.new PieChartDataPoint(getString(R.string.sync_space_used), usageInfo.getSync_bytes_stored()));
			mPieChart.setData(data);
		}
	}

	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {
		// Passing null makes the chart drop its previous slices.
		if (mPieChart!=null)
			mPieChart.setData(null);
	}
	
	
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
		
	}

	@Override
	public void removedShare(boolean success, ShareObject share) {
		
	}

	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {
		
	}

	public DeviceObject getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceObject mDevice) {
		ALog.out();
		this.mDevice = mDevice;
	}
}
