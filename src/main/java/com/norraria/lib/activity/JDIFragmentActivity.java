/*
 * Skins the action bar with a brand-colour gradient when reseller skinning is on, and wires an
 * optional mini music player to the playback service. Views are looked up in onPostCreate, after
 * subclasses have set their content, and the event bus subscription is held only between onResume
 * and onPause. UPDATE intents from the bus drive the play icon and the seek bar. Button taps start
 * the service with next, toggle or previous intents, and seek drags post seek intents back onto
 * the bus. Subclasses switch the player off, or change the edit button, through the two should…
 * hooks.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norraria.lib.FontUtils;
import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import de.greenrobot.event.EventBus;

public class JDIFragmentActivity extends SherlockFragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Unregistering here balances the sticky registration in onResume, so a paused activity
	 * receives no bus events.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		ALog.out(this.toString());
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skinning runs right after super.onCreate, before a subclass inflates its content, so it
		// touches only the action bar.
		skinActionBar();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// This runs after the subclass onCreate has called setContentView, which is why the player
		// views can be found here; a layout without micro_music_player leaves mMicroPlayer null
		// and the player untouched.
		if (shouldAllowMusicControl()) {
			mMicroPlayer = (LinearLayout)findViewById(R.id.micro_music_player);
			if (mMicroPlayer != null) {
				ALog.out();

				// The seek bar and the three transport buttons are looked up without null checks
				// once the container exists; only the edit button is checked.
				seek = (SeekBar)findViewById(R.id.music_player_seek);
				seek.setOnSeekBarChangeListener(this);

				mPlayButton = (ImageButton)findViewById(R.id.music_player_btn_play);

				findViewById(R.id.music_player_btn_next).setOnClickListener(this);
				findViewById(R.id.music_player_btn_play).setOnClickListener(this);
				findViewById(R.id.music_player_btn_prev).setOnClickListener(this);
				ImageButton editBtn = (ImageButton)findViewById(R.id.music_player_btn_edit);
				if (editBtn != null) {
					editBtn.setOnClickListener(this);

					// When the subclass does not offer queue editing, the edit button keeps its
					// click handler but shows the queue icon instead.
					if (!shouldShowMusicQueueEditButton()) {
						editBtn.setImageResource(R.drawable.audio_btn_queue);
					}
				}
				
				if (SkinManager.enableResellerSkin(this)) {
					int color1 = SkinManager.getBrandColor(this);
					// The grey channel is 153 of 255, so each brand channel is scaled to 60
					// percent; for example, a red channel of 200 becomes 200 * 153 / 255 = 120.
					int color2 = 0xff999999;
					
					// Darken the brand color by multiplying it with a grey for the gradient's bottom
					int finalR = Color.red(color1) * Color.red(color2) / 255;
					int finalG = Color.green(color1) * Color.green(color2) / 255;
					int finalB = Color.blue(color1) * Color.blue(color2) / 255;
					int finalColor = Color.argb(255, finalR, finalG, finalB);					
					GradientDrawable gd = 
							new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color1, finalColor});
					LinearLayout layout = (LinearLayout)findViewById(R.id.micro_music_player_content);
					if (layout != null) {
						ALog.out();
						layout.setBackgroundDrawable(gd);
					}
				}
			}
		}
		
		// Applied last so the font reaches every view under the decor view, including the player
		// views set up above.
		FontUtils.setRobotoFont(JDIFragmentActivity.this, getWindow().getDecorView());	
	}
	
	/**
	 * Returning false skips all player setup, click handling and visibility updates.
	 */
	protected boolean shouldAllowMusicControl() {
		return true;
	}
	
	protected boolean shouldShowMusicQueueEditButton() {
		return false;
	}

	/**
	 * Uses the same 60 percent darkening as the player background: the gradient runs from the
	 * brand colour at the top to the darker shade at the bottom, stacked tabs get the plain brand
	 * colour, and the icon becomes the brand icon.
	 */
	public void skinActionBar() {
		if (SkinManager.enableResellerSkin(this)) {
			int color1 = SkinManager.getBrandColor(this);
			int color2 = 0xff999999;	
			
			int finalR = Color.red(color1) * Color.red(color2) / 255;
			int finalG = Color.green(color1) * Color.green(color2) / 255;
			int finalB = Color.blue(color1) * Color.blue(color2) / 255;
			int finalColor = Color.argb(255, finalR, finalG, finalB);			
			
			GradientDrawable gd =
					new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color1, finalColor});
			
			getSupportActionBar().setBackgroundDrawable(gd);
			getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(color1));
			getSupportActionBar().setIcon(SkinManager.getBrandIcon(this));
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		ALog.out(this.toString());

    	// Sticky registration at once delivers the latest sticky event of each subscribed type, so
    	// a player state posted while this activity was paused still reaches the controls.
    	EventBus.getDefault().registerSticky(this);
    	
        // The install is reported only when the facebook_app_id string resource is non-empty.
        String fbAppId = getString(R.string.facebook_app_id);
        if (fbAppId != null && fbAppId.length() > 0) {
            com.facebook.Settings.publishInstallAsync(this, fbAppId);
        }
        
    	// Re-checked on every resume because the service may have started or stopped while this
    	// activity was paused.
    	updatePlaybackControl();
	}
	
	/**
	 * EventBus calls onEvent on the posting thread. Consumed events are ignored; Alert and
	 * EnableBackup share the alert dialog, Update gets the update dialog, and every other type
	 * falls through to the account dialog.
	 */
	public void onEvent(BusEvent event)
	{
		ALog.out("received " + event);
		ALog.out(this.toString());
		if (!event.isConsumed())
		{
			if (event.getEventType() == BusEvent.BusEventType.Alert || event.getEventType() == BusEvent.BusEventType.EnableBackup) {
				WebSession.getInstance().displayAlertDialog(this, event);
			} else if (event.getEventType() == BusEvent.BusEventType.Update) {
				WebSession.getInstance().displayUpdateDialog(this, event);
			} else {
				WebSession.getInstance().displayAccountDialog(this, event);
			}
		}
	}
	
	/**
	 * Wall-clock time in milliseconds of the last seek posted by onProgressChanged.
	 */
	private long lastSeekSent = 0;

	/**
	 * Delivered on the UI thread, so views are changed directly here. START and CLOSE only
	 * re-evaluate whether the player is visible.
	 */
	public void onEventMainThread(BusIntent bIntent)
	{
		if (bIntent.getAction().equals("norraria.android.audio.UPDATE"))
		{
			if (mPlayButton != null) {
				// A missing IS_PLAYING extra counts as playing and shows the pause icon.
				mPlayButton.setImageResource(bIntent.getExtras().getBoolean(
						"norraria.android.audio.IS_PLAYING", true) ?
						R.drawable.audio_btn_pause :
						R.drawable.audio_btn_play);
			}
			
			if (seek != null) {
				int duration = bIntent.getExtras().getInt(
						"norraria.android.audio.DURATION", -1);
				int position = bIntent.getExtras().getInt(
						"norraria.android.audio.POSITION", -1);

				// The -1 defaults mean an update without duration or position leaves the seek bar
				// as it is; with duration 240000 and position 60000, the thumb sits a quarter of
				// the way along.
				if (duration >= 0 && position >= 0) {

					int downloaded = bIntent.getExtras().getInt(
							"norraria.android.audio.DOWNLOADED", -1);

					seek.setMax(duration);
					seek.setProgress(position);
					if (downloaded >= 0) {
						seek.setSecondaryProgress(downloaded);
					}
				}
			}
		}
		else if (bIntent.getAction().equals("norraria.android.audio.START")) {
			updatePlaybackControl();			
		}
		else if (bIntent.getAction().equals("norraria.android.audio.CLOSE")) {	
			updatePlaybackControl();		
		}
	}
	
	/**
	 * Shows the mini player only while PlaybackService reports itself enabled; otherwise GONE
	 * removes it from the layout.
	 */
	public void updatePlaybackControl() {
		if (shouldAllowMusicControl() && mMicroPlayer != null) {
			mMicroPlayer.setVisibility(PlaybackService.isEnabled() ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (shouldAllowMusicControl()) {
			if (v.getId() == R.id.music_player_btn_next) {
				startService(PlaybackService.nextIntent(this));
			}
			else if (v.getId() == R.id.music_player_btn_play) {
				startService(PlaybackService.togglePlayIntent(this));
			}
			else if (v.getId() == R.id.music_player_btn_prev) {
				startService(PlaybackService.prevIntent(this));
			}
			else if (v.getId() == R.id.music_player_btn_edit) {
				// Opens the full player sliding up from the bottom, while the dummy exit animation
				// keeps this activity in place beneath it.
				ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, 
						R.anim.slide_up_in, 
						R.anim.dummy);
				
				ActivityCompat.startActivity(this, new Intent(this, MusicPlayerActivity.class), options.toBundle());
			}
		}		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	    // Drag seeks are limited to one per SEEK_THROTTLE * 40 = 200 ms; progress set by playback
	    // updates has fromUser false and never posts.
	    if (fromUser && (System.currentTimeMillis() - lastSeekSent) > SEEK_THROTTLE * 40) {
	        lastSeekSent = System.currentTimeMillis();
	        EventBus.getDefault().post(PlaybackService.seekIntent(this, progress));
        }
	}
	private static final int SEEK_THROTTLE = 5;

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Always posts the position where the drag ended, so a final position skipped by the
		// throttle still reaches the service.
		EventBus.getDefault().post(PlaybackService.seekIntent(this, seekBar.getProgress()));		
	}

	private LinearLayout mMicroPlayer;
	private ImageButton mPlayButton;
	private SeekBar seek;

}
