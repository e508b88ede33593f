/*
 * Runs audio playback as a started Android service built around one MediaPlayer and a playlist
 * kept in static state. Commands arrive two ways. Intents come through onStartCommand and are
 * queued to a HandlerThread. BusIntents arrive on the EventBus through onEvent. Both paths reach
 * onHandleIntent, which edits the playlist and current index and calls playCurrent. playCurrent
 * retries prepareThenPlay, which either requests a download link (finished in gotDownloadLink),
 * routes a stream through a local StreamProxy, or plays a local path. It then prepares
 * asynchronously, so onPrepared, onSeekComplete and startPlaying start the track, while
 * onCompletion and onError advance or retry. Status goes out as EventBus events from play and from
 * updateProgress, which a 500 ms polling thread calls.
 */
package com.norraria.lib.service.proxy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.activity.MusicPlayerActivity;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class PlaybackService
        extends
        BaseAPIService
        implements
        OnPreparedListener,
        OnSeekCompleteListener,
        OnBufferingUpdateListener,
        OnCompletionListener,
        OnErrorListener,
        OnInfoListener {

    private static final String LOG_TAG = PlaybackService.class.getName();
    /**
     * True from onCreate until onDestroy begins; other code reads it through isEnabled.
     */
    private static boolean sEnabled;

    /**
     * Set in onPrepared and cleared by stop, onError and the connection-error reset. Most player
     * calls check it first, because MediaPlayer rejects them outside the prepared states.
     */
    private boolean isPrepared = false;
    /**
     * True only while the last buffering update reported exactly 100 percent; it is reported only
     * for stream playables.
     */
    private boolean isBuffered = false;
    /**
     * Latest start id. handleMessage overwrites it, so stopSelfResult only stops the service when
     * no newer start command has arrived.
     */
    private int startId;
    /**
     * Failures for the current track, shared by playCurrent, onError, handleConnectionError and
     * gotDownloadLink. playCurrent resets it from its first argument.
     */
    private int errorCount;
    private boolean displayingNotification = false;
    private MediaPlayer mediaPlayer;
    /**
     * Chooses between the two release paths in onDestroy.
     */
    private boolean mediaPlayerHasStarted = false;
    /**
     * Milliseconds to sleep before the next connection retry. It grows fivefold per failure and is
     * capped at RETRY_SLEEP_TIME.
     */
    private int connectionErrorWaitTime;
    /**
     * Static, so the queue outlives any one service instance; getPlaylist creates it lazily.
     */
    private static List<PlayItem> sPlaylist;
    /**
     * Position in the playlist of the current playable. playNextEntry and playPreviousEntry can
     * move it past either end, which leaves nothing selected.
     */
    private int currentPlaylistIndex;
    private NotificationManager mNotificationManager;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * Static playback modes read only by playNextEntry and changed through the static setters.
     */
    private static boolean sShuffle = false;
    private static RepeatMode sRepeat = RepeatMode.Off;
    private PlayItem currentPlayable = null;
    /**
     * Marks a pause made by the phone listener, so only that pause is undone when the call ends.
     */
    private boolean isPausedInCall = false;
    /**
     * Start offset in milliseconds that onPrepared applies. updateProgress also overwrites it with
     * the live position, so re-preparing the same track resumes near where it was.
     */
    private int seekToPosition;
    /**
     * Set by onPrepared when it issues the start-offset seek and consumed by onSeekComplete.
     */
    private boolean startAfterSeek = false;
    /**
     * Last buffer percentage (0 to 100) seen while prepared; updateProgress turns it into
     * downloaded milliseconds.
     */
    private int lastBufferPercent = 0;
    private String currentAction;
    private final static int NOTIFICATION_ID = 1;
    /**
     * Extra keys carried on BusIntents going into and out of the service.
     */
    public final static String EXTRA_IS_PLAYING = "norraria.android.audio.IS_PLAYING";
    public final static String EXTRA_IS_PREPARED = "norraria.android.audio.IS_PREPARED";
    public final static String EXTRA_KEEP_AUDIO_FOCUS = "norraria.android.audio.KEEP_AUDIO_FOCUS";
    public final static String EXTRA_IS_BUFFERED = "norraria.android.audio.IS_BUFFERED";
    public final static String EXTRA_POSITION = "norraria.android.audio.POSITION";
    public final static String EXTRA_DURATION = "norraria.android.audio.DURATION";
    public final static String EXTRA_ERROR = "norraria.android.audio.ERROR";
    public final static String EXTRA_DOWNLOADED = "norraria.android.audio.DOWNLOADED";
    public final static String EXTRA_PLAY_INDEX = "norraria.android.audio.EXTRA_PLAY_INDEX";
    public final static String EXTRA_SEEK_TO = "norraria.android.audio.SEEK_TO";
    public final static String EXTRA_REORDER_FROM = "norraria.android.audio.REORDER_FROM";
    public final static String EXTRA_REORDER_TO = "norraria.android.audio.REORDER_TO";
    public final static String EXTRA_REMOVE = "norraria.android.audio.EXTRA_REMOVE";
    /**
     * Action names. The same strings serve as Intent actions for startService and as BusIntent
     * actions posted to or by the service.
     */
    public final static String SERVICE_STATUS = "norraria.android.audio.STATUS";
    public final static String SERVICE_PAUSE = "norraria.android.audio.PAUSE";
    public final static String SERVICE_BACK_30 = "norraria.android.audio.BACK_30";
    public final static String SERVICE_FORWARD_30 = "norraria.android.audio.FORWARD_30";
    public final static String SERVICE_SEEK_TO = "norraria.android.audio.SEEK_TO";
    public final static String SERVICE_PLAY_LIST = "norraria.android.audio.PLAY_ENTRY";
    public final static String SERVICE_PLAY_PREVIOUS = "norraria.android.audio.PLAYPREVIOUS";
    public final static String SERVICE_PLAY_NEXT = "norraria.android.audio.PLAYNEXT";
    public final static String SERVICE_PLAY_INDEX = "norraria.android.audio.PLAY_INDEX";
    public final static String SERVICE_REMOVE_INDEX = "norraria.android.audio.REMOVE_INDEX";
    public final static String SERVICE_UPDATE_NAME = "norraria.android.audio.UPDATE";
    public final static String SERVICE_ERROR_NAME = "norraria.android.audio.ERROR";
    public final static String SERVICE_START_NAME = "norraria.android.audio.START";
    public final static String SERVICE_CHANGE_NAME = "norraria.android.audio.CHANGE";
    public final static String SERVICE_CLOSE_NAME = "norraria.android.audio.CLOSE";
    public final static String SERVICE_TOGGLE_PLAY = "norraria.android.audio.TOGGLE_PLAY";
    public final static String SERVICE_PLAY_SINGLE = "norraria.android.audio.PLAY_SINGLE";
    public final static String SERVICE_ENQUEUE_SINGLE_NEXT = "norraria.android.audio.ENQUEUE_SINGLE_NEXT";
    public final static String SERVICE_ENQUEUE_SINGLE_LAST = "norraria.android.audio.ENQUEUE_SINGLE_LAST";
    public final static String SERVICE_ENQUEUE_LIST = "norraria.android.audio.ENQUEUE_LIST";
    public final static String SERVICE_NO_MEDIA = "norraria.android.audio.NO_MEDIA";
    public final static String SERVICE_STOP_PLAYBACK = "norraria.android.audio.STOP_PLAYBACK";
    public final static String SERVICE_UPDATE_LIST = "norraria.android.audio.LIST";
    public final static String SERVICE_RESUME_PLAYING = "norraria.android.audio.RESUME_PLAYING";
    public final static String SERVICE_CLEAR_PLAYER = "norraria.android.audio.CLEAR_PLAYER";
    public final static String SERVICE_REORDER = "norraria.android.audio.REORDER";
    /**
     * Last sticky events posted, kept so each new post can first remove the previous one.
     */
    private BusIntent lastUpdateBroadcast;
    private BusIntent lastChangeBroadcast;

    /**
     * Applied by playNextEntry only when shuffle is off. Off stops after the last entry, One
     * replays the current index, and All wraps to index 0.
     */
    public enum RepeatMode {
        Off, One, All
    }

    /**
     * playCurrent loops while errorCount is below 4. The attempt made when errorCount equals 3 is
     * the last, and it bypasses the proxy cache.
     */
    private static final int ERROR_NORMAL_RETRY_COUNT = 3;
    private static final int ERROR_MAX_RETRY_COUNT = ERROR_NORMAL_RETRY_COUNT + 1;
    /**
     * Milliseconds rewound when playback resumes after a phone call.
     */
    private static final int RESUME_REWIND_TIME = 3000;
    /**
     * Upper bound in milliseconds for a connection retry wait.
     */
    private static final int RETRY_SLEEP_TIME = 30000;

    /**
     * Polling thread that startPlaying starts once and onDestroy interrupts.
     */
    private Thread updateProgressThread;
    /**
     * Local HTTP proxy for the current stream. prepareThenPlay creates it, and stop shuts it down
     * and drops it.
     */
    private StreamProxy proxy;

    /**
     * Sent as its ordinal under EXTRA_ERROR, so listeners decode by ordinal and the order of the
     * constants matters.
     */
    public enum PLAYBACK_SERVICE_ERROR {
        Connection, Playback, InvalidPlayable
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    /**
     * Fetches the system notification service on first use and caches it for the later notify and
     * cancel calls.
     */
    public NotificationManager getNotificationManager() {
        if (this.mNotificationManager == null)
            this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        return this.mNotificationManager;
    }

    public static boolean isShuffle() {
        return sShuffle;
    }

    public static void setShuffle(boolean shuffle) {
        sShuffle = shuffle;
    }

    public static RepeatMode getRepeatMode() {
        return sRepeat;
    }

    public static void setRepeatMode(RepeatMode repeat) {
        sRepeat = repeat;
        ALog.out(sRepeat.toString());
    }

    /**
     * Registers on the EventBus after the worker thread has started, so commands can arrive by
     * either path once creation finishes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sEnabled = true;
        ALog.out("sending start event");
        // Posted before any command is handled, so listeners learn the service exists before
        // status events follow.
        EventBus.getDefault().post(new BusIntent(SERVICE_START_NAME));
        // Create a new MediaPlayer and setup its preferences
        this.mediaPlayer = new MediaPlayer();
        // The service handles every player callback itself; onDestroy detaches these again if the
        // player never started.
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // On ringing or off-hook it pauses only if playing. On return to idle it resumes only a
        // pause it made itself, rewound by 3 s. For example, a pause at 65000 ms resumes from
        // 62000 ms, and one at 2000 ms resumes from 0.
        this.listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (PlaybackService.this.isPausedInCall) {
                            PlaybackService.this.isPausedInCall = false;
                            PlaybackService.this.seekTo(Math.max(0, PlaybackService.this.getPosition() - RESUME_REWIND_TIME));
                            PlaybackService.this.play();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (PlaybackService.this.isPlaying()) {
                            PlaybackService.this.pause(false);
                            PlaybackService.this.isPausedInCall = true;
                        }
                        break;
                }
            }
        };
        // Kept registered until onDestroy switches it to LISTEN_NONE.
        this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_CALL_STATE);
        // We don't want this service running on the UI thread. Let's pass it to
        // our own thread. Android has a good build in worker thread. No need
        // for us to create our own
        HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");
        thread.start();
        EventBus.getDefault().register(this);
        // HandlerThread.getLooper waits until the started thread has created its looper, so the
        // handler below is bound to the worker thread.
        this.serviceLooper = thread.getLooper();
        // Now that the thread is running, create a service handler with it.
        // Then fire off whenever an intents arrive (the onStartCommand method)
        this.serviceHandler = new ServiceHandler(this.serviceLooper);
    }

    /**
     * Queues each start Intent with its start id to the worker thread, so startService commands
     * run in order off the main thread. START_STICKY asks the system to recreate the service if it
     * is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Recorded here when the command is queued, and again in handleMessage when it actually
        // runs.
        this.startId = startId;

        // Add the location the service was in when the start command was
        // called.
        Message message = this.serviceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        // Fire off an intent (message) to the worker thread
        this.serviceHandler.sendMessage(message);

        return START_STICKY;
    }

    /**
     * EventBus delivery point. With EventBus's default mode it runs on the posting thread rather
     * than the worker thread, then handles the command directly.
     */
    public void onEvent(BusIntent msg) {
        this.onHandleIntent(msg);
    }

    /**
     * Dispatches one command by its action string. Each branch edits the static playlist, the
     * current index or the player. Reorder and remove post SERVICE_UPDATE_LIST afterwards. Unknown
     * actions, including the empty one, fall through and are ignored.
     */
    protected void onHandleIntent(BusIntent intent) {

        // Null intents and intents without an action are logged and dropped.
        if (intent == null || intent.getAction() == null) {
            ALog.out(LOG_TAG, "Null intent received");
            return;
        }

        String action = intent.getAction();

        ALog.out(LOG_TAG, "Playback service action received: " + action);

        // Plays the given item, reusing its playlist slot when an equal item is present or
        // appending it, and starts EXTRA_SEEK_TO milliseconds in.
        if (action.equals(SERVICE_PLAY_SINGLE)) {
            PlayItem item = (PlayItem) intent.getParcelableExtra("PLAYABLE_TYPE");
            this.currentAction = action;
            this.seekToPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            this.handlePlayTrack(item);

        } else if (action.equals(SERVICE_ENQUEUE_SINGLE_NEXT)) {

            PlayItem item = (PlayItem) intent.getParcelableExtra("PLAYABLE_TYPE");

            // Inserts right after the current entry, so with index 2 in a list of 5 it goes to
            // slot 3. An empty list falls back to appending and starting playback. If the index
            // lies beyond the end, no branch matches and the item is not added.
            if (PlaybackService.getPlaylist().size() == 0) {
                this.addItemToEndOfQueue(item);
            } else if (this.currentPlaylistIndex + 1 <= PlaybackService.getPlaylist().size()) {
                PlaybackService.getPlaylist().add(this.currentPlaylistIndex + 1, item);
            }
        } else if (action.equals(SERVICE_ENQUEUE_SINGLE_LAST)) {

            PlayItem item = (PlayItem) intent.getParcelableExtra("PLAYABLE_TYPE");
            this.addItemToEndOfQueue(item);

        } else if (action.equals(SERVICE_ENQUEUE_LIST)) {
            // Appends the whole list and, only if nothing is playing, starts its first item.
            // handlePlayTrack then finds that item by indexOf, which returns the first equal
            // entry.
            ArrayList<PlayItem> playlist = intent.getParcelableArrayListExtra("PLAYABLE_LIST");
            if (playlist.size() > 0) {
                PlaybackService.getPlaylist().addAll(playlist);
                if (!this.isPlaying()) {
                    this.handlePlayTrack(playlist.get(0));
                }
            }

        } else if (action.equals(SERVICE_PLAY_INDEX)) {
            // Out-of-range indices, including the default -1, are ignored. A valid index plays
            // from the beginning with a fresh error count.
            int targetIndex = intent.getIntExtra(EXTRA_PLAY_INDEX, -1);
            if (targetIndex >= 0 && targetIndex < PlaybackService.getPlaylist().size()) {
                this.currentPlaylistIndex = targetIndex;
                this.seekToPosition = 0;
                this.setCurrentPlayable(PlaybackService.getPlaylist().get(this.currentPlaylistIndex));
                this.playCurrent(0, 1);
            }

        } else if (action.equals(SERVICE_PLAY_LIST)) {

            // Replaces the whole queue and plays from index 0 at offset 0.
            PlaybackService.getPlaylist().clear();
            this.currentPlaylistIndex = 0;
            this.seekToPosition = 0;

            ArrayList<PlayItem> playlist = intent.getParcelableArrayListExtra("PLAYABLE_LIST");
            PlaybackService.getPlaylist().addAll(playlist);
            if (PlaybackService.getPlaylist().size() > 0) {
                this.setCurrentPlayable(PlaybackService.getPlaylist().get(this.currentPlaylistIndex));
            }
            this.playCurrent(0, 1);

        } else if (action.equals(SERVICE_TOGGLE_PLAY)) {
            // While playing, it pauses and reposts a copy with an empty action so listeners see
            // the toggle. The copy also comes back through onEvent, where the empty action matches
            // no branch.
            if (this.isPlaying()) {
                this.pause(false);
                BusIntent copy = new BusIntent(intent);
                copy.setAction("");
                EventBus.getDefault().post(copy);

            } else {
                // With nothing selected, it adopts the item carried by the intent. If there is
                // still none, it posts SERVICE_NO_MEDIA instead of playing.
                if (this.getCurrentPlayable() == null) {
                    this.currentAction = action;
                    this.setCurrentPlayable((PlayItem) intent.getParcelableExtra("PLAYABLE_TYPE"));
                }

                if (this.getCurrentPlayable() != null) {
                    this.resumePlaying();
                } else {
                    EventBus.getDefault().post(new BusIntent(SERVICE_NO_MEDIA));
                }
            }
        } else if (action.equals(SERVICE_RESUME_PLAYING)) {
            this.resumePlaying();

        } else if (action.equals(SERVICE_PAUSE)) {
            // Ignored unless playing; EXTRA_KEEP_AUDIO_FOCUS defaults to false.
            if (this.isPlaying())
                this.pause(intent.getBooleanExtra(EXTRA_KEEP_AUDIO_FOCUS, false));

        } else if (action.equals(SERVICE_BACK_30)) {
            // Skips are relative offsets in milliseconds and take effect only once the player is
            // prepared.
            this.seekRelative(-30000);

        } else if (action.equals(SERVICE_FORWARD_30)) {
            this.seekRelative(30000);

        } else if (action.equals(SERVICE_SEEK_TO)) {
            this.seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));

        } else if (action.equals(SERVICE_PLAY_NEXT)) {
            // Next and previous tracks start from 0 rather than any stored offset.
            this.seekToPosition = 0;
            this.playNextEntry();

        } else if (action.equals(SERVICE_PLAY_PREVIOUS)) {
            this.seekToPosition = 0;
            this.playPreviousEntry();

        } else if (action.equals(SERVICE_STOP_PLAYBACK)) {
            // stopSelfResult stops only if startId is still the latest, so a start command sent
            // after this one keeps the service alive.
            this.stopSelfResult(startId);
        } else if (action.equals(SERVICE_STATUS)) {
            this.updateProgress();
        } else if (action.equals(SERVICE_CLEAR_PLAYER)) {
            // Stops the service only when nothing is playing.
            if (!this.isPlaying()) {
                this.stopSelfResult(startId);
            }
        } else if (action.equals(SERVICE_REORDER)) {
            // Moves one item and keeps currentPlaylistIndex on the same item. With current 2,
            // moving 0 to 4 shifts items down, so current becomes 1. Moving 4 to 0 shifts them up,
            // so current becomes 3.
            int from = intent.getIntExtra(EXTRA_REORDER_FROM, -1);
            int to = intent.getIntExtra(EXTRA_REORDER_TO, -1);
            ALog.out("f " + from, "t " + to);
            if (from >= 0 && to >= 0 && from < PlaybackService.getPlaylist().size() && to < PlaybackService.getPlaylist().size()) {
                PlayItem item = PlaybackService.getPlaylist().get(from);
                PlaybackService.getPlaylist().remove(from);
                PlaybackService.getPlaylist().add(to, item);
                ALog.out();
                if (this.getCurrentPlayable() != null) {
                    if (from == this.currentPlaylistIndex) {
                        this.currentPlaylistIndex = to;
                    } else if (from < this.currentPlaylistIndex && to >= this.currentPlaylistIndex) {
                        this.currentPlaylistIndex--;
                    } else if (from > this.currentPlaylistIndex && to <= this.currentPlaylistIndex) {
                        this.currentPlaylistIndex++;
                    }
                }
                EventBus.getDefault().post(new BusIntent(SERVICE_UPDATE_LIST));
            }
        } else if (action.equals(SERVICE_REMOVE_INDEX)) {
            // Removing an item before the current one moves the index down by one. Removing the
            // last remaining item stops the service. Removing the current item leaves the index on
            // whatever now fills that slot.
            int target = intent.getIntExtra(EXTRA_REMOVE, -1);
            if (target >= 0 && target < PlaybackService.getPlaylist().size()) {
                PlaybackService.getPlaylist().remove(target);
                if (PlaybackService.getPlaylist().size() == 0) {
                    this.stopSelfResult(startId);
                } else if (this.getCurrentPlayable() != null) {
                    if (target < this.currentPlaylistIndex && this.currentPlaylistIndex > 0) {
                        this.currentPlaylistIndex--;
                    }
                }
                EventBus.getDefault().post(new BusIntent(SERVICE_UPDATE_LIST));
            }
        }
    }

    // Not implemented
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding; clients reach the service through start commands or the
        // bus.
        ALog.out(LOG_TAG, "onBind called, but binding no longer supported.");
        return null;
    }

    /**
     * A prepared player is started directly. Otherwise the current item is prepared again with a
     * fresh error count and starts from seekToPosition.
     */
    private void resumePlaying() {
        if (this.getCurrentPlayable() != null) {
            if (this.isPrepared) {
                this.play();
            } else {
                this.playCurrent(0, 1);
            }
        }
    }

    /**
     * Finds the item by equals in the playlist, or appends it, then selects and plays it. For
     * example, a list of 3 without the item grows to 4 and the index becomes 3.
     */
    private void handlePlayTrack(PlayItem item) {
        int index = PlaybackService.getPlaylist().indexOf(item);
        if (index >= 0) {
            this.currentPlaylistIndex = index;
        } else {
            PlaybackService.getPlaylist().add(item);
            this.currentPlaylistIndex = PlaybackService.getPlaylist().size() - 1;
        }
        if (PlaybackService.getPlaylist().size() > 0) {
            this.setCurrentPlayable(PlaybackService.getPlaylist().get(this.currentPlaylistIndex));
        }
        this.playCurrent(0, 1);

    }

    /**
     * Starts the new item only when nothing is playing; otherwise it just waits in the queue.
     */
    private void addItemToEndOfQueue(PlayItem item) {
        PlaybackService.getPlaylist().add(item);
        if (!this.isPlaying()) {
            this.handlePlayTrack(item);
        }
    }

    /**
     * Retries prepareThenPlay until a call returns without throwing or errorCount reaches 4, and
     * returns true only in the first case. True means preparation began, not that audio plays. IO
     * and state errors add one to errorCount. Connection errors sleep first and raise errorCount
     * only as handleConnectionError decides.
     */
    private boolean playCurrent(int startingErrorCount, int startingWaitTime) {
        ALog.out();
        this.errorCount = startingErrorCount;
        this.connectionErrorWaitTime = startingWaitTime;

        boolean success = false;

        while (this.errorCount < ERROR_MAX_RETRY_COUNT) {
            try {
                // A null playable posts an InvalidPlayable error and leaves the loop with success
                // still false.
                if (this.getCurrentPlayable() == null) {
                    BusIntent intent = new BusIntent(PlaybackService.SERVICE_ERROR_NAME);
                    intent.putExtra(EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.InvalidPlayable.ordinal());
                    EventBus.getDefault().post(intent);
                } else {

                    //On the last retry, do not download the content
                    //If that doesn't work, there is nothing else to do
                    boolean noCache = this.errorCount == ERROR_NORMAL_RETRY_COUNT;

                    this.prepareThenPlay(this.getCurrentPlayable(), noCache);

                    success = true;
                }
                break;
            } catch (UnknownHostException e) {
                ALog.out(LOG_TAG, "Unknown host in playCurrent");
                this.handleConnectionError();
            } catch (ConnectException e) {
                ALog.out(LOG_TAG, "Connect exception in playCurrent");
                this.handleConnectionError();
            } catch (IOException e) {
                ALog.out(LOG_TAG, "IOException on playlist entry ", e.toString());
                this.incrementErrorCount();
            } catch (IllegalStateException e) {
                ALog.out(LOG_TAG, "Illegal state exception trying to play entry ", e.toString());
                this.incrementErrorCount();
            }
        }
        return success;
    }

    /**
     * With shuffle on, it picks a random index other than the current one whenever the list has
     * more than one item. Otherwise it moves to index+1, wrapping to 0 under RepeatMode.All and
     * staying put under One. The old track and proxy are stopped before the new entry is prepared.
     */
    private void playNextEntry() {
        ALog.out();
        this.currentPlaylistIndex += 1;

        if (PlaybackService.isShuffle()) {
            // Undoes the increment so the draw excludes the entry that was just playing. For
            // example, with size 4 and current 1, it draws from 0 to 3 until the result differs
            // from 1.
            this.currentPlaylistIndex--;
            Random rand = new Random();
            int min = 0;
            int max = PlaybackService.getPlaylist().size() - 1;
            int randomNum;
            do {
                randomNum = rand.nextInt((max - min) + 1) + min;
            } while (PlaybackService.getPlaylist().size() > 1 && randomNum == this.currentPlaylistIndex);
            this.currentPlaylistIndex = randomNum;
        } else if (PlaybackService.getRepeatMode() == RepeatMode.All && this.currentPlaylistIndex >= PlaybackService.getPlaylist().size()) {
            this.currentPlaylistIndex = 0;
        } else if (PlaybackService.getRepeatMode() == RepeatMode.One) {
            this.currentPlaylistIndex--;
        }

        // Clearing the selection also drops the playing flag on the old item through
        // setCurrentPlayable.
        this.stop();
        this.setCurrentPlayable(null);

        // Calls playCurrent once on the chosen entry. An index past the end
        // leaves the current playable null.
        if (this.getCurrentPlayable() == null && this.currentPlaylistIndex < PlaybackService.getPlaylist().size()) {
            this.setCurrentPlayable(PlaybackService.getPlaylist().get(this.currentPlaylistIndex));
        }
        if (this.getCurrentPlayable() != null) {
            this.playCurrent(0, 1);
        }

        ALog.out();

        // No entry was chosen, so the queue is finished and the service stops itself for the
        // latest start id.
        if (this.getCurrentPlayable() == null) {
            this.stopSelfResult(this.startId);
        }
    }

    /**
     * Moves back one entry. At index 0 the index becomes -1, nothing is selected and playback
     * stays stopped, while the service keeps running.
     */
    private void playPreviousEntry() {
        this.currentPlaylistIndex -= 1;
        this.stop();
        this.setCurrentPlayable(null);

        if (this.getCurrentPlayable() == null && this.currentPlaylistIndex >= 0 && this.currentPlaylistIndex < PlaybackService.getPlaylist().size()) {
            this.setCurrentPlayable(PlaybackService.getPlaylist().get(this.currentPlaylistIndex));
        }
        if (this.getCurrentPlayable() != null) {
            this.playCurrent(0, 1);
        }
    }

    private void finishTrackAndPlayNext() {
        this.playNextEntry();
    }

    /**
     * Returns 0 before preparation so the player is never asked for a position it cannot give.
     */
    private synchronized int getPosition() {
        return this.isPrepared ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * False whenever unprepared, without querying the player.
     */
    private synchronized boolean isPlaying() {
        return this.isPrepared && this.mediaPlayer.isPlaying();
    }

    /**
     * Clears seekToPosition so a pending start offset no longer applies. The target is passed
     * through as computed; for example, a back-30 seek at 10000 ms requests -20000.
     */
    private synchronized void seekRelative(int pos) {
        if (this.isPrepared) {
            this.seekToPosition = 0;
            this.mediaPlayer.seekTo(this.mediaPlayer.getCurrentPosition() + pos);
        }
    }

    private synchronized void seekTo(int pos) {
        if (this.isPrepared) {
            this.seekToPosition = 0;
            this.mediaPlayer.seekTo(pos);
        }
    }

    /**
     * Stops the current track and proxy, chooses a data source and starts asynchronous
     * preparation; playback continues in onPrepared. A stream that has an id but no URL only
     * requests a download link and returns, and gotDownloadLink calls this method again once the
     * link arrives.
     */
    @SuppressLint("DefaultLocale")
    private void prepareThenPlay(Playable playable, boolean noCache) throws IllegalArgumentException, IllegalStateException, IOException {

        ALog.out("nocache = " + noCache);

        this.stop();

        String playUrl = null;

        if (playable.isStream()) {
            ALog.out("playable is stream");

            if (playable.getUrl() == null && playable.getId() != null) {
                ALog.out("download url not present");

                ResourceObject res = DataEngine.getEngine().resourceForID(playable.getId());
                ALog.out("found backing resource, fetching link");
                this.getClient().getResourceDownloadLink(res, true, true);
                return;
            }

            ALog.out("download required");

            // On the last retry the remote URL is played directly. Otherwise the stream is fetched
            // through a StreamProxy that caches into the item's local path.
            if (noCache) {
                playUrl = playable.getUrl();
            }
            else {

                if (this.proxy == null) {
                    // When caching finishes and the player was never prepared, the attempt
                    // restarts at the current error count.
                    this.proxy = new StreamProxy(new File(playable.getLocalPath()), new StreamProxy.StreamListener() {

                        @Override
                        public void onDownloadComplete() {
                            if (!PlaybackService.this.isPrepared && !PlaybackService.this.isPlaying()) {
                                ALog.out("manually start playing");
                                PlaybackService.this.playCurrent(PlaybackService.this.errorCount, 1);
                            }
                        }
                    });
                    this.proxy.init();
                    this.proxy.start();
                }

                playUrl = String.format("http://127.0.0.1:%d/%s", this.proxy.getPort(), playable.getUrl());
            }

        } else {
            // A non-stream item is played straight from its local path.
            ALog.out("Playable already downloaded and complete");

            playUrl = playable.getLocalPath();
        }

        ALog.out();

        // Posts a status update before preparing; isPrepared is already false after stop.
        this.updateProgress();

        // Holds the service lock, which updateProgress and onDestroy also take, so the player is
        // not reset or released in the middle of an update.
        synchronized (this) {
            if (this.mediaPlayer != null) {
                // reset returns the player to its idle state, the only state in which
                // setDataSource is accepted.
                this.mediaPlayer.reset();

                this.mediaPlayer.setDataSource(playUrl);
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                ALog.out();

                // Starts loading and immediately returns.
                ALog.out("Preparing: " + playUrl);

                // Returns at once; onPrepared or onError follows on the player's callback thread.
                this.mediaPlayer.prepareAsync();
                ALog.out("Waiting for prepare");
            }
        }
    }

    /**
     * Starts a prepared player and refreshes the notification. It then replaces the sticky
     * SERVICE_CHANGE_NAME event with one carrying the current item, so subscribers who register
     * later still learn what is playing.
     */
    private synchronized void play() {
        if (this.isPrepared && this.getCurrentPlayable() != null) {

            ALog.out("play " + this.getCurrentPlayable().getId());

            this.mediaPlayer.start();
            this.mediaPlayerHasStarted = true;

            this.presentPlayingNotification();

            if (this.lastChangeBroadcast != null) {
                EventBus.getDefault().removeStickyEvent(this.lastChangeBroadcast);
            }

            this.lastChangeBroadcast = new BusIntent(PlaybackService.SERVICE_CHANGE_NAME);
            this.lastChangeBroadcast.putExtra("PLAYABLE_TYPE", this.getCurrentPlayable());

            EventBus.getDefault().postSticky(this.lastChangeBroadcast);

        } else {
            ALog.out("play - not prepared");
        }
    }

    /**
     * Posts an ongoing notification with a custom layout. Its buttons send toggle, stop and next
     * start intents back to this service, and tapping the body opens MusicPlayerActivity. The
     * play/pause icon reflects the player's state at build time, so play and pause rebuild it.
     */
    private void presentPlayingNotification() {

        RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.audio_notification);
        rv.setTextViewText(R.id.audio_notif_tv_title, this.getString(R.string.now_playing));
        rv.setTextViewText(R.id.audio_notif_tv_subtitle, this.getCurrentPlayable().getTitle());
        rv.setImageViewResource(
                R.id.audio_notif_btn_play_pause,
                this.mediaPlayer.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);

        // All three service PendingIntents use request code 0 but differ in action, so they remain
        // separate PendingIntents.
        PendingIntent togglePlayIntent = PendingIntent.getService(this, 0,
                PlaybackService.togglePlayIntent(PlaybackService.this), 0);
        rv.setOnClickPendingIntent(R.id.audio_notif_btn_play_pause, togglePlayIntent);

        PendingIntent stopIntent = PendingIntent.getService(this, 0,
                PlaybackService.stopIntent(PlaybackService.this), 0);
        rv.setOnClickPendingIntent(R.id.audio_notif_btn_stop, stopIntent);

        PendingIntent nextIntent = PendingIntent.getService(this, 0,
                PlaybackService.nextIntent(PlaybackService.this), 0);
        rv.setOnClickPendingIntent(R.id.audio_notif_btn_next, nextIntent);

        PendingIntent playerIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MusicPlayerActivity.class), 0);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_media_play)
                .setAutoCancel(false)
                .setContent(rv)
                .setContentIntent(playerIntent)
                .setContentTitle(this.getString(R.string.now_playing))
                .setContentText(this.getCurrentPlayable().getTitle());

        // The ticker appears only on the first post, not on later refreshes.
        if (!this.displayingNotification) {
            builder.setTicker(this.getString(R.string.now_playing));
        }

        Notification notification = builder.build();

        // Overwrites the builder's flags so the notification stays put and cannot be cleared by
        // the user.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        this.getNotificationManager().notify(NOTIFICATION_ID, notification);

        this.displayingNotification = true;
    }

    /**
     * Pauses a prepared player, then rebuilds the notification so its button shows the play icon.
     */
    private synchronized void pause(boolean maintainFocus) {
        if (this.isPrepared) {
            ALog.out(LOG_TAG, "pause");
            this.mediaPlayer.pause();
        }

        this.presentPlayingNotification();
        this.stopForeground(true);
    }

    /**
     * Stops only a prepared player and marks it unprepared. It then shuts down and discards any
     * proxy, so the next prepareThenPlay builds one for its own file.
     */
    private synchronized void stop() {
        ALog.out();
        if (this.isPrepared) {
            this.isPrepared = false;
            this.mediaPlayer.stop();
        }

        if (this.proxy != null) {
            this.proxy.stop();
            this.proxy = null;
        }
        ALog.out();
    }

    /**
     * Marks the player prepared unless onDestroy has already dropped it. Then it either seeks to
     * the pending offset, leaving onSeekComplete to start playback, or starts at once. For
     * example, seekToPosition 45000 sets startAfterSeek and seeks, while 0 starts directly.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        ALog.out();
        synchronized (this) {
            if (this.mediaPlayer != null) {
                this.isPrepared = true;
            }
        }

        this.startAfterSeek = this.seekToPosition > 0;
        if (this.seekToPosition > 0) {
            ALog.out(LOG_TAG, "Seeking to starting position: " + this.seekToPosition);
            mp.seekTo(this.seekToPosition);
        } else {
            this.startPlaying();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        ALog.out(LOG_TAG, "Seek complete");

        // startAfterSeek marks the start-position seek from onPrepared, so the completion of seeks
        // from seekTo and seekRelative does not call startPlaying.
        if (this.startAfterSeek) {
            this.startAfterSeek = false;
            this.seekToPosition = 0;
            this.startPlaying();
        }
    }

    /**
     * Starts the track. On first use only, it also starts a thread that calls updateProgress every
     * 500 ms and stays alive across tracks until interrupted.
     */
    private void startPlaying() {
        this.play();

        if (this.updateProgressThread == null) {
            this.updateProgressThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        PlaybackService.this.updateProgress();

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep, as sent by onDestroy, ends the
                            // polling loop.
                            break;
                        }
                    }
                }
            });
            this.updateProgressThread.start();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order matters. Stop the track and proxy, remove the notification, end the
        // progress thread (waiting up to 1 s), then drop the player so later updateProgress calls
        // do nothing. A player that never started has its listeners detached before it is
        // released.
        super.onDestroy();

        // Cleared at the start of teardown so isEnabled reports false while the rest runs.
        sEnabled = false;

        ALog.out(LOG_TAG, "Service exiting");
        this.stop();
        this.getNotificationManager().cancel(NOTIFICATION_ID);

        if (this.updateProgressThread != null) {
            this.updateProgressThread.interrupt();
            try {
                this.updateProgressThread.join(1000);
            } catch (InterruptedException e) {
                ALog.out(LOG_TAG, "", e.toString());
            }
        }

        synchronized (this) {
            if (this.mediaPlayer != null) {
                if (this.mediaPlayerHasStarted) {
                    this.mediaPlayer.release();
                } else {
                    this.mediaPlayer.setOnBufferingUpdateListener(null);
                    this.mediaPlayer.setOnCompletionListener(null);
                    this.mediaPlayer.setOnErrorListener(null);
                    this.mediaPlayer.setOnInfoListener(null);
                    this.mediaPlayer.setOnPreparedListener(null);
                    this.mediaPlayer.setOnSeekCompleteListener(null);
                    this.mediaPlayer.release();
                }
                this.mediaPlayer = null;
            }
        }

        // Stops bus delivery and ends the worker looper. The sticky change event is withdrawn so
        // it does not outlive the service, and SERVICE_CLOSE_NAME tells listeners the service is
        // gone.
        EventBus.getDefault().unregister(this);
        this.serviceLooper.quit();
        this.stopForeground(true);

        if (this.lastChangeBroadcast != null) {
            EventBus.getDefault().removeStickyEvent(this.lastChangeBroadcast);
        }

        EventBus.getDefault().post(new BusIntent(PlaybackService.SERVICE_CLOSE_NAME));
        // Ends call-state callbacks, which would otherwise call back into a released player.
        this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The progress value is a percentage, and only exactly 100 counts as buffered. The percentage
     * is stored and broadcast only once the player is prepared.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int progress) {
        ALog.out("buffering :" + progress);
        if (progress == 100) {
            this.isBuffered = true;

        } else {
            this.isBuffered = false;
        }


        if (this.isPrepared) {
            this.lastBufferPercent = progress;
            this.updateProgress();
        }
    }

    /**
     * Removes any earlier sticky update, then posts a non-sticky status event. It carries the
     * item, the playing and prepared flags, and the buffered state for streams. When prepared it
     * adds duration, position and downloaded milliseconds. While the item needs metadata, tags are
     * read from its local file on every call, and read failures leave the metadata unchanged.
     */
    private synchronized void updateProgress() {
        if (this.mediaPlayer != null) {
            if (this.lastUpdateBroadcast != null) {
                EventBus.getDefault().removeStickyEvent(this.lastUpdateBroadcast);
                this.lastUpdateBroadcast = null;
            }

            BusIntent tempUpdateBroadcast = new BusIntent(PlaybackService.SERVICE_UPDATE_NAME);
            tempUpdateBroadcast.putExtra("PLAYABLE_TYPE", this.getCurrentPlayable());
            tempUpdateBroadcast.putExtra(EXTRA_IS_PLAYING, this.mediaPlayer.isPlaying());
            tempUpdateBroadcast.putExtra(EXTRA_IS_PREPARED, this.isPrepared);
            if (this.getCurrentPlayable() != null && this.getCurrentPlayable().isStream()) {
                tempUpdateBroadcast.putExtra(EXTRA_IS_BUFFERED, this.isBuffered);
            }

            if (this.getCurrentPlayable() != null && this.getCurrentPlayable().needsMetadata()) {
                try {
                    AudioFile f = AudioFileIO.read(new File(this.getCurrentPlayable().getLocalPath()));

                    Tag tag = f.getTag();
                    if (tag != null) {
                        String title = tag.getFirst(FieldKey.TITLE);

                        String subtitle = tag.getFirst(FieldKey.ARTIST);

                        this.getCurrentPlayable().setMetadata(title, subtitle);
                    }

                } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {

                }
            }

            if (this.isPrepared) {

                int duration = this.mediaPlayer.getDuration();

                // Also stores the live position, so re-preparing the same track starts from here.
                this.seekToPosition = this.mediaPlayer.getCurrentPosition();

                // When the player reports 0, it falls back to the tag header's length, given in
                // seconds and converted to milliseconds. For example, a 215 s header gives 215000.
                if (duration == 0 && this.getCurrentPlayable() != null) {
                    //try to get the duration from the file metadata
                    try {
                        AudioFile f = AudioFileIO.read(new File(this.getCurrentPlayable().getLocalPath()));
                        duration = f.getAudioHeader().getTrackLength() * 1000;
                    } catch (CannotReadException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TagException e) {
                        e.printStackTrace();
                    } catch (ReadOnlyFileException e) {
                        e.printStackTrace();
                    } catch (InvalidAudioFrameException e) {
                        e.printStackTrace();
                    }
                }

                tempUpdateBroadcast.putExtra(EXTRA_DURATION, duration);
                // Downloaded milliseconds are the buffered share of the duration; 40 percent of
                // 200000 ms gives 80000.
                tempUpdateBroadcast.putExtra(EXTRA_DOWNLOADED, (int) (((double) this.lastBufferPercent / (double) 100) * duration));
                tempUpdateBroadcast.putExtra(EXTRA_POSITION, this.seekToPosition);
            }

            EventBus.getDefault().post(tempUpdateBroadcast);
        }
    }

    /**
     * Clears the start offset and advances. MediaPlayer also reports completion after an onError
     * that returned false, and the log tells these apart by isPrepared.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        ALog.out(LOG_TAG, "onComplete()");
        synchronized (this) {
            if (!this.isPrepared) {
                ALog.out(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            }
        }
        this.seekToPosition = 0;
        this.finishTrackAndPlayNext();
    }

    /**
     * Adds one to errorCount. On reaching 4 it posts a Playback error and shows a long toast; any
     * further call past 4 posts and toasts again.
     */
    private void incrementErrorCount() {
        this.errorCount += 1;
        ALog.out(LOG_TAG, "Media player increment error count:" + this.errorCount);

        if (this.errorCount >= ERROR_MAX_RETRY_COUNT) {
            BusIntent intent = new BusIntent(PlaybackService.SERVICE_ERROR_NAME);
            intent.putExtra(EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.Playback.ordinal());
            EventBus.getDefault().post(intent);

            Toast.makeText(GridApplication.getGlobalContext(), R.string.playback_error__, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Multiplies the wait by five and sleeps on the calling thread. Starting from 1, the waits are
     * 5, 25, 125, 625, 3125 and 15625 ms. The next step exceeds 30000, which posts a Connection
     * error, counts an error only for streams, caps the wait at 30000 ms and resets the player.
     * Each later call exceeds the cap again.
     */
    private void handleConnectionError() {
        // Wait and try again
        this.connectionErrorWaitTime *= 5;

        if (this.connectionErrorWaitTime > RETRY_SLEEP_TIME) {
            ALog.out(LOG_TAG, "Connection failed.  Resetting mediaPlayer and trying again in 30 seconds.");

            BusIntent intent = new BusIntent(PlaybackService.SERVICE_ERROR_NAME);
            intent.putExtra(EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.Connection.ordinal());
            EventBus.getDefault().post(intent);

            if (this.getCurrentPlayable().isStream()) {

                this.errorCount += 1;
            }
            this.connectionErrorWaitTime = RETRY_SLEEP_TIME;
            // Reset the media player
            this.isPrepared = false;
            this.mediaPlayer.reset();
        } else {
            ALog.out(LOG_TAG, "Connection error. Waiting for " + this.connectionErrorWaitTime + " milliseconds.");
        }
        // SystemClock.sleep keeps sleeping through interrupts and blocks whichever thread called
        // in.
        SystemClock.sleep(this.connectionErrorWaitTime);
    }

    /**
     * Resets the player and counts the failure, then acts on the new count. At counts 1 and 2 it
     * retries. At count 3 only a stream retries, and that attempt skips the proxy. A non-stream at
     * count 3 is counted again to 4, which posts the Playback error. Returning false lets
     * MediaPlayer report completion, which advances to the next entry.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = true;
        ALog.out(LOG_TAG, "onError(" + what + ", " + extra + ")");

        synchronized (this) {
            if (!this.isPrepared) {
                ALog.out(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            }
        }

        this.isPrepared = false;
        this.mediaPlayer.reset();
        this.incrementErrorCount();

        if (this.errorCount < ERROR_NORMAL_RETRY_COUNT) {
            //Try to play again
            this.playCurrent(this.errorCount, 1);
        } else if (this.errorCount < ERROR_MAX_RETRY_COUNT) {
            //If this is a stream, it may need to be fully downloaded
            //before it can be played
            if (this.getCurrentPlayable().isStream()) {
                this.playCurrent(this.errorCount, 1);
            } else {
                //Cached files are not retried any further
                this.incrementErrorCount();
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Logs only; returning false marks the info as not handled.
        ALog.out(LOG_TAG, "onInfo(" + what + ", " + extra + ")");
        return false;
    }

    private final static String SERVICE_PREFIX = "norraria.android.audio.";

    /**
     * Each static helper builds an explicit Intent and sends it with startService, which starts
     * the service if needed and runs the command on its worker thread.
     */
    public static void playTrack(PlayItem track, Context context) {
        context.startService(PlaybackService.playIntent(track, context));
    }

    public static void playTrackList(ArrayList<PlayItem> tracks, Context context) {
        context.startService(PlaybackService.playList(tracks, context));
    }

    public static void enqueueTrackList(ArrayList<PlayItem> tracks, Context context) {
        context.startService(PlaybackService.enqueueList(tracks, context));
    }

    public static void playTrackNext(PlayItem track, Context context) {
        context.startService(PlaybackService.enqueueNextIntent(track, context));
    }

    public static void playTrackLast(PlayItem track, Context context) {
        context.startService(PlaybackService.enqueueLastIntent(track, context));
    }

    /**
     * The action chooses the onHandleIntent branch, and the extras carry the item, index or list
     * it needs.
     */
    public static Intent playIntent(PlayItem track, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_PLAY_SINGLE);
        intent.putExtra("PLAYABLE_TYPE", track);
        return intent;
    }

    public static Intent enqueueNextIntent(PlayItem track, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_ENQUEUE_SINGLE_NEXT);
        intent.putExtra("PLAYABLE_TYPE", track);
        return intent;
    }

    public static Intent enqueueLastIntent(PlayItem track, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_ENQUEUE_SINGLE_LAST);
        intent.putExtra("PLAYABLE_TYPE", track);
        return intent;
    }

    public static Intent playIndexIntent(int index, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_PLAY_INDEX);
        intent.putExtra(EXTRA_PLAY_INDEX, index);
        return intent;
    }

    public static Intent stopIntent(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_STOP_PLAYBACK);
        return intent;
    }

    public static Intent togglePlayIntent(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_TOGGLE_PLAY);
        return intent;
    }

    public static Intent nextIntent(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_PLAY_NEXT);
        return intent;
    }

    public static Intent prevIntent(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_PLAY_PREVIOUS);
        return intent;
    }

    /**
     * Returns a BusIntent meant to be posted on the EventBus, which reaches the service only while
     * it is registered there; no service is started.
     */
    public static BusIntent reorderIntent(Context context, int from, int to) {
        BusIntent intent = new BusIntent(SERVICE_REORDER);
        intent.putExtra(EXTRA_REORDER_FROM, from);
        intent.putExtra(EXTRA_REORDER_TO, to);
        return intent;
    }

    public static BusIntent removeIntent(Context context, int target) {
        BusIntent intent = new BusIntent(SERVICE_REMOVE_INDEX);
        intent.putExtra(EXTRA_REMOVE, target);

        return intent;
    }

    public static BusIntent seekIntent(Context context, int targetPosition) {
        BusIntent intent = new BusIntent(SERVICE_SEEK_TO);
        intent.putExtra(EXTRA_SEEK_TO, targetPosition);

        return intent;
    }

    public static Intent playList(ArrayList<PlayItem> tracks, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_PLAY_LIST);
        intent.putParcelableArrayListExtra("PLAYABLE_LIST", tracks);
        return intent;
    }

    public static Intent enqueueList(ArrayList<PlayItem> tracks, Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(SERVICE_ENQUEUE_LIST);
        intent.putParcelableArrayListExtra("PLAYABLE_LIST", tracks);
        return intent;
    }

    /**
     * What follows is the private handler to playback events
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Get the startId. This is the unique ID use to identify the
            // message
            PlaybackService.this.startId = msg.arg1;
            // Wraps the Intent as a BusIntent so both delivery paths share onHandleIntent.
            Intent intent = (Intent) msg.obj;
            PlaybackService.this.onHandleIntent(new BusIntent(intent));
        }
    }

    @Override
    public void gotDownloadLink(ResourceObject resource, String link) {
        // Callback for the link request made in prepareThenPlay. It stores the link on the
        // matching playlist item and prepares that item, skipping the proxy if this is the last
        // retry. Exceptions are counted as in playCurrent, but no retry loop follows here.
        super.gotDownloadLink(resource, link);
        ALog.out("got download link:" + link);

        Playable pb = this.getPlayableByID(resource.getResourceID());

        if (link != null && pb != null) {

            pb.updateURL(link);

            try {

                this.prepareThenPlay(pb, this.errorCount == ERROR_NORMAL_RETRY_COUNT);

            } catch (UnknownHostException e) {
                ALog.out(LOG_TAG, "Unknown host in playCurrent");
                this.handleConnectionError();
            } catch (ConnectException e) {
                ALog.out(LOG_TAG, "Connect exception in playCurrent");
                this.handleConnectionError();
            } catch (IOException e) {
                ALog.out(LOG_TAG, "IOException on playlist entry ", e.toString());
                this.incrementErrorCount();
            } catch (IllegalStateException e) {
                ALog.out(LOG_TAG, "Illegal state exception trying to play entry ", e.toString());
                this.incrementErrorCount();
            }

        }
    }

    /**
     * The share and member callbacks have empty bodies and no effect on playback.
     */
    @Override
    public void gotSharedToList(boolean success, List<ShareObject> objects) {

    }

    @Override
    public void removedShare(boolean success, ShareObject resultObject) {

    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> resultObject) {

    }

    /**
     * Linear search returning the first playlist item whose id equals the given one, or null for a
     * null id or no match.
     */
    private Playable getPlayableByID(String id) {
        ALog.out("looking for id:" + id);

        if (id != null) {
            for (PlayItem item : PlaybackService.getPlaylist()) {
                if (id.equals(item.getId())) {

                    ALog.out("found playitem");
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Creates the static list on first use; every instance and every static caller shares it.
     */
    public static List<PlayItem> getPlaylist() {
        if (PlaybackService.sPlaylist == null) {
            PlaybackService.sPlaylist = new ArrayList<PlayItem>();
        }
        return PlaybackService.sPlaylist;
    }

    private PlayItem getCurrentPlayable() {
        return this.currentPlayable;
    }

    /**
     * Moves the playing flag from the previous item to the new one; passing null only clears it.
     */
    private void setCurrentPlayable(PlayItem currentPlayable) {
        if (this.currentPlayable != null) {
            this.currentPlayable.setPlaying(false);
        }
        this.currentPlayable = currentPlayable;
        if (this.currentPlayable != null) {
            this.currentPlayable.setPlaying(true);
        }
    }

}
