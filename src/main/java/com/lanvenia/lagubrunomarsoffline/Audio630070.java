/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while a bound
 * AudioCacheService keeps the download state of each track. Playback commands go out as intents
 * started on the service class, and state comes back as local broadcasts that AudioServiceReceiver
 * turns into seek bar, play/pause button and title updates. Loading, expanding and saving the
 * playlist run in Audio630070_PlaylistManager, which hands finished lists back through its static
 * current playlist plus a broadcast caught by PlaylistManagerReceiver. Services and receivers are
 * bound and registered in onStart and released in onStop, and the shuffle and repeat modes persist
 * in shared preferences across screens.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio630070 extends AndromoActivity implements
View.OnClickListener, PlaylistAdapter.Listener, PlaylistAdapter.ClickListener {
	/**
	 * Last live-stream URI whose metadata fetch failed; isNewHtml compares against it so that URI
	 * is not fetched again and the info dialog falls back to the item's own text. It is volatile
	 * so a write made from the metadata task's callback thread is seen on the main thread, and it
	 * survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Null means not registered; onStart registers it only when null and onStop unregisters it and
	 * sets it back to null, so it is never registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the playback broadcasts from AudioService; it follows the same register-when-null,
	 * clear-on-stop rule as the other receivers.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives load, expand, save and error broadcasts from the playlist manager; null between
	 * onStop and the next onStart.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;


	/**
	 * Background reconcile of cache records against the playlist, started each time the cache
	 * service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager service; it
	 * decides whether onCreate loads or builds the list directly, and whether onStop and onRestart
	 * save or reload it.
	 */
	private boolean playlistExpandable;

    /**
     * Item whose info is being fetched; non-null only while the GETTING_TRACK_INFO progress dialog
     * is waiting. It is saved as a parcelable so that after recreation onCreate sees a fetch in
     * progress and the dialog restarts it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and saved so a
     * recreated activity shows the dialog again with the same text.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and refilled on every
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts shown in the info dialog; a null or empty value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view when state is saved
     * and reapplied after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Set when the activity retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean stateRetained;
    /**
     * True between onServiceConnected and either a disconnect or the unbind in onStop; playTrack
     * uses it to decide whether it must still bind.
     */
    private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * playTrack do not bind a second time; onStop unbinds whenever it is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Whether the options menu keeps its refresh item; it is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, the next refreshAdapter or service connection starts track 0 if the service is
	 * idle; both paths clear it once handled.
	 */
	private boolean playlistRefreshPending;
	/**
	 * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu then
	 * shows it, and the flag is saved across recreation.
	 */
	private boolean progressStartPending;

    /**
     * Visibility phase of the blinking current-time view, flipped on each blinker tick.
     */
    private boolean titleVisible = false;

	/**
	 * The four allowed flags gate both which context menu entries are added and whether the
	 * selected entry is acted on.
	 */
	private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

	private boolean showShareAction = true;

	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The list this screen shows; it may be the same object as the service's list after the
	 * service connects, so changes to its index or modes reach the service as well.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController serviceHolder;
	/**
	 * File the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio630070_playlist.json";

	/**
	 * Cache index file selected in the cache service for this screen, after the shared file below
	 * is merged in.
	 */
	private static final String CACHE_FILENAME = "Audio630070_cache.dat";
	private static final String PODCAST_CACHE_FILENAME = "audio_cache.dat";

	private boolean cacheBound;

	/**
	 * Pending set-sound request: the request code chooses ringtone, notification or alarm, and -1
	 * in either field means nothing is pending. Both survive the permission dialog or settings
	 * screen and are cleared when the request finishes or is refused.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play, and it
	 * is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * One Toast reused by showToast so quick repeated messages replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; several checks compare
	 * it with the no_track placeholder string.
	 */
	private String statusText;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from ThemeColors once and the share fallback text
     * uses it.
     */
    int accentColor = -1;
    /**
     * Control colors start at a fixed value and are replaced by applyThemeColors from the toolbar
     * theme or swatch; shuffle and repeat icons use the secondary color when off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

	private SeekBar seekBar;

	/**
	 * Created on the thread that constructs the activity, so its posts run on that thread's
	 * looper; info task callbacks post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shared by all instances of this screen for the parent reachability check.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio630070_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A color of -1 means no swatch, so the controls keep their current background; the text
		// color is applied either way, and -1 there makes applyThemeColors derive it from the
		// theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
			if (lay != null) {
				lay.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean isNewHtml(final String html) {
		// A null URI counts as not new, as does the URI that last failed; any other value allows a
		// fresh metadata fetch.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Clearing the task and pending item first marks the fetch as finished, so a later cancel
		// of the progress dialog has nothing to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The dialog work is posted to the handler because this is reached from the metadata
			// task's callback, and dialogs must change on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO);
					String shoutcast = "";
					// Stats that are null or are the very object returned by ListenerStats.empty()
					// (compared by reference) leave only the item title and no listener section.
					if (stats != null && stats != ListenerStats.empty()) {
						final String le = System.getProperty("line.separator");
						if (stats.getServerTitle().length() > 0) {
							// The server title goes under the item title after two line
							// separators, so title "A" with server title "B" shows "A", a blank
							// line, then "B".
							trackInfoTitle = item.title + le + le + stats.getServerTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The listener section is five lines: online or offline status (any
						// non-zero online value counts as online), current and unique listeners,
						// peak, maximum and bitrate.
						shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + le
								+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + le
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + le
								+ getString(R.string.metadata_max_listeners, stats.maxListeners) + le
								+ getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so values left from an earlier non-stream
					// track do not show in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOWING_TRACK_INFO);
				}
			});
		}
	}

	private void refreshAdapter() {
		// Without the list view there is nothing to fill; the auto-play step below is skipped as
		// well.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its three listeners; later
		// calls only swap in the new playlist so the adapter and its scroll state are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio630070
			));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Auto-play waits until both the playlist and the service exist; if either is missing the
		// flags stay set and the service connection callback runs them later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different list.
				// Example: autoPlayTrack 2 with the service paused on another list plays track 2;
				// paused on this same list it is left paused, and autoPlayTrack is reset to -1 in
				// both cases.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playlistRefreshPending = false;
			} else if (playlistRefreshPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(0);
				}
				playlistRefreshPending = false;
			}
		}
	}


	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service playing another list, the controls reset to a disabled
			// bar, 0:00 times, the play button and the no_track title, and the list redraws to
			// drop any playing marker.
			if ((audioService == null) || (!isPlayingThisPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view has not been found yet or the
				// placeholder is showing, so a status or error text already set is kept; playTrack
				// clears the view field to force a replace.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int cur = audioService.getCurrentPosition();
				// A position of -1 from the service means none is known yet, shown as 0:00.
				if (cur != -1) {
					seekBar.setProgress(cur);
					setCurrentTime(TimeFormatter.format(cur));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTime(TimeFormatter.format(total));
				} else {
					setTotalTime("0:00");
				}
				// The one-second progress updater is scheduled only while playing; it reschedules
				// itself until playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; setProgress calls from this code report fromUser false
					// and so do not loop back into seekTo. While another list plays the time label
					// still follows the drag but nothing seeks.
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists, this screen has a list, and isSameAs reports the
		// service is using that list.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and any unknown mode show the shuffle drawable tinted with the secondary
		// color; SHUFFLE keeps the current drawable and uses the primary color to mark it as on.
		final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int c;
			switch (mode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					c = secondaryColor;
					break;
				case SHUFFLE:
					c = primaryColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					c = secondaryColor;
					ib.setColorFilter(c, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF shows the repeat drawable in the secondary color, ONE_TRACK switches to the
		// repeat-one drawable and ALL_TRACKS to the repeat drawable, both in the primary color;
		// unknown modes look like OFF.
		final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int c;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					c = secondaryColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					c = primaryColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					c = primaryColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					c = secondaryColor;
					iv.setColorFilter(c, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(c, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is reported and the service is playing this
		// list; otherwise the play button shows, so exactly one of the two is visible once both
		// are found.
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// no need to handle here
			} else if ("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.ERROR".equals(action)) {
				// no need to handle here
			}
		}
	}

	private void setAsSound(int trackIndex, int soundType) {
		// Each check below reports its failure as a long toast and returns without starting
		// anything; the external storage check comes first because the service needs it for any
		// sound type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)
			), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
            AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				// Live streams cannot become a sound, and a ringtone is refused on devices without
				// telephony; notification and alarm sounds are still allowed there.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)
					), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The item, the playlist's folder and the RingtoneManager type go to
					// SetRingtoneService, which does the copying and setting.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to display names; any other value throws, and every
		// caller in this class passes one of the three.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so the check passes; from
		// API 23 it asks Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void handleSetSoundRequest(int requestCode, int trackIndex) {
		// The request is stored first so the permission result callback or the rationale dialog
		// can finish it later.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirmation dialog explains first and
			// only OK asks for the permission; cancel, back or the negative button drop the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio630070.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												permissionRequestCode
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// Without a rationale the permission is asked straight away with the same code,
				// and onRequestPermissionsResult picks up from pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// With the storage permission already granted the sound is set at once and the pending
			// request is cleared; codes other than the three set-sound codes do nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showWriteSettingsDialog(int requestCode, int trackIndex) {
		// Stores the request, then offers the system write-settings screen; onActivityResult
		// re-checks the grant when the user comes back.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.lanvenia.lagubrunomarsoffline"));
								// The settings request code marks this result so onActivityResult
								// can tell it apart from other results.
								startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS_HACK);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument, so the
		// callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indices are ignored; any other index is played and logged as a play event.
		if (index < 0) {
			return;
		}

		playTrack(index);
		Analytics.logEvent("Audio", "Play", "Audio630070");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Menu entries are added only for a valid index; the group id names the action and the
		// item id carries the track index, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// The track info entry needs a real item; with none the header falls back to a
				// generic title and only the sound and share entries may follow.
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void playTrack(int index) {
		// The playlist's current index moves before the checks below, so even when nothing plays
		// the list remembers the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, which is assumed to be a PlaylistAdapter; a
		// missing item or service ends the call without starting playback.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null || audioService == null) {
			return;
		}
        // The service is given this list and a cleared retry count and restore flag so the new
        // request starts fresh.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setRestorePending(false);

        // The play action and service class come from the bound service itself, and the track
        // index travels as an extra.
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TRACK_INDEX", index);

		startService(intent);
        // Clearing the title view makes the next updateSeekBar treat the title as unset and
        // replace it with the service's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            // Binding with the same intent when no connection exists yet; the connection callback
            // then updates the controls instead of updateSeekBar here.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is not found, so the title survives into saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void restoreScrollPosition() {
		// Reads the first-visible position saved by saveScrollPosition from this activity's own
		// preferences, defaulting to 0.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int pos;
		if (prefs != null) {
			pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveScrollPosition() {
        int pos;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is saved as 0.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
        } else {
            return;
        }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				if (playlist != null) {
					// The player state and current track are saved next to the scroll position
					// whenever a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity goes
				// further.
				editor.commit();
			}
		}
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops the ticking once the service reference is gone.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int cur = audioService.getCurrentPosition();
				if (cur != -1) {
					seekBar.setProgress(cur);
					setCurrentTime(TimeFormatter.format(cur));
				} else {
					seekBar.setProgress(cur);
					setCurrentTime("0:00");
				}
				// Reschedules itself every 1000 ms only while playing, so pausing or stopping ends
				// the loop on its next tick.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void stopTitleBlink() {
		// Stopping the blinker can leave the time view hidden, so it is made visible again.
		if ((titleBlinker == null) || (currentTimeView == null)) {
			return;
		}
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void setTotalTime(String time) {
		// The time views are looked up once and cached; a missing view just skips the text.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here. If the grant now exists the stored
		// request resumes through handleSetSoundRequest, which may still ask for the storage
		// permission; otherwise the request is dropped.
		if (requestCode == PERMISSION_REQUEST_SETTINGS_HACK) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					handleSetSoundRequest(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void applyThemeColors(int textColor) {
		// With -1 the primary color is the contrast color of the toolbar theme's text color, and
		// if that theme attribute is missing the previous value stays.
		if (textColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(this, theme);
				primaryColor = ThemeUtils.getContrastColor(primaryColor);
			}
		} else {
			primaryColor = textColor;
		}
		// The secondary color equals the primary unless a toolbar theme exists, in which case
		// getSecondaryColor derives it from the theme's text color and the primary.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int bc = ThemeUtils.getTextColor(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(bc, primaryColor);
		}

		// Play, pause, prev, next and the time and title texts use the primary color; the shuffle
		// and repeat indicators use the secondary color.
		final ImageView tv = (ImageView) findViewById(R.id.play);
		if (tv != null) {
			tv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tt = (TextView) findViewById(R.id.track_title);
		if (tt != null) {
			tt.setTextColor(primaryColor);
		}
		final TextView tc = (TextView) findViewById(R.id.time_current);
		if (tc != null) {
			tc.setTextColor(primaryColor);
		}
		final ImageView pv = (ImageView) findViewById(R.id.prev);
		if (pv != null) {
			pv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nv = (ImageView) findViewById(R.id.next);
		if (nv != null) {
			nv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView is = (ImageView) findViewById(R.id.indicator_shuffle);
		if (is != null) {
			is.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView ir = (ImageView) findViewById(R.id.indicator_repeat);
		if (ir != null) {
			ir.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView tot = (TextView) findViewById(R.id.time_total);
		if (tot != null) {
			tot.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced onto the toolbar with its icon or removed entirely.
		if (showShareAction) {
			final MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so showRefreshAction can put a spinner in it later; a spinner
		// requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current shuffle and repeat modes each time the
		// menu opens, so the checks follow changes made by the toolbar buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode rm = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				switch (rm) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false value hands the item on to the superclass as well.
		boolean processed = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by the expansion.
				saveScrollPosition();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio630070");
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				// The three repeat entries act only when a playlist exists; otherwise the item
				// falls through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries change the mode and then still pass the item on to the
				// superclass.
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.share:
				String playing = "";
				// With a loaded track the share text uses the service's now-playing text, wrapped
				// in listening_to unless it is empty or the placeholder, and appends the item URI
				// when it is shareable.
				if ((audioService != null) && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						playing = getString(R.string.listening_to, title);
					}
                    AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (playing.length() > 0) {
							playing += " ";
						}
						playing += currentItem.uri;
					}
				} else if (playlist != null) {
					// Without a loaded track the share text comes from the playlist's current item
					// through buildTrackLabel; an index of -1 leaves it empty.
					int i = playlist.getCurrentIndex();
					if (i != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
						playing = buildTrackLabel(currentItem);
					}
				}
				// An empty share text falls back to the listening_to line built from
				// ThemeColors.getDisplayName for the accent color.
				if (playing.length() == 0) {
					playing = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(sharingIntent);
				break;
			case R.id.stop:
				// Stop is sent only when a service is known.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				processed = false;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// The info entry stores the track and opens the progress dialog; onPrepareDialog for that
		// dialog starts the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrackInfoItem = track;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// Sound entries first need the write-settings grant; with it they go straight to the
			// storage permission step, without it the settings screen is offered first.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleSetSoundRequest(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					} else {
						showWriteSettingsDialog(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleSetSoundRequest(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
					} else {
						showWriteSettingsDialog(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleSetSoundRequest(PERMISSION_REQUEST_SET_ALARM, itemId);
					} else {
						showWriteSettingsDialog(PERMISSION_REQUEST_SET_ALARM, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// Share builds a label from the chosen track, with the same generic fallback
					// as the toolbar share; a missing playlist or item shows an error instead.
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String playing = buildTrackLabel(track);
							if (playing.length() == 0) {
								playing = getString(R.string.listening_to, ThemeColors.getDisplayName(this, accentColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, playing);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case 11:
				// download the track and play it once it is cached
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, because the
						// system reuses an existing PendingIntent with an equal intent and request
						// code instead of making a new one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.lanvenia.lagubrunomarsoffline.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio630070_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TITLE", title);
						}
						// A PendingIntent that loads this screen's playlist file goes along,
						// together with the playlist id and manager prefix, so the service can
						// find the list when it plays.
						Intent loadIntent = Audio630070_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the same URI and
							// autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.lanvenia.lagubrunomarsoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							Analytics.logEvent("Audio", "Play", "Audio630070");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Queues a plain download with no autoplay, through the bound service when
				// available and otherwise through a started DOWNLOAD intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.lanvenia.lagubrunomarsoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(track.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				Analytics.logEvent("Audio", "Play", "Audio630070");
				break;
			case 16:
				// Pause and stop act only when the chosen track is the current track of the list
				// the service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setRestorePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setRestorePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Restarting from the beginning seeks the service to 0 when the track is current
				// and resets the cached progress of the URI; a non-current track only has its
				// cached progress reset, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setRestorePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file of the track, through the bound service or a started
				// DELETE intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.lanvenia.lagubrunomarsoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts keep the service and manager broadcasts inside this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio630070_activity_title);

		// The controls stub is inflated into the layout. An inflated id of NO_ID keeps the inflated
		// layout's own id.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the controls layout's own id, so later lookups of R.id.music_controls
			// find the inflated layout rather than the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is wired only if the inflated layout has it; all clicks go to onClick,
		// which switches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton pb = (ImageButton) findViewById(R.id.prev);
		if (pb != null) {
			pb.setOnClickListener(this);
		}
		ImageButton nb = (ImageButton) findViewById(R.id.next);
		if (nb != null) {
			nb.setOnClickListener(this);
		}
		ImageButton sh = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (sh != null) {
			sh.setOnClickListener(this);
		}
		ImageButton ir = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ir != null) {
			ir.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the list skip relayout of its own size when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was in progress when the activity was
            // recreated.
            gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The auto-play request is taken on a fresh start only; a recreation has played it already.
		if (intent != null && savedInstanceState == null) {
			// The auto-play request is read only on a fresh start, and -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Cleared here so an auto-play decision is only made from autoPlayTrack or an explicit
		// refresh.
		playlistRefreshPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file with a
		// one-day maximum age, or with 0 while a track info dialog is open or loading; a
		// non-expandable list is built right here from the resource arrays.
		if (!Audio630070_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio630070_track_types, R.array.Audio630070_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo || gettingTrackInfo)
					maxAge = 0;
				else
					maxAge = Audio630070_PlaylistManager.MILLISECS_PER_DAY;
				loadPlaylistIfStale(maxAge);
			} else {
                // The direct build carries the saved shuffle and repeat modes and this class as
                // owner, then fills the list view.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Audio630070/playlist_0";
				pe = pe.setTracks(this, R.array.Audio630070_track_files, R.array.Audio630070_track_titles, R.array.Audio630070_track_descriptions, R.array.Audio630070_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				playlist = pe.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy its result arrives through PlaylistManagerReceiver; a
			// fresh start still works out whether the list is expandable, and a running expansion
			// shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio630070_track_types, R.array.Audio630070_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio630070_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adHolder);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Colors are first derived from the theme; a later toolbar swatch may replace them through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only while a fetch runs, so its absence on restore means no
		// fetch.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view when the info dialog is open;
		// otherwise only the stored value is used by the next dialog.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case SHOWING_TRACK_INFO:
				// Nothing is filled when the dialog is not meant to show or its view was not
				// created yet.
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					CharSequence c = "";
					// An empty or missing title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						c = trackInfoTitle;
					} else {
						c = getString(R.string.track_has_no_title);
					}
					tv.setText(c);
				}
				View ah = trackInfoView.findViewById(R.id.artist_heading);
				View al = trackInfoView.findViewById(R.id.artist_line);
				TextView at = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, listener stats and description each show their heading,
				// divider and text only when the value is non-empty, and hide all three otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (ah != null) {
						ah.setVisibility(View.VISIBLE);
					}
					if (al != null) {
						al.setVisibility(View.VISIBLE);
					}
					if (at != null) {
						at.setText(trackInfoArtist);
						at.setVisibility(View.VISIBLE);
					}
				} else {
					if (ah != null) {
						ah.setVisibility(View.GONE);
					}
					if (al != null) {
						al.setVisibility(View.GONE);
					}
					if (at != null) {
						at.setVisibility(View.GONE);
					}
				}
				View lh = trackInfoView.findViewById(R.id.album_heading);
				View ll = trackInfoView.findViewById(R.id.album_line);
				TextView lt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (lh != null) {
						lh.setVisibility(View.VISIBLE);
					}
					if (ll != null) {
						ll.setVisibility(View.VISIBLE);
					}
					if (lt != null) {
						lt.setText(trackInfoAlbum);
						lt.setVisibility(View.VISIBLE);
					}
				} else {
					if (lh != null) {
						lh.setVisibility(View.GONE);
					}
					if (ll != null) {
						ll.setVisibility(View.GONE);
					}
					if (lt != null) {
						lt.setVisibility(View.GONE);
					}
				}
				View yh = trackInfoView.findViewById(R.id.year_heading);
				View yl = trackInfoView.findViewById(R.id.year_line);
				TextView yt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yh != null) {
						yh.setVisibility(View.VISIBLE);
					}
					if (yl != null) {
						yl.setVisibility(View.VISIBLE);
					}
					if (yt != null) {
						yt.setText(trackInfoYear);
						yt.setVisibility(View.VISIBLE);
					}
				} else {
					if (yh != null) {
						yh.setVisibility(View.GONE);
					}
					if (yl != null) {
						yl.setVisibility(View.GONE);
					}
					if (yt != null) {
						yt.setVisibility(View.GONE);
					}
				}
				View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
				View sl = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView st = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (sh != null) {
						sh.setVisibility(View.VISIBLE);
					}
					if (sl != null) {
						sl.setVisibility(View.VISIBLE);
					}
					if (st != null) {
						st.setText(trackInfoShoutcast);
						st.setVisibility(View.VISIBLE);
					}
				} else {
					if (sh != null) {
						sh.setVisibility(View.GONE);
					}
					if (sl != null) {
						sl.setVisibility(View.GONE);
					}
					if (st != null) {
						st.setVisibility(View.GONE);
					}
				}
				View dh = trackInfoView.findViewById(R.id.description_heading);
				View dl = trackInfoView.findViewById(R.id.description_line);
				TextView dt = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (dh != null) {
						dh.setVisibility(View.VISIBLE);
					}
					if (dl != null) {
						dl.setVisibility(View.VISIBLE);
					}
					if (dt != null) {
						dt.setText(trackInfoDescription);
						dt.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// laid out; scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dh != null) {
						dh.setVisibility(View.GONE);
					}
					if (dl != null) {
						dl.setVisibility(View.GONE);
					}
					if (dt != null) {
						dt.setVisibility(View.GONE);
					}
				}
				break;
			case GETTING_TRACK_INFO:
				// The pending item is copied into a final local so callbacks still have it after
				// the field is cleared.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams fetch listener stats unless their URI is the one that last
					// failed, in which case the dialog opens at once with empty stats.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataTask metadataTask = new MetadataTask(new MetadataTask.Callback() {
								@Override
								public void onFailedToGetHtml(String uri) {
									// A failed fetch records the URI in lastBadHtml and opens the
									// dialog with the item's own title and description and no
									// listener section.
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									lastBadHtml = uri;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(GETTING_TRACK_INFO);
												trackInfoTitle = item.title;
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(SHOWING_TRACK_INFO);
											}
										});
									}
								}

								@Override
								public void onGotListenerStats(ListenerStats stats) {
									showTrackInfo(item, stats);
								}
							});
							trackInfoTask = metadataTask;
							// The task reference is kept so cancelling the progress dialog or
							// destroying the activity can cancel it.
							metadataTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						// Files read their tags through AudioInfoGetter; the callback fills album,
						// artist and year from the returned track and leaves the listener section
						// empty.
						pendingTrackInfoItem = item;
						AudioInfoGetter.InfoGetterCallback callback = new AudioInfoGetter.InfoGetterCallback() {
							@Override
							public void onGotInfo(final AudioItem track) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO);
											trackInfoTitle = track.title;
											trackInfoAlbum = track.album;
											trackInfoArtist = track.artist;
											trackInfoYear = track.year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(SHOWING_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								// After recreation the list may still be loading, so the manager's
								// current list supplies the folder when this screen has none.
								String uri = item.uri;
								// After a recreation the list may still be loading; the manager
								// keeps the one the item came from.
								Playlist source = playlist != null ? playlist : Audio630070_PlaylistManager.getCurrentPlaylist();
								String folder = source != null ? source.folder : null;
								// A non-empty folder is joined to the item path with a slash, so
								// folder "audio" and uri "a.mp3" open "audio/a.mp3" from the
								// assets.
								if ((folder != null) && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// A missing asset ends the fetch, closes the progress dialog and
								// shows failed_to_get_track_info with the track title.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO);
											String msg = getString(R.string.failed_to_get_track_info, item.title);
											Toast.makeText(Audio630070.this, msg, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Anything that is neither a live stream nor an asset is read from its
							// URI by StreamInfoTask.
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item the progress dialog has nothing to wait for, so it is
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does something only while a task runs; it stops the task,
						// clears the pending item and removes the dialog so it is rebuilt next
						// time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case SHOWING_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				View tiv = factory.inflate(R.layout.audio_track_info, null);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = tiv;
				dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(tiv)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so it does not open dialogs after this activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll, player state and current track are saved each time the screen leaves
		// the foreground.
		saveScrollPosition();
		stateRetained = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				// A grant finishes the stored request with the pending track index; a denial or
				// empty result just drops it.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes this class does not own go to the superclass, and the pending request is
				// cleared in every case.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart: an EXPANDED status triggers a fresh
		// expansion, and a SAVED one reloads the file if it is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio630070_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(Audio630070_PlaylistManager.MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change.
		stateRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start so a changed preference applies without recreating the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0 unless a bind is already pending or done.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.lanvenia.lagubrunomarsoffline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
		// The cache service is bound on each start while not bound; its connection starts the
		// cache sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter
                );
            }
        }

		if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
            }
        }

		if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
						playlistManagerReceiver,
                        filter
                );
            }
        }

		// Brings the controls up to date with whatever service is already connected.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && (!Audio630070_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// The cache sync must not keep working on this activity's fields after it stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending, or one whose service disconnected, is undone as well.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// audioCacheService is cleared with the unbind so later code takes the intent paths
		// instead of calling an unbound service.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Both views are looked up again after the next start, and the cleared title view lets
		// updateSeekBar set the current title.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and any pending request to show it.
		hideRefreshAction();
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adHolder);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

		final int id = v.getId();
        // Play resumes the playlist's current index, or index 0 without a playlist, on player type
        // 0 after handing the list to the service.
        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio630070.this, audioService.getClass());
				int trackIndex;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}

				intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.TRACK_INDEX", trackIndex);

				intent.putExtra("com.lanvenia.lagubrunomarsoffline.extra.PLAYER_TYPE", 0);

				startService(intent);
				Analytics.logEvent("Audio", "Play", "Audio630070");
			}
        } else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio630070.this, audioService.getClass());

				startService(intent);
			}
        } else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio630070.this, audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.prev) {
			// Prev and next go to the service when it is playing this list; otherwise they only
			// move the local current index and redraw the list.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, Audio630070.this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio630070.this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming the
			// new state.
			Playlist.ShuffleMode sm = getShuffleMode();
			if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode rm = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
			// with its own toast.
			switch (rm) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylistIfStale(long maxAge) {
		// Asks the manager to load the saved file if it is no older than maxAge; the answer
		// arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent intent = new Intent("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.action.LOAD", null, this, Audio630070_PlaylistManager.class);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showRefreshAction() {
        // Without a menu item yet the spinner is marked pending, and onCreateOptionsMenu shows it
        // once the item exists.
        boolean pending = true;
		if (refreshMenuItem != null) {
			pending = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
		progressStartPending = pending;
	}

    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

	private void expandPlaylist() {
		Intent intent = new Intent("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio630070_PlaylistManager.class);
        // A list without tracks, carrying the name, modes and owner, is handed to the manager as
        // its current playlist; the manager fills it from the resource ids passed below.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio630070/playlist_0";

        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();

		pe.ownerClassName = getClass().getName();
		Audio630070_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio630070_track_files);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio630070_track_titles);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio630070_track_descriptions);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio630070_track_types);

		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list to the playlist file itself; the spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

    private SharedPreferences getPrefs() {
		// Named preferences shared across activities for the shuffle and repeat modes, separate
		// from getPreferences which holds this activity's scroll state.
		return getSharedPreferences("com.lanvenia.lagubrunomarsoffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; valueOf throws if the stored text is not a
			// ShuffleMode name.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
		return null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key reads as OFF; valueOf throws if the stored text is not a RepeatMode
			// name.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
		return null;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference comes first; the playlist, the service and then SEQUENTIAL are
        // used only when the loader returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
                mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as the shuffle mode: preference, then playlist, then service, then OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
                mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders this screen's list right away.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or
				// hasSameOrder(playlist) is false.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The new mode is saved for the next start, and the toast is shown only for a
				// non-empty text.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The repeat mode goes to the service, to the local list and to the preferences, and the
        // icon follows it.
        if (audioService != null) {
			audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
			playlist.repeatMode = mode;
        }

		updateRepeatIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.action.SAVE", null, this, Audio630070_PlaylistManager.class);
		intent.putExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list from setCurrentPlaylist, so it is set before the SAVE request
        // starts.
        Audio630070_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service list no longer matches the old list but is the same as the new
				// one, the current track is found again in the new list; a service list that is a
				// different list altogether keeps the service untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept when it still points at the playing item;
					// otherwise the item is searched by identity, then by URI, and -1 results
					// leave the new list's index as it was.
					if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before the service switches to
				// it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if ("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it tells whether the service had no
                // list or was on the old one.
                boolean inPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

				// The manager's current list becomes this screen's list, with the modes taken from
				// the preferences.
				Playlist newList = Audio630070_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded list is saved again through the manager.
					savePlaylist();

					// A service that was on the old list, or had none, switches to the new list
					// with a cleared retry count.
					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					// Restarts the blinking time when the service is paused on this list.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
				Playlist newList = Audio630070_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (inPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lanvenia.lagubrunomarsoffline.Audio630070.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; a status text that is not a
				// PlaylistStatus name makes valueOf throw.
				String stat = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.STATUS");
				if (stat != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(stat);
					switch (ps) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another list are ignored, so the controls only follow playback of
			// this screen's list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.lanvenia.lagubrunomarsoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.STATE");
				// The state text must be a PlaybackState name; valueOf throws otherwise.
				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
				switch (ps) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Stopped:
						// Stopping resets the bar and time, shows play, stops blinking and blanks
						// the title unless it already shows the placeholder.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
                        // Preparing already shows the pause button and a zeroed bar with the
                        // service's now-playing text.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// A pause shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
				}
				// Every state change redraws the list so row markers follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanvenia.lagubrunomarsoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the bar only when it was found; a missing extra reads
					// as 0.
					int pos = intent.getIntExtra("com.lanvenia.lagubrunomarsoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.lanvenia.lagubrunomarsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String textStatus = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While stopped with a non-placeholder title
				// already shown, the text is replaced by an empty string, so "Song" arriving after
				// a stop leaves the title blank.
				if ((textStatus == null) || (textStatus.length() == 0)) {
					textStatus = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& (statusText.equals(getString(R.string.no_track)) == false)) {
							textStatus = "";
						}
					}
				}
				setTrackTitle(textStatus);
			} else if ("com.lanvenia.lagubrunomarsoffline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lanvenia.lagubrunomarsoffline.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.lanvenia.lagubrunomarsoffline.extra.ERROR_MESSAGE");
				// Error messages replace the title.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

    private String buildTrackLabel(AudioItem item) {
        // Album, artist and year that are non-empty go in brackets after the title,
        // comma-separated in that order. Example: title "Song", album "Live", artist "X" and no
        // year give "Song (Live, X)", followed by a space and the URI when it is shareable.
        String playing = "";
        if (item != null) {
            String curTitle = item.title;
            if ((curTitle != null) && (curTitle.length() > 0)) {
                String curAlbum = item.album;
                String curArtist = item.artist;
                String curYear = item.year;
                boolean curInfo = (curAlbum != null) && (curAlbum.length() > 0);
                boolean curArtistOK = (curArtist != null) && (curArtist.length() > 0);
                boolean curYearOK = (curYear != null) && (curYear.length() > 0);
                if (curInfo || curArtistOK || curYearOK) {
                    curTitle += " (";
                    if (curInfo) {
                        curTitle += curAlbum;
                        if (curArtistOK) {
                            curTitle += ", " + curArtist;
                        }
                        if (curYearOK) {
                            curTitle += ", " + curYear;
                        }
                    } else {
                        if (curArtistOK) {
                            curTitle += curArtist;
                            if (curYearOK) {
                                curTitle += ", " + curYear;
                            }
                        } else {
                            if (curYearOK) {
                                curTitle += curYear;
                            }
                        }
                    }
                    curTitle += ")";
                }
                if (item.hasShareableUri()) {
                    String url = item.uri;
                    if (curTitle.length() > 0) {
                        curTitle += " ";
                    }
                    curTitle += url;
                }
                playing = curTitle;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    playing = item.uri;
                }
            }
        }
        // An empty label stays empty, so the callers fall back to their generic line.
        return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the
            // AudioService.
            Audio630070.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio630070.this.serviceBound = true;
			Audio630070.this.updateSeekBar();
			// Resumes blinking if the service is already paused on this list.
			if (audioService != null) {
				if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is the same as this screen's list replaces it, so both share
                // one object and the adapter shows it; an empty or missing service list is given
                // this screen's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setRestorePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
                } else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setRestorePending(false);
                }
                // Runs the auto-play or refresh request that was waiting for the service, without
                // the idle check used in refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
			// The icons are refreshed because the modes may now come from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
			Audio630070.this.serviceBound = false;
		}
	};

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the cache
            // service.
            Audio630070.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared audio cache file is merged in before this screen's cache file is
            // selected, then the sync task reconciles the records.
            audioCacheService.mergeCache(PODCAST_CACHE_FILENAME);
            audioCacheService.selectCache(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio630070.this;
            cacheTask.execute();
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio630070.this.cacheBound = false;
			serviceHolder = null;
		}
	};

	// Blinks the current time while playback is paused.
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible, so the current time
			// blinks while the blinker runs.
			if (currentTimeView != null) {
                int vis;
                if (titleVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
				currentTimeView.setVisibility(vis);
                titleVisible = !titleVisible;
            }
        }
	});

	/**
	 * Reconciles cache records with the playlist off the main thread. Entries flagged cached lose
	 * the flag when their file is missing or storage is not accessible, DOWNLOADED entries become
	 * cached if the file exists or reset to NONE, queued downloads are requeued, and the current
	 * track gets the service's playing, streaming or paused status. It reports whether anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set by the cache connection before execute; the task reads the activity's fields through
		 * it.
		 */
		Audio630070 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean allowAccess = ConnectivityChecker.canAccess();
				boolean allowDownload = ConnectivityChecker.canDownload();

				if (activity.audioService != null) {
					boolean samePlayList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = null;
					if (samePlayList) {
						item = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, the empty item is the comparison
						// target, and the current-track steps below are skipped because
						// samePlayList is false.
						item = AudioItem.empty();
					}
					int n = activity.playlist.size();
					// Stops early when cancelled, for example by onStop.
					for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String key = track.uri;
							boolean trackMatches = track.isSameTrack(item);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									boolean cached = false;
									// Without storage access the file is not checked, so cached
									// stays false and the flag is cleared.
									if (allowAccess) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(key));
											cached = f.exists();
										}
									}
									if (!cached) {
										activity.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cached = false;
									if (allowAccess) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(key));
											cached = f.exists();
										}
									}
									if (cached) {
										activity.audioCacheService.setFlag(key, true);
									} else {
										activity.audioCacheService.setStatus(key,
												CacheItem.CacheStatus.NONE
										);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;

								// Queued entries are requeued only when downloads are allowed and
								// the track is downloadable and not live.
								if (allowDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									if (track.isDownloadable()) {
										if (!track.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(track.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
										(status == CacheItem.CacheStatus.STREAMING)) {
									// A playing or streaming mark on any track other than the
									// service's current one is turned into STOPPED.
									if (samePlayList && trackMatches) {
										// still playing, leave it alone
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlayList && trackMatches) {
								if (activity.audioService.isPlaying()) {
									// Still playing, make sure the cache service knows it
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									// Still paused, make sure the cache service knows it
									activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and playback statuses are left
					// unchanged.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String key = track.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									boolean cached = false;
									if (allowAccess) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(key));
											cached = f.exists();
										}
									}
									if (!cached) {
										activity.audioCacheService.setFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cached = false;
									if (allowAccess) {
										if ((activity.audioCacheService != null) &&
												(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File f = new File(activity.audioCacheService.getFilePath(key));
											cached = f.exists();
										}
									}
									if (cached) {
										activity.audioCacheService.setFlag(key, true);
									} else {
										activity.audioCacheService.setStatus(key,
												CacheItem.CacheStatus.NONE
										);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list redraws only when the task finished uncancelled and changed a record.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adp = activity.recyclerView.getAdapter();
					if (adp != null) {
						adp.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Dialog ids for showDialog; they live apart from the permission request codes below even
	 * where the numbers are equal.
	 */
	static final int SHOWING_TRACK_INFO = 2;
	static final int GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	protected static final int PERMISSION_REQUEST_SETTINGS_HACK = 50;

	/**
	 * Permission request codes for the three sound types; they are also stored in
	 * permissionRequestCode and matched in onRequestPermissionsResult.
	 */
	protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	protected static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	protected static final int PERMISSION_REQUEST_SET_ALARM = 3;

}
