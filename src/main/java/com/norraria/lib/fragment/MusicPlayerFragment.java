/*
 * Runs a music player screen for the playback service's queue: a draggable list backed by the list
 * returned by PlaybackService.getPlaylist(), transport, repeat and shuffle buttons, a seek bar,
 * and a swipeable help flipper with four page dots. Playback state comes in through EventBus:
 * while resumed, the fragment is registered sticky, so onEventMainThread gets the latest BusIntent
 * and refreshes the title, play icon, seek bar and list. User actions go back out in three ways:
 * some as intents started with startService (next, play, prev, play index), some as intents posted
 * on the bus (seek, reorder, remove), and repeat and shuffle through static PlaybackService
 * setters. The edit button animates an info panel open or closed and turns list dragging off or on
 * to match.
 */
package com.norraria.lib.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.norraria.lib.R;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.util.ALog;
import com.mobeta.android.dslv.DragSortListView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MusicPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		DragSortListView.DropListener, AdapterView.OnItemClickListener, DragSortListView.RemoveListener {

	// Seek throttle unit; seeks are sent at most every SEEK_THROTTLE * 40 ms
	private static final int SEEK_THROTTLE = 5;

	private DragSortListView mListView;
	private PlayListAdapter mAdapter;

	private TypedTextView title;
	private TypedTextView subtitle;

	private SeekBar seek;
	private ImageButton mPlayButton;
	private ImageButton mRepeatButton;
	private ImageButton mShuffleButton;
	private ViewFlipper mFlipper;
	private LinearLayout mHelpContainer;

	/**
	 * Last item received from an UPDATE event, or null if the last UPDATE carried none; a NO_MEDIA
	 * event sends it back to the service to be played.
	 */
	private PlayItem mPlayItem = null;

	private ImageView pageInd1;
	private ImageView pageInd2;
	private ImageView pageInd3;
	private ImageView pageInd4;

	/**
	 * All callbacks default to doing nothing, so an anonymous subclass overrides only the
	 * directions it handles.
	 */
	public abstract class SwipeHandler {
		public void onLeft() {
		}

		public void onRight() {
		}
	}

	/**
	 * Turns horizontal flings into onLeft/onRight calls on its handler and ignores every other
	 * gesture.
	 */
	public class SwipeListener implements GestureDetector.OnGestureListener {

		/**
		 * Raw MotionEvent units, not scaled for screen density: a fling counts only if it travels
		 * more than 120 px horizontally at more than 200 px/s and drifts no more than 250 px
		 * vertically.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		private SwipeHandler handler;

		public SwipeHandler getHandler() {
			return handler;
		}

		public void setHandler(SwipeHandler handler) {
			this.handler = handler;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Example: a fling from x=400 to x=200 with velocityX=-800 gives 400-200=200 > 120 and 800
		 * > 200, so onLeft fires. Returns true only when a handler was set and called.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean retVal = false;
			ALog.out();

			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				// Too much vertical displacement to be a horizontal swipe
			} else if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (handler != null) {
					handler.onLeft();
					retVal = true;
				}
			} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				if (handler != null) {
					handler.onRight();
					retVal = true;
				}
			}
			return retVal;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_music_player, container, false);
		v.findViewById(R.id.micro_music_player).setVisibility(View.VISIBLE);

		// With the reseller skin, the player background becomes a vertical gradient from the brand
		// color down to a darker version of it.
		if (SkinManager.enableResellerSkin(getActivity())) {
			int brand = SkinManager.getBrandColor(getActivity());
			int grey = 0xff999999;

			// Each channel is multiplied by the grey's channel (0x99 = 153) and divided by 255,
			// which scales it to 60%; for example, red 200 becomes 200*153/255 = 120.
			int rMerge = Color.red(brand) * Color.red(grey) / 255;
			int gMerge = Color.green(brand) * Color.green(grey) / 255;
			int bMerge = Color.blue(brand) * Color.blue(grey) / 255;

			int greyMerge = Color.argb(255, rMerge, gMerge, bMerge);

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { brand, greyMerge });
			LinearLayout vPlayer = (LinearLayout) v.findViewById(R.id.micro_music_player_content);
			if (vPlayer != null) {
				ALog.out();
				vPlayer.setBackgroundDrawable(gd);
			}
		}

		mListView = (DragSortListView) v.findViewById(R.id.audio_queue_list);

		// Created once per fragment instance and kept, so it is reused when the view is built
		// again.
		if (mAdapter == null) {
			mAdapter = new PlayListAdapter(PlaybackService.getPlaylist());
		}

		mListView.setAdapter(mAdapter);
		mListView.setDropListener(this);
		mListView.setRemoveListener(this);
		mListView.setOnItemClickListener(this);

		title = (TypedTextView) v.findViewById(R.id.music_player_title);
		subtitle = (TypedTextView) v.findViewById(R.id.music_player_subtitle);
		seek = (SeekBar) v.findViewById(R.id.music_player_seek);
		seek.setOnSeekBarChangeListener(this);
		mPlayButton = (ImageButton) v.findViewById(R.id.music_player_btn_play);

		mRepeatButton = (ImageButton) v.findViewById(R.id.repeat_button);
		mShuffleButton = (ImageButton) v.findViewById(R.id.shuffle_button);

		mFlipper = (ViewFlipper) v.findViewById(R.id.audio_help_flipper);
		mHelpContainer = (LinearLayout) v.findViewById(R.id.audio_help_container);

		pageInd1 = (ImageView) v.findViewById(R.id.pg_ind1);
		pageInd2 = (ImageView) v.findViewById(R.id.pg_ind2);
		pageInd3 = (ImageView) v.findViewById(R.id.pg_ind3);
		pageInd4 = (ImageView) v.findViewById(R.id.pg_ind4);

		mRepeatButton.setOnClickListener(this);
		mShuffleButton.setOnClickListener(this);
		// Called only after both buttons are looked up, so their icons match the service's current
		// repeat and shuffle state.
		updateButtons();

		v.findViewById(R.id.music_player_btn_next).setOnClickListener(this);
		v.findViewById(R.id.music_player_btn_play).setOnClickListener(this);
		v.findViewById(R.id.music_player_btn_prev).setOnClickListener(this);
		v.findViewById(R.id.music_player_btn_edit).setOnClickListener(this);

		SwipeListener swipeListener = new SwipeListener();

		// A swipe right goes back one page and a swipe left goes forward. The index checks stop at
		// the first and last pages, because showPrevious/showNext would otherwise wrap around. The
		// dot for the target page is set before the flip starts.
		swipeListener.setHandler(new SwipeHandler() {
			public void onRight() {
				ALog.out(mFlipper.getDisplayedChild() + "");
				if (mFlipper.getDisplayedChild() != 0) {
					setSelectedPage(mFlipper.getDisplayedChild() - 1);
					mFlipper.setInAnimation(getActivity(), R.anim.activity_slide_right_enter);
					mFlipper.setOutAnimation(getActivity(), R.anim.activity_slide_right_exit);
					mFlipper.showPrevious();
				}
			}

			public void onLeft() {
				ALog.out(mFlipper.getDisplayedChild() + "");
				if (mFlipper.getDisplayedChild() != mFlipper.getChildCount() - 1) {
					setSelectedPage(mFlipper.getDisplayedChild() + 1);
					mFlipper.setInAnimation(getActivity(), R.anim.activity_slide_left_enter);
					mFlipper.setOutAnimation(getActivity(), R.anim.activity_slide_left_exit);
					mFlipper.showNext();
				}
			}
		});

		final GestureDetector gestureDetector = new GestureDetector(getActivity(), swipeListener);
		// Every touch on the flipper goes to the detector; its return value decides whether the
		// flipper keeps the gesture.
		mFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		return v;
	}

	/**
	 * Highlights the dot whose index matches and deselects the others; an index outside 0..3
	 * leaves all four deselected.
	 */
	private void setSelectedPage(int selectedPage) {
		pageInd1.setImageResource(selectedPage == 0 ? R.drawable.control_pg_selected
				: R.drawable.control_pg_deselected);
		pageInd2.setImageResource(selectedPage == 1 ? R.drawable.control_pg_selected
				: R.drawable.control_pg_deselected);
		pageInd3.setImageResource(selectedPage == 2 ? R.drawable.control_pg_selected
				: R.drawable.control_pg_deselected);
		pageInd4.setImageResource(selectedPage == 3 ? R.drawable.control_pg_selected
				: R.drawable.control_pg_deselected);
	}

	@Override
	public void remove(int which) {
		EventBus.getDefault().post(PlaybackService.removeIntent(getActivity(), which));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sticky registration delivers the most recent sticky BusIntent right away, so the screen
		// is filled in on resume without waiting for the next update. It is paired with unregister
		// in onPause.
		EventBus.getDefault().registerSticky(this);
	}

	/**
	 * EventBus calls this on the main thread, so the views can be changed directly. The action
	 * string picks the branch, and unknown actions are ignored.
	 */
	public void onEventMainThread(BusIntent intent) {
		ALog.out("received " + intent.toString());
		if (intent.getAction().equals("norraria.android.audio.UPDATE")) {
			mPlayItem = (PlayItem) intent.getExtras().getParcelable("PLAYABLE_TYPE");
			if (mPlayItem != null) {
				title.setText(mPlayItem.getTitle());
				subtitle.setText(mPlayItem.getSubtitle());
			} else {
				title.setText(null);
				subtitle.setText(null);
			}

			// Missing flags default to true, so an intent without them never shows buffering. The
			// buffering text replaces the subtitle set just above, so these two steps must stay in
			// this order.
			boolean buffered = intent.getExtras().getBoolean("norraria.android.audio.IS_BUFFERED", true);
			boolean prepared = intent.getExtras().getBoolean("norraria.android.audio.IS_PREPARED", true);
			if (!buffered || !prepared) {
				subtitle.setText(R.string.buffering_);
			}

			// The button shows pause while playing and play otherwise; a missing flag counts as
			// playing.
			mPlayButton.setImageResource(intent.getExtras().getBoolean("norraria.android.audio.IS_PLAYING", true) ? R.drawable.audio_btn_pause
					: R.drawable.audio_btn_play);

			// A value of -1 marks a missing extra. The bar changes only when both values are
			// present, and duration becomes the max, so progress and secondary progress share its
			// unit.
			int duration = intent.getExtras().getInt("norraria.android.audio.DURATION", -1);
			int position = intent.getExtras().getInt("norraria.android.audio.POSITION", -1);
			if (duration >= 0 && position >= 0) {
				int downloaded = intent.getExtras().getInt("norraria.android.audio.DOWNLOADED", -1);
				seek.setMax(duration);
				seek.setProgress(position);
				if (downloaded >= 0)
					seek.setSecondaryProgress(downloaded);
			}

			// Skipped during a drag so rows do not rebind and shift under the finger.
			if (!mListView.isDragging() && mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else if (intent.getAction().equals("norraria.android.audio.CLOSE")) {
			// The event can arrive while the fragment is detached, when there is no activity to
			// finish.
			if (getActivity() != null) {
				getActivity().finish();
			}
		} else if (intent.getAction().equals("norraria.android.audio.NO_MEDIA")) {
			// Asks the service to play the last known item again; nothing happens if no UPDATE has
			// carried an item yet.
			if (mPlayItem != null) {
				PlaybackService.playTrack(mPlayItem, getActivity());
			}
		} else if (intent.getAction().equals("norraria.android.audio.LIST")) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.music_player_btn_next) {
			getActivity().startService(PlaybackService.nextIntent(getActivity()));
		} else if (v.getId() == R.id.music_player_btn_play) {
			getActivity().startService(PlaybackService.togglePlayIntent(getActivity()));
		} else if (v.getId() == R.id.music_player_btn_prev) {
			getActivity().startService(PlaybackService.prevIntent(getActivity()));
		} else if (v.getId() == R.id.music_player_btn_edit) {
			// While the info panel is open, dragging is disabled. Rows only show or hide their
			// drag handles from isDragEnabled the next time they are bound.
			if (getView().findViewById(R.id.info_container).getVisibility() == View.GONE) {
				expand(getView().findViewById(R.id.info_container));
				mListView.setDragEnabled(false);
			} else {
				collapse(getView().findViewById(R.id.info_container));
				mListView.setDragEnabled(true);
			}
		} else if (v.getId() == R.id.repeat_button) {
			ALog.out();
			// Each press moves repeat through the cycle Off -> All -> One -> Off, then redraws the
			// icons.
			switch (PlaybackService.getRepeatMode()) {
			case Off:
				PlaybackService.setRepeatMode(PlaybackService.RepeatMode.All);
				break;
			case One:
				PlaybackService.setRepeatMode(PlaybackService.RepeatMode.Off);
				break;
			case All:
				PlaybackService.setRepeatMode(PlaybackService.RepeatMode.One);
				break;
			}
			updateButtons();
		} else if (v.getId() == R.id.shuffle_button) {
			ALog.out();
			PlaybackService.setShuffle(!PlaybackService.isShuffle());
			updateButtons();
		}
	}

	/**
	 * Time in ms of the last seek sent while dragging. Starting at 0 lets the first drag event
	 * through at once.
	 */
	private long lastSeekSent = 0;

	/**
	 * Reads the current modes from PlaybackService. The null checks let it run before the buttons
	 * are looked up.
	 */
	private void updateButtons() {

		if (mRepeatButton != null) {
			switch (PlaybackService.getRepeatMode()) {
			case Off:
				mRepeatButton.setImageResource(R.drawable.repeat_inactive);
				break;
			case One:
				mRepeatButton.setImageResource(R.drawable.repeat_one_active);
				break;
			case All:
				mRepeatButton.setImageResource(R.drawable.repeat_active);
				break;
			}
		}

		if (mShuffleButton != null) {
			if (PlaybackService.isShuffle()) {
				mShuffleButton.setImageResource(R.drawable.shuffle_active);
			} else {
				mShuffleButton.setImageResource(R.drawable.shuffle_inactive);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// SEEK_THROTTLE * 40 = 200 ms, so drag events 50 ms apart send about one seek every fourth
		// event. Only user changes pass; setProgress calls from UPDATE events have fromUser false
		// and are not echoed back as seeks.
		if (fromUser && System.currentTimeMillis() - lastSeekSent > SEEK_THROTTLE * 40) {
			lastSeekSent = System.currentTimeMillis();
			EventBus.getDefault().post(PlaybackService.seekIntent(getActivity(), progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// On release the final position is always sent, so a value dropped by the throttle is not
		// lost.
		EventBus.getDefault().post(PlaybackService.seekIntent(getActivity(), seekBar.getProgress()));
	}

	@Override
	public void drop(int from, int to) {
		// Called when a drag ends; only the positions are posted, and the adapter itself is not
		// reordered here.
		EventBus.getDefault().post(PlaybackService.reorderIntent(getActivity(), from, to));
	}

	/**
	 * Rows use row_file_drag. ArrayAdapter writes the item's text into tv_file_name, and getView
	 * then overwrites it with the title.
	 */
	class PlayListAdapter extends ArrayAdapter<PlayItem> {

		public PlayListAdapter(List<PlayItem> items) {
			super(MusicPlayerFragment.this.getActivity(), R.layout.row_file_drag, R.id.tv_file_name, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

			// A holder is made only for a freshly inflated row, which is when super returned a
			// view other than convertView; recycled rows keep the holder in their tag.
			if (v != convertView && v != null) {
				ViewHolder holder = new ViewHolder();
				holder.name = (TypedTextView) v.findViewById(R.id.tv_file_name);
				holder.meta = (TypedTextView) v.findViewById(R.id.tv_file_meta);
				holder.icon = (ImageView) v.findViewById(R.id.iv_file_icon);
				holder.dragger = (ImageView) v.findViewById(R.id.drag_handle);
				holder.downloaded = (ImageView) v.findViewById(R.id.iv_downloaded);
				holder.playing = (ImageView) v.findViewById(R.id.iv_playing);

				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			// INVISIBLE rather than GONE keeps the icon's space, so row text stays aligned between
			// playing and other rows.
			if (this.getItem(position).isPlaying()) {
				holder.playing.setVisibility(View.VISIBLE);
			} else {
				holder.playing.setVisibility(View.INVISIBLE);
			}

			// Streamed items hide the downloaded marker; all other items show it.
			if (this.getItem(position).isStream()) {
				holder.downloaded.setVisibility(View.INVISIBLE);
			} else {
				holder.downloaded.setVisibility(View.VISIBLE);
			}

			holder.name.setText(this.getItem(position).getTitle());
			holder.meta.setText(this.getItem(position).getSubtitle());
			holder.icon.setImageResource(R.drawable.file_type_music);

			if (mListView.isDragEnabled()) {
				holder.dragger.setVisibility(View.VISIBLE);
			} else {
				holder.dragger.setVisibility(View.GONE);
			}

			return v;
		}

		private class ViewHolder {
			public TypedTextView name;
			public TypedTextView meta;
			public ImageView icon;
			public ImageView dragger;
			public ImageView downloaded;
			public ImageView playing;
		};

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is sent to the service as the playlist index to play.
		getActivity().startService(PlaybackService.playIndexIntent(position, getActivity()));
	}

	/**
	 * Measures the view at its parent's width with no height limit to get its natural height, then
	 * grows it from 0 and fades it in over 300 ms; for example, a target of 200 gives 100 at
	 * interpolatedTime 0.5. At the end the height becomes WRAP_CONTENT, so later content changes
	 * still resize it. The parent must already be laid out for its width to be non-zero.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				t.setAlpha(0 + (1 * interpolatedTime));
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(300);
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its current measured height and fades it out over 300 ms, with a
	 * decelerating curve; with an initial height of 200 and interpolatedTime 0.5, the decelerate
	 * value 0.75 leaves 200 - 150 = 50. At the end the view becomes GONE, and the last set height
	 * stays in its layout params until expand sets it back to 0.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		final DecelerateInterpolator interp = new DecelerateInterpolator();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				t.setAlpha(1 + (-1 * interpolatedTime));
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * (interp.getInterpolation(interpolatedTime)));
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(300);
		v.startAnimation(a);
	}

	/**
	 * When visible, slides the help panel up by its own height and hides it once the animation
	 * ends; otherwise shows it and slides it down from one height above its place.
	 */
	public void toggleHelp() {

		if (mHelpContainer.getVisibility() == View.VISIBLE) {
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mHelpContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mHelpContainer.startAnimation(anim);
		} else {
			// Made visible before the animation starts, so the panel is drawn while it slides in.
			mHelpContainer.setVisibility(View.VISIBLE);
			TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mHelpContainer.startAnimation(anim);
		}
	}

}
