/*
 * Shows the camera-roll backup status screen, driven by the session's backup setting and by the
 * state of the backup controller that SyncService holds. onResume and forwarded status-change
 * intents both run updateUI. updateUI picks a status message and sets the retry button's
 * visibility for the current state, then switches between the status panel, the indeterminate
 * spinner and the upload panel. While uploading, populateScreenForUpload fills in the album, file
 * and counts, and cross-fades the new thumbnail between two stacked image views. Progress intents
 * update only the per-file bar. The retry button either restarts sync in recoverable states or
 * turns backup on and opens the album picker.
 */
package com.norraria.lib.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norraria.lib.R;
import com.norraria.lib.activity.AlbumPickerActivity;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.view.FadeAnimation;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class BackupFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * ivOne and ivTwo are stacked thumbnail slots: the visible one holds the current image and the
	 * other receives the next one so they can cross-fade; ivTick is shown only in the completed
	 * state.
	 */
	private ImageView ivOne, ivTwo, ivTick;
	private TypedTextView mAlbumName, mPhotoSize, mRemainingCount, mPhotoName, mBackupStatus;
	private ProgressBar overallProgress, indeterminateProgress, currentProgress;
	private LinearLayout statusContainer, uploadContainer;
	private Button btnRetry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_backup_fragment, container, false);
		
		mAlbumName = (TypedTextView) v.findViewById(R.id.tv_fileAlbum);
		mPhotoSize = (TypedTextView) v.findViewById(R.id.tv_fileSize);
		mPhotoName = (TypedTextView) v.findViewById(R.id.tv_filename);
		mRemainingCount = (TypedTextView) v.findViewById(R.id.tv_remaining);
		statusContainer = (LinearLayout) v.findViewById(R.id.status_container);
		mBackupStatus = (TypedTextView) v.findViewById(R.id.tv_backup_status);
			
		ivOne = (ImageView) v.findViewById(R.id.iv_image_one);
		ivTwo = (ImageView) v.findViewById(R.id.iv_image_two);
		ivTick = (ImageView) v.findViewById(R.id.iv_tick);
		
		btnRetry = (Button) v.findViewById(R.id.btn_resume);
		btnRetry.setOnClickListener(this);
		
		uploadContainer = (LinearLayout) v.findViewById(R.id.container_progress);
		currentProgress = (ProgressBar) v.findViewById(R.id.pb_current);
		// The per-file bar runs 0 to 100 because forwardIntentAction scales the forwarded
		// fractional progress by 100.
		currentProgress.setMax(100);
				
		// The overall bar's maximum is set later, in populateScreenForUpload, to the total upload
		// count.
		overallProgress = (ProgressBar) v.findViewById(R.id.pb_overall);
		
		indeterminateProgress = (ProgressBar) v.findViewById(R.id.pb_indeterminate);	
		
		// The logo is swapped for the brand logo only when the reseller skin is enabled, and only
		// while attached to an activity.
		if (getActivity()!=null && (SkinManager.enableResellerSkin(getActivity()))) {
			ImageView iv = (ImageView) v.findViewById(R.id.backup_logo_imageview);
			iv.setImageDrawable(SkinManager.getBrandLogo(getActivity()));
		}
		
		return v;
	}
		
	@Override
	public void forwardIntentAction(Intent action) {
		// A status change redraws the whole screen, while a progress change only moves the
		// per-file bar; for example, an extra of 0.42 becomes 42 of 100, and a missing extra reads
		// as 0.
		if (action!=null && action.getAction().equals("com.jdi.bc_id_status_change")) {
			updateUI();
		} else if (action!=null && action.getAction().equals("com.jdi.bc_id_upload_progress_change")) {
			float progress = action.getFloatExtra("com.jdi.bc_id_upload_extra", 0f);
			ALog.out("setting pb progress: "+progress);
			currentProgress.setProgress((int) (progress * 100));
		}
	}
	
	private void updateUI() {
		// When backup is turned off, the button becomes "enable now", the upload panel is hidden
		// with its thumbnails cleared, and the method returns before the controller state is read,
		// so this view overrides every state.
		if (!WebSession.getInstance().shouldBackupCameraRoll()) {
			btnRetry.setVisibility(View.VISIBLE);
			mBackupStatus.setText(getString(R.string.backup_disabled));
			btnRetry.setText(R.string.enable_now);
			ivTick.setVisibility(View.INVISIBLE);
			
			if (statusContainer.getVisibility()!=View.VISIBLE) {
				statusContainer.setVisibility(View.VISIBLE);
			}
			if (uploadContainer.getVisibility() == View.VISIBLE) {
				uploadContainer.setVisibility(View.GONE);
				this.ivOne.setImageDrawable(null);
				this.ivTwo.setImageDrawable(null);
			}
			indeterminateProgress.setVisibility(View.INVISIBLE);
			
			return;
		}
		
		// The label is reset to "retry" because the disabled branch may have changed it; the tick
		// is hidden here and shown again only for the completed state.
		btnRetry.setText(R.string.retry_now);
		ivTick.setVisibility(View.INVISIBLE);
		
		// With no controller running, the screen defaults to the completed state.
		BackupController.BackupControllerState state = BackupController.BackupControllerState.BackupControllerStateCompleted;
		if (SyncService.getBackupController()!=null) {
			state  = SyncService.getBackupController().getState();
		} 
		
		// The first switch sets only the status text and the retry button's visibility; the second
		// switch below decides which panels are shown.
		switch (state) {
			case BackupControllerStateStopped:
				btnRetry.setVisibility(View.GONE);
				mBackupStatus.setText(R.string.backup_paused);
				break;
			case BackupControllerStateOutOfSpace:
				btnRetry.setVisibility(View.VISIBLE);
				mBackupStatus.setText(R.string.out_of_space);
				break;
			case BackupControllerStateLowBattery:
				btnRetry.setVisibility(View.VISIBLE);
				mBackupStatus.setText(R.string.low_battery);
				break;
			case BackupControllerStateParsingAssets:
				btnRetry.setVisibility(View.GONE);	
				mBackupStatus.setText(R.string.scanning_photos_);
				break;
			case BackupControllerStateLicenceExpired:
				btnRetry.setVisibility(View.VISIBLE);	
				mBackupStatus.setText(R.string.licence_expired);
				break;
			case BackupControllerStatePreparingUpload:
				btnRetry.setVisibility(View.GONE);	
				mBackupStatus.setText(R.string.scanning_photos_);
				break;
			case BackupControllerStateUploading:
				btnRetry.setVisibility(View.GONE);	
				// The uploading state sets no status text, because the status panel is hidden and
				// the upload panel is filled instead.
				populateScreenForUpload ();
				break;
			case BackupControllerStateCompleted:
				btnRetry.setVisibility(View.GONE);	
				ivTick.setVisibility(View.VISIBLE);
				mBackupStatus.setText(R.string.backup_complete);
				break;
			case BackupControllerStateFailed:
				btnRetry.setVisibility(View.VISIBLE);	
				mBackupStatus.setText(R.string.backup_failed);
				break;
			case BackupControllerStateWaitingForWifi:
				btnRetry.setVisibility(View.VISIBLE);	
				// The waiting message depends on whether the session restricts sync to wifi.
				if (WebSession.getInstance().wifiSyncOnly())
					mBackupStatus.setText(R.string.waiting_for_wifi);
				else
					mBackupStatus.setText(R.string.waiting_for_network);
				break;
		}
		
		// Ended or blocked states show the status panel and clear the thumbnails; the preparing,
		// waiting and scanning states also show the spinner but keep the thumbnails; uploading
		// swaps in the upload panel. Each visibility is checked before it is changed, so a
		// repeated call sets nothing.
		switch (state) {
			case BackupControllerStateStopped:
			case BackupControllerStateOutOfSpace:
			case BackupControllerStateLowBattery:
			case BackupControllerStateLicenceExpired:
			case BackupControllerStateCompleted:
			case BackupControllerStateFailed:		
				if (statusContainer.getVisibility()!=View.VISIBLE) {
					statusContainer.setVisibility(View.VISIBLE);
				}
				if (uploadContainer.getVisibility() == View.VISIBLE) {
					uploadContainer.setVisibility(View.GONE);
					this.ivOne.setImageDrawable(null);
					this.ivTwo.setImageDrawable(null);
				}
				indeterminateProgress.setVisibility(View.INVISIBLE);
				break;
			case BackupControllerStatePreparingUpload:
			case BackupControllerStateWaitingForWifi:
			case BackupControllerStateParsingAssets:
				if (statusContainer.getVisibility()!=View.VISIBLE) {
					statusContainer.setVisibility(View.VISIBLE);
				}
				if (uploadContainer.getVisibility() == View.VISIBLE) {
					uploadContainer.setVisibility(View.GONE);
				}
				
				if (indeterminateProgress.getVisibility()!=View.VISIBLE) {
					indeterminateProgress.setVisibility(View.VISIBLE);
				}
				break;
			case BackupControllerStateUploading:
				if (statusContainer.getVisibility() == View.VISIBLE) {
					statusContainer.setVisibility(View.GONE);
				}
				if (uploadContainer.getVisibility()!=View.VISIBLE) {
					uploadContainer.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	/**
	 * If no controller exists, this starts a backup (when attached) and returns without touching
	 * any view; otherwise it reads the current asset, album and counts from the controller.
	 */
	private void populateScreenForUpload () {
		if (SyncService.getBackupController()==null) {
			if (getActivity()!=null) {
				SyncService.startBackup(getActivity(), false);
			}
			
			return;
		}
		
		BackupMediaItem currentUpload  = SyncService.getBackupController().getCurrentUploadAsset();
		PhotoAlbum currentAlbum = SyncService.getBackupController().getCurrentBackupAlbum();
		
		if (currentAlbum!=null) {
			mAlbumName.setText(currentAlbum.getAlbumName());
		}
		
		if (currentUpload!=null) {
			mPhotoSize.setText(currentUpload.getFileSize());
			mPhotoName.setText(currentUpload.getFilename());

			Bitmap bitmap; 
			// The thumbnail is read from MediaStore using the item ID, with the photo or video
			// thumbnail API chosen by the item type.
			if (currentUpload.getType()==BackupMediaItem.BackupMediaType.Photo) {
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), (long) currentUpload.getItemID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), (long) currentUpload.getItemID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
				
			// The new bitmap goes into the hidden slot and fades in while the visible slot fades
			// out and is hidden once its fade completes. The next call therefore finds the other
			// slot visible: if ivOne shows now, the image goes to ivTwo, and the call after that
			// uses ivOne again.
			if (ivOne.getVisibility()==View.VISIBLE) {
				ivTwo.setImageBitmap(bitmap);
				ivTwo.setVisibility(View.VISIBLE);
				
				ivTwo.startAnimation(FadeAnimation.createFadeAnimation(true,null));
				ivOne.startAnimation(FadeAnimation.createFadeAnimation(false,new FadeAnimation.OnCompletionListener() {
					@Override
					public void animationComplete() {
						ivOne.setVisibility(View.INVISIBLE);
					}
				}));
			} else {
				ivOne.setImageBitmap(bitmap);
				ivOne.setVisibility(View.VISIBLE);

				ivOne.startAnimation(FadeAnimation.createFadeAnimation(true,null));
				ivTwo.startAnimation(FadeAnimation.createFadeAnimation(false,new FadeAnimation.OnCompletionListener() {
					@Override
					public void animationComplete() {
						ivTwo.setVisibility(View.INVISIBLE);
					}
				}));
			}
		}
		
		mRemainingCount.setText(String.format(getString(R.string._x_remaining), SyncService.getBackupController().getRemainingUploadCount()));
		
		overallProgress.setMax(SyncService.getBackupController().getTotalUploadCount());
		// The overall bar counts uploads done so far; for example, a total of 50 with 12 remaining
		// gives 38 of 50.
		overallProgress.setProgress(SyncService.getBackupController().getTotalUploadCount()-SyncService.getBackupController().getRemainingUploadCount());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateUI();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Asks SyncService to start a backup, and does nothing when detached from an activity.
	 */
	public void refresh () {
		ALog.out();
		if (getActivity()!=null) {
			ALog.out();
			SyncService.startBackup(getActivity(), false);
		}
	}

	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_resume) {
			if (WebSession.getInstance().shouldBackupCameraRoll()) {
				// Sync restarts only when a controller exists and is failed, licence-expired, out
				// of space or waiting for wifi; a tap in any other state is ignored.
				if (SyncService.getBackupController()!=null && 
					(SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateFailed || 
					 SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateLicenceExpired ||
					 SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateOutOfSpace ||
					 SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateWaitingForWifi)) {
						SyncService.getBackupController().startSync(false);
				}
			} else {				
				// The backup setting is switched on first, and then the album picker opens through
				// the activity with request code 10, so the activity receives the result.
				WebSession.getInstance().setShouldBackupCameraRoll(true, false);
				
				Intent i = new Intent(getActivity(), AlbumPickerActivity.class);
				getActivity().startActivityForResult(i, 10);
			}

		}
	}


}
