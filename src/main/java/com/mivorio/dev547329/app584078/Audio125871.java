package com.mivorio.dev547329.app584078;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Its track list comes from its arrays through Audio125871_PlaylistManager; a tapped row plays in
 * AudioService. "Track info" in a row's context menu runs the track-info tasks with the
 * Audio125871* helpers as their callbacks: dialog 3 shows progress, dialog 2 the info.
 */
public class Audio125871 extends MivorioActivity
		implements PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {

	private static final String MANAGER = "com.mivorio.dev547329.app584078.Audio125871.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev547329.app584078.PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio125871_playlist.json";

	private static MivorioActivity.NavigationHelper parentChecker = new NavigationHelper();

	private Playlist playlist;
	private boolean playlistExpandable;
	private RecyclerView recyclerView;

	private AudioService audioService;
	private boolean serviceBound;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private final Handler handler = new Handler();

	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio125871_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		playlistExpandable = Playlist.isExpandable(this, R.array.Audio125871_track_types, R.array.Audio125871_track_files);
		// While the manager is still busy for an earlier instance, its broadcast brings the list.
		if (!Audio125871_PlaylistManager.isLoadingOrExpanding(this)) {
			if (playlistExpandable) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio125871/playlist_584078_547329_125871";
				playlistExpander.withResources(this, R.array.Audio125871_track_files, R.array.Audio125871_track_titles,
						R.array.Audio125871_track_descriptions, R.array.Audio125871_track_types);
				playlistExpander.className = getClass().getName();
				playlist = playlistExpander.build();
				refreshTrackList();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!serviceBound) {
			Intent bindIntent = new Intent("com.mivorio.dev547329.app584078.audio.action.START", null,
					this, AudioService.class);
			serviceBound = bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Back on the screen, an expandable list comes again from the manager: expanded anew when that
	 * was its last work, reloaded from the file when it last saved it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus playlistStatus = Audio125871_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio125871_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio125871_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager fills an empty playlist with the tracks of the arrays, expanding the podcast
	 * feeds, and saves it to the playlist file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio125871_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio125871/playlist_584078_547329_125871";
		playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistExpander.className = getClass().getName();
		Audio125871_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio125871_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio125871_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio125871_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio125871_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Of the shared options menu this screen offers only Refresh, and only for an expandable list. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode }) {
			menu.removeItem(id);
		}
		if (!playlistExpandable) {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void savePlaylist() {
		Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio125871_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		Audio125871_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist loadedList = Audio125871_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					refreshTrackList();
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list, or one older than a day: it is built again.
				expandPlaylist();
			}
		}
	}

	private void refreshTrackList() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio125871));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * The service gets this screen's list with the track as its current one, and PLAY with
	 * TRACK_INDEX picks it.
	 */
	private void playTrack(int position) {
		if (playlist == null || playlist.getItem(position) == null || audioService == null) {
			return;
		}
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", position);
		startService(playIntent);
	}

	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	}

	/**
	 * Track info (6) parks the item and shows the progress dialog, whose preparation starts the
	 * lookup; play and resume (14, 15) play the row as a tap does. The player and cache entries go
	 * to the services by their intents.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int position = aItem.getItemId();
		AudioItem item = (playlist != null && position != -1) ? playlist.getItem(position) : null;
		if (item == null) {
			return super.onContextItemSelected(aItem);
		}
		switch (aItem.getGroupId()) {
			case 6:
				pendingItem = item;
				showDialog(3);
				return true;
			case 14:
			case 15:
				playTrack(position);
				return true;
			case 16:
			case 17:
			case 18:
				// Pause, stop and start at beginning act only on the track this list is playing.
				if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					if (aItem.getGroupId() == 18) {
						audioService.seekTo(0);
						recyclerView.getAdapter().notifyDataSetChanged();
					} else {
						String action = aItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
						startService(new Intent(action, null, this, audioService.getClass()));
					}
				}
				return true;
			case 11:
			case 12:
			case 19:
				// Without a bound cache service, download (with autoplay for 11) and delete go as its intents.
				if (aItem.getGroupId() == 11 && audioService != null) {
					// The player plays a finished download only from a list that holds it.
					audioService.setAutoPlay(false);
					audioService.setPlaylist(playlist);
				}
				Intent cacheIntent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action."
						+ (aItem.getGroupId() == 19 ? "DELETE" : "DOWNLOAD"), null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
				cacheIntent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", aItem.getGroupId() == 11);
				startService(cacheIntent);
				return true;
			case 13:
				Intent cancelIntent = new Intent("com.mivorio.dev547329.app584078.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", item.uri);
				startService(cancelIntent);
				return true;
			default:
				return super.onContextItemSelected(aItem);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Preparing dialog 3 starts the lookup of the pending item: a live stream's status (unless its
	 * host already failed to give one), or the tags of an asset or remote file. With no pending
	 * item the lookup cannot run, and the error is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				applyTrackInfo(this);
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item == null) {
				handler.post(new Audio125871ErrorToast(this));
			} else if (item.source.isLiveStream()) {
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					pendingTask = new RemoteInfoTask(new Audio125871PlaylistCallback(this, item));
					((RemoteInfoTask) pendingTask).execute(new String[] { item.uri });
				} else {
					showTrackInfo(this, item, ShoutcastInfo.empty());
				}
			} else if (item.isAsset()) {
				try {
					String fileName = item.uri;
					// Asset tracks open from the playlist's folder, e.g. "Audio125871/tone_a.wav".
					if (playlist.folder != null && !"".equals(playlist.folder)) {
						fileName = playlist.folder + "/" + fileName;
					}
					AssetFileDescriptor fd = getAssets().openFd(fileName);
					pendingTask = new AssetInfoTask(new Audio125871TrackInfoCallback(this, item));
					((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[] { fd });
				} catch (IOException e) {
					// The track is shown with its own title and description only.
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					handler.post(new Audio125871ShowInfoTask(this, item));
				}
			} else {
				pendingTask = new RemoteMetadataTask(new Audio125871TrackInfoCallback(this, item));
				((RemoteMetadataTask) pendingTask).execute(new String[] { item.uri });
			}
		}
	}

	/**
	 * A live stream's status arrived (ShoutcastInfo.empty() when there is none): the progress
	 * dialog gives way to the info dialog. Posted, as it may be called while dialog 3 is prepared.
	 */
	static void showTrackInfo(final Audio125871 owner, final AudioItem item, final ShoutcastInfo info) {
		owner.handler.post(new Runnable() {
			@Override
			public void run() {
				owner.removeDialog(3);
				resetTrackInfo(owner);
				owner.trackInfoTitle = item.title;
				owner.trackInfoShoutcast = "";
				if (info != null && info != ShoutcastInfo.empty()) {
					String nl = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						owner.trackInfoTitle = item.title + nl + nl + info.getSongTitle();
					}
					owner.trackInfoShoutcast = owner.getString(info.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + nl
							+ owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
							+ owner.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
							+ owner.getString(R.string.metadata_max_listeners, info.maxListeners) + nl
							+ owner.getString(R.string.metadata_bitrate, info.bitrate);
				}
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoDescription = item.description;
				applyTrackInfo(owner);
				owner.showingTrackInfo = true;
				refreshTrackInfoView(owner);
				owner.showDialog(2);
			}
		});
	}

	/** The lookup has ended: nothing is pending any more. */
	static void resetTrackInfo(Audio125871 owner) {
		owner.pendingTask = null;
		owner.pendingItem = null;
	}

	/**
	 * Fills the info dialog's views, once it exists, from the trackInfo fields; an empty field
	 * hides its heading, line and text.
	 */
	static void applyTrackInfo(Audio125871 owner) {
		View view = owner.trackInfoView;
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.title_text)).setText(owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0 ?
				owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.trackInfoArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, owner.trackInfoAlbum);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, owner.trackInfoYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.trackInfoShoutcast);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, owner.trackInfoDescription);
	}

	private static void showSection(View view, int heading, int line, int textId, String text) {
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		view.findViewById(heading).setVisibility(visibility);
		view.findViewById(line).setVisibility(visibility);
		TextView textView = (TextView) view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** New info opens at the top of the dialog. */
	static void refreshTrackInfoView(Audio125871 owner) {
		if (owner.trackInfoView != null) {
			((ScrollView) owner.trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, 0);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio125871_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
	}
}
