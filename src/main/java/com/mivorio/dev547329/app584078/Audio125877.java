/*
 * Runs one audio playlist screen: a list of tracks, play/pause/seek controls and a per-track
 * context menu, all driven through a bound AudioService. The playlist is either built straight
 * from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio125877_PlaylistManager, whose broadcasts hand back the list through its static
 * current-playlist slot; applyPlaylist then reconciles it with the service and updateList fills
 * the RecyclerView. onStart binds the player and cache services and registers three receivers, and
 * onStop undoes each of these. Playback broadcasts only touch the seek bar, title and buttons
 * while the service holds a list matching this one. Shuffle and repeat modes persist in shared
 * preferences, and track details come from a progress dialog (id 3) that fetches metadata and then
 * opens the info dialog (id 2).
 */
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio125877 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean logEnabled=true;

	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper=new MivorioActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getAccentColor, and the share actions
	 * pass it to AppUtils.getAppName for the fallback share text.
	 */
	int appCode=-1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved in
	 * instance state and compared against the no_track string by the service receiver.
	 */
	private String statusText;
	private int toolbarColor;
	private Playlist playlist=null;
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
	 * starts the spinner then, and it is saved across recreation.
	 */
	private boolean progressActive;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast=null;
	/**
	 * activeColor tints the buttons and time labels, inactiveColor the shuffle and repeat
	 * indicators when their mode is off; applyColors replaces both.
	 */
	private int activeColor=0xDFFFFFFF;
	private int inactiveColor=0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback, bindPending as soon as bindService is
	 * called; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound=false;
	private boolean bindPending=false;
	/**
	 * These four flags gate which context menu entries onCreateTrackContextMenu adds and which of
	 * them onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled=true;
	private boolean notificationEnabled=true;
	private boolean alarmEnabled=true;
	private boolean shareEnabled=true;
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state; whichever of updateList or onServiceConnected
	 * first sees both a playlist and the service may start track 0, then clears it.
	 */
	private boolean pendingRefresh;
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Carry a ringtone request across the permission dialogs: the request code (1 ringtone, 2
	 * notification, 3 alarm) and the track index; -1 in both means nothing pending.
	 */
	private int pendingRequestCode=-1;
	private int pendingTrackIndex=-1;
	private boolean showShareItem=true;
	/**
	 * Flipped on each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible=false;
	private final Handler handler=new Handler();
	private AudioCacheStore backgroundTask;
	private int displayRotation=-1;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold what dialog 2 shows; onSaveInstanceState stores them and
	 * onCreate restores them, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; onPrepareDialog for dialog 3 reads it to start the
	 * fetch, and it is saved as a parcelable while the fetch runs.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last stream URL whose status page failed with code -1 or -3; written from the info task
	 * callback and read by isNewUrl, hence volatile.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Builds share text as title, then album, artist and year in brackets, then the URI for remote
	 * items. Example: title "Song", album "A", year "2001" gives "Song (A, 2001)"; title "Song"
	 * with only artist "B" gives "Song (B)". With no title the URI alone is used, and a null item
	 * leaves s empty; the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String s="";
		if (audioItem!=null) {
			String title=audioItem.title;
			if ((title!=null)&&(title.length()>0)) {
				String album=audioItem.album;
				String artist=audioItem.artist;
				String year=audioItem.year;
				boolean bAlbum=(album!=null)&&(album.length()>0);
				boolean bArtist=(artist!=null)&&(artist.length()>0);
				boolean bYear=(year!=null)&&(year.length()>0);
				// When album is present, artist and year both follow it; otherwise artist leads,
				// then year.
				if (bAlbum||bArtist||bYear) {
					s=title+" (";
					if (bAlbum) {
						s+=album;
						if (bArtist) {
							s+=", ";
							s+=artist;
						}
						if (bYear) {
							s+=", ";
							s+=year;
						}
					}
					else if (bArtist) {
						s+=artist;
						if (bYear) {
							s+=", ";
							s+=year;
						}
					}
					else if (bYear) {
						s+=year;
					}
					s+=")";
				}
				else {
					s=title;
				}
				// Remote items also get their URI after the title part, separated by a space.
				if (audioItem.isRemote()) {
					if (s.length()>0) {
						s+=" ";
					}
					s+=audioItem.uri;
				}
			}
			else {
				// An untitled item falls back to its URI alone, so the remote branch above never
				// appends it twice.
				String uri=audioItem.uri;
				if ((uri!=null)&&(uri.length()>0)) {
					s=audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * -1 asks for the text colour of the toolbar theme attribute; if that attribute is unset,
	 * activeColor keeps its previous value. inactiveColor is derived from activeColor through the
	 * same theme, or equals it when no theme is set. Transport buttons and time labels get
	 * activeColor, the two mode indicators inactiveColor, which updateShuffleIcon and
	 * updateRepeatIcon may later override.
	 */
	private void applyColors(int in) {
		if (in == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				in = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
				activeColor = in;
			}
		}
		else {
			activeColor=in;
		}
		inactiveColor=activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Looks the label up once and caches it; a layout without the view leaves the call a no-op.
	 */
	private void setCurrentTime(String s) {
		TextView textView=currentTimeView;
		if (textView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		textView=currentTimeView;
		if (textView!=null) {
			textView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		TextView textView=totalTimeView;
		if (textView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		textView=totalTimeView;
		if (textView!=null) {
			textView.setText(s);
		}
	}

	/**
	 * Records the text in statusText before touching the view. titleView is nulled in playTrack
	 * and onStop, which both forces a fresh lookup here and tells refreshSeekBar to ask the
	 * service for the title again.
	 */
	private void setTrackTitle(String s) {
		statusText=s;
		TextView textView=titleView;
		if (textView==null) {
			titleView=(TextView)findViewById(R.id.track_title);
		}
		textView=titleView;
		if (textView!=null) {
			textView.setText(s);
		}
	}

	/**
	 * Returns true when no TelephonyManager is available; false only for PHONE_TYPE_NONE. A false
	 * result hides the ringtone menu entry and makes setRingtone refuse TYPE_RINGTONE.
	 */
	private boolean hasPhoneService() {
		boolean b=true;
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager!=null) {
			if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
				b=false;
			}
		}
		return b;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean b=true;
		if (Build.VERSION.SDK_INT>=23) {
			b=Settings.System.canWrite(this);
		}
		return b;
	}

	/**
	 * Stores the pending request, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult uses to resume through
	 * checkStorageAndSet. Negative or cancel clear both pending values.
	 */
	private void requestWriteSettings(int param, int index) {
		pendingRequestCode=param;
		pendingTrackIndex=index;
		String msg=getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev547329.app584078"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode=-1;
				pendingTrackIndex=-1;
			}
		};
		showPermissionDialog(msg, clickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons; it tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * param 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission
	 * request code, so onRequestPermissionsResult can map the grant back to a type. A
	 * checkSelfPermission result other than 0 (PERMISSION_GRANTED) means storage access is
	 * missing; a rationale dialog is shown first when the system asks for one. With the grant
	 * already held the sound is set at once and the pending values are cleared.
	 */
	private void checkStorageAndSet(int param, int index) {
		pendingRequestCode=param;
		pendingTrackIndex=index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message=getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode equals param here because it was stored at
								// the top of the method.
								ActivityCompat.requestPermissions(Audio125877.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode=-1;
								pendingTrackIndex=-1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode=-1;
						pendingTrackIndex=-1;
					}
				};
				showPermissionDialog(message,clickListener,cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, param);
			}
		}
		else {
			switch (param) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode=-1;
			pendingTrackIndex=-1;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone for ringtones; each failure shows its own toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type, and reports back by broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem=null;
			Playlist p=playlist;
			if (p!=null) {
				if (p.isValidIndex(trackIndex)) {
					audioItem=p.getItem(trackIndex);
				}
				if (audioItem!=null) {
					if (!audioItem.source.isLiveStream()) {
						if ((hasPhoneService())||(type!=RingtoneManager.TYPE_RINGTONE)) {
							Intent intent=new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to their labels for toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int typeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResId=R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId=R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId=R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(typeResId);
	}

	/**
	 * Makes trackIndex current on this screen's list, then hands the whole list to the service and
	 * sends the play action with TRACK_INDEX. Nothing happens when the adapter has no item at that
	 * index or audioService is null. audioService stays set after onServiceDisconnected, which is
	 * when the rebind branch runs; otherwise the seek bar is refreshed straight away.
	 */
	private void playTrack(int trackIndex) {
		Playlist p=playlist;
		if (p!=null) {
			p.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem=null;
		if (adapter!=null) {
			audioItem=adapter.getItem(trackIndex);
		}
		if (audioItem!=null) {
			if (audioService!=null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes the next refreshSeekBar reload the
				// now-playing text from the service.
				titleView=null;
				if (!serviceBound) {
					bindPending=true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing and holds this screen's list; in
	 * every other case, including playback of another list, the play button shows instead.
	 */
	private void updateControls(boolean playing) {
		boolean playingMyTrack=(playing)&&(isCurrentPlaylistActive());
		if (playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null) {
			if (playingMyTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			if (playingMyTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when either side is null; otherwise the result of Playlist.matches against the
	 * service's list.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean b=false;
		if ((audioService!=null)&&(playlist!=null)) {
			Playlist p=audioService.getPlaylist();
			if (playlist.matches(p)) {
				b=true;
			}
		}
		return b;
	}

	/**
	 * False for null and for the URL that last failed, so dialog 3 shows such a stream without
	 * fetching again.
	 */
	private boolean isNewUrl(String url) {
		return (url!=null)&&(!url.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty URL; then checks that the file at the service's
	 * path for that URL exists.
	 */
	private boolean hasCacheFile(String url) {
		return (audioCacheService!=null)&&(url!=null)&&(url.length()>0)&&(new File(audioCacheService.getFilePath(url)).exists());
	}

	/**
	 * Restores visibility because a blink tick may have left the current-time label invisible.
	 */
	private void stopBlinking() {
		if ((blinkTimer!=null)&&(currentTimeView!=null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer!=null) {
			blinkTimer.start();
		}
	}

	// toggles the visibility of the current time while playback is paused
	private BlinkController blinkTimer=new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView!=null) {
				currentTimeView.setVisibility((blinkVisible)?View.VISIBLE:View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});

	/**
	 * Writes to the activity-private preferences, separate from getPrefs: the first fully visible
	 * row (NO_POSITION becomes 0), and for a loaded list its playback state name and current
	 * index. updateList reads listIndex back to restore the scroll position.
	 */
	private void savePrefs() {
		LinearLayoutManager lm=layoutManager;
		if (lm!=null) {
			int position=lm.findFirstCompletelyVisibleItemPosition();
			if (position==RecyclerView.NO_POSITION) {
				position=0;
			}
			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null) {
					editor.putInt("listIndex", position);
					Playlist p=playlist;
					if (p!=null) {
						editor.putString("playerState", p.playbackState.name());
						int trackNumber=p.getCurrentIndex();
						editor.putInt("currentTrack", trackNumber);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, read by the mode getters and
	 * written by the mode setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev547329.app584078.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with SEQUENTIAL as the default; valueOf throws on a name that is not a
	 * ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShufflePref() {
		Playlist.ShuffleMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			String name=prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode=Playlist.ShuffleMode.valueOf(name);
		}
		if (mode==null) {
			if (playlist!=null) {
				mode=playlist.shuffleMode;
			}
			else if (audioService!=null) {
				mode= audioService.getShuffleMode();
			}
			else {
				mode=Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on this screen's list and reshuffles it for SHUFFLE, then sets it on the
	 * service's list. When that list already has the same order as this one, for instance when
	 * both hold the same object, it is not shuffled a second time. The mode is then shown,
	 * persisted, and announced when s is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String s) {
		Playlist p=playlist,p2=null;
		if (p!=null) {
			p.shuffleMode = mode;
			if (mode==Playlist.ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}
		if (audioService!=null) {
			p2= audioService.getPlaylist();
		}
		if (p2!=null) {
			p2.shuffleMode = mode;
			if (mode==Playlist.ShuffleMode.SHUFFLE) {
				boolean noShuffle=true;
				if (p!=null) {
					if (p2.isSameOrder(p)) {
						noShuffle=false;
					}
				}
				if (noShuffle) {
					p2.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (s!=null) {
			if (s.length()>0) {
				showToast(s);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and takes activeColor; SEQUENTIAL and any other mode
	 * reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ib=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib!=null) {
			int filterToUse;
			switch (mode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterToUse=inactiveColor;
					break;
				case SHUFFLE:
					filterToUse=activeColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(filterToUse, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same scheme as getShufflePref, with OFF as both the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatPref() {
		Playlist.RepeatMode mode=null;
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			String name=prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode=Playlist.RepeatMode.valueOf(name);
		}
		if (mode==null) {
			if (playlist!=null) {
				mode=playlist.repeatMode;
			}
			else if (audioService!=null) {
				mode= audioService.getRepeatMode();
			}
			else {
				mode=Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The service is updated before this screen's list, and the choice is persisted so
	 * getRepeatPref returns it next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String s) {
		AudioService service=audioService;
		if (service!=null) {
			service.setRepeatMode(mode);
		}
		Playlist p=playlist;
		if (p!=null) {
			p.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (s!=null) {
			if (s.length()>0) {
				showToast(s);
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with an activeColor filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv=(ImageView)findViewById(R.id.indicator_repeat);
		if (iv!=null) {
			int filterToUse;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterToUse=inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterToUse=activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					filterToUse=activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(filterToUse, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Draws both indicators from the persisted modes rather than from any playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShufflePref());
		updateRepeatIcon(getRepeatPref());
	}

	/**
	 * Reuses one Toast so quick repeated taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String s) {
		if (s!=null) {
			if (s.length()>0) {
				if (toast==null) {
					toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast!=null) {
					toast.setText(s);
					toast.show();
				}
			}
		}
	}

	/**
	 * Publishes a playlist stub carrying this screen's id, persisted modes and class name through
	 * the manager's static slot, then sends the EXPAND request with the four resource arrays and
	 * the JSON file name. SAVE_AFTER_EXPANDING asks the manager to save the result; the expanded
	 * list returns by the PLAYLIST_EXPANDED broadcast, which also stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio125877_PlaylistManager.class);
		Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);
		// Same id as the list built from resources in onCreate.
		builder.id="Audio125877/playlist_584078_547329_125877";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShufflePref();
		builder.repeatMode = getRepeatPref();
		builder.className=getClass().getName();
		Playlist p=builder.build();
		Audio125877_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILES_RES_ID", R.array.Audio125877_track_files);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio125877_track_titles);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio125877_track_descriptions);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio125877_track_types);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125877_playlist.json");
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Replaces the refresh action with a ProgressBar; without a menu item yet it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressActive=false;
		}
		else {
			// start once the refresh action exists
			progressActive=true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not start the spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressActive=false;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps only its playlist, then scrolls to the
	 * row saved by savePrefs. A pending fresh start plays track 0 if the service is stopped, or
	 * paused on a different list; for example a service paused on this same list is left paused.
	 */
	private void updateList() {
		if (recyclerView==null) {
			return;
		}
		if (recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio125877));
		}
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter!=null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int listIndex=prefs.getInt("listIndex",0);
			if (layoutManager!=null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((pendingRefresh)&&(playlist!=null)&&(audioService!=null)) {
			boolean newPlaylistLoaded=playlist.matches(audioService.getPlaylist());
			if ((audioService.isStopped())||((audioService.isPaused())&&(!newPlaylistLoaded))) {
				playTrack(0);
			}
			pendingRefresh=false;
		}
	}

	/**
	 * ageMillis is sent as MAX_AGE_MILLISECS; onCreate passes 0 while a track info dialog is being
	 * restored. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent intent=new Intent("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.LOAD", null, this, Audio125877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125877_playlist.json");
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list itself is handed over through the
	 * manager's static slot before the request is sent.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.action.SAVE", null, this, Audio125877_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.FILENAME", "Audio125877_playlist.json");
		Audio125877_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds the dialog text for a stream from a ShoutcastInfo: online status, listeners, peak, max
	 * and bitrate. The stream title is appended to the track title after a blank line. An empty or
	 * null result leaves only the title and description.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
		String s;
		// Only a non-null result that is not ShoutcastInfo.empty() produces status lines; the song
		// title goes under the item title after two line separators.
		if ((result!=null)&&(result!=ShoutcastInfo.empty())) {
			int viewId=R.string.metadata_status_offline;
			if (result.online!=0) {
				viewId=R.string.metadata_status_online;
			}
			String lineSeparator=System.getProperty("line.separator");
			trackInfoTitle=item.title;
			String status=result.getSongTitle();
			if (status.length()>0) {
				trackInfoTitle+=lineSeparator;
				trackInfoTitle+=lineSeparator;
				trackInfoTitle+=result.getSongTitle();
			}
			s=getString(viewId) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle=item.title;
			s="";
		}
		trackInfoShoutcast=s;
		// Streams carry no tag data here, so artist, album and year are blanked and
		// onPrepareDialog hides those rows.
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		// Clears the fetch state first, then posts the dialog switch to the handler created with
		// the activity, so dismissing dialog 3 and showing dialog 2 run on its thread.
		metadataTask=null;
		pendingItem=null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Background pass over this screen's list that reconciles cache entries. Each entry marked
	 * complete becomes incomplete when caching is off or its file is missing. With auto-download
	 * on, QUEUED cacheable non-live tracks start downloading; a PLAYING or STREAMING entry that is
	 * not the service's current track becomes STOPPED, and the current track gets PLAYING,
	 * STREAMING or PAUSED. owner must be set before execute. The loops stop early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio125877 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				boolean enabled = NetworkUtils.isCacheEnabled();
				boolean queuing = NetworkUtils.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean currentPlaylistActive=owner.playlist.matches(owner.audioService.getPlaylist());
					// The current-track branches below also require currentPlaylistActive, so when
					// another list is playing none of this list's tracks counts as current.
					AudioItem currentTrack= currentPlaylistActive?owner.audioService.getCurrentItem():AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); ++trackIndex) {
						AudioItem trackItem = owner.playlist.getItem(trackIndex);
						if (trackItem!=null) {
							String url = trackItem.uri;
							boolean currentTrackActive=trackItem.isSameAs(currentTrack);
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									if ((!enabled) || (!owner.hasCacheFile(url))) {
										owner.audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if ((queuing) && (state == CacheItem.CacheState.QUEUED)) {
									if ((trackItem.isCacheable()) && (!trackItem.source.isLiveStream())) {
										owner.audioCacheService.download(trackItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING)||(state == CacheItem.CacheState.STREAMING)) {
									if (!(currentPlaylistActive&&currentTrackActive)) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (currentPlaylistActive&&currentTrackActive) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int trackCount=owner.playlist.size();
					for (int trackIndex=0;(trackIndex<trackCount)&&(!isCancelled());++trackIndex) {
						AudioItem trackItem=owner.playlist.getItem(trackIndex);
						if (trackItem!=null) {
							String url = trackItem.uri;
							if (owner.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									if ((!enabled) || (!owner.hasCacheFile(url))) {
										owner.audioCacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService s = owner.audioCacheService;
			}
			// The flag tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean b = (Boolean) o;
			if ((!isCancelled()) && (b)) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar and the current-time label; the total-time label is left as it was.
	 */
	private void resetProgress() {
		if (seekBar==null) {
			seekBar=(SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar!=null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the bar up afresh each call. It is disabled when no service is bound or the service
	 * holds another list. With a track it sets max to the duration, shows position and duration (a
	 * -1 from the service shows 0:00) and, while playing, schedules progressRunnable one second
	 * later. The seek listener and the play/pause buttons are updated on every call.
	 */
	private void refreshSeekBar() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null) {
			if ((audioService==null)||(!isCurrentPlaylistActive())) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// A null titleView marks a title that needs reloading after playTrack or
					// onStop.
					if (titleView==null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeString = null;
					int currentPosition = audioService.getPosition();
					if (currentPosition!=-1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					if (duration!=-1) {
						timeString = TimeFormatter.format(duration);
					}
					else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this list; the
						// time label follows the drag either way.
						if (fromUser && (audioService!=null)) {
							if (isCurrentPlaylistActive()) {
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
				updateControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls the service each second while it plays; it stops rescheduling itself once playback
	 * stops, and does nothing after onStop clears seekBar.
	 */
	private Runnable progressRunnable=new Runnable() {
		@Override
		public void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int currentPosition=audioService.getPosition();
					if (currentPosition!=-1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Takes the service from the binder's serviceRef and refreshes the controls. If the service
	 * already holds a non-empty list matching this one, this screen adopts the service's object so
	 * both share one current index and shuffle order. If it holds nothing, this list is handed
	 * over. A different non-empty list is left alone.
	 */
	private ServiceConnection playerConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder=(ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound=true;
			refreshSeekBar();
			if (audioService.getState()== AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if ((playlist!=null)&&(audioService!=null)) {
				Playlist p=audioService.getPlaylist();
				if ((p!=null)&&(p.size()!=0)) {
					if (playlist.matches(p)) {
						playlist=p;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A fresh start (no saved state) begins playing the first track once the service
				// is available, if it is stopped or paused on another list, then clears the flag
				// so this happens once.
				if (pendingRefresh) {
					if ((audioService.isStopped())||((audioService.isPaused())&&(!playlist.matches(audioService.getPlaylist())))) {
						playTrack(0);
					}
					pendingRefresh =false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// audioService is kept, which lets playTrack rebind later.
			serviceBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder=(ServiceBinder)service;
			// Binding is done once the cache file name is handed over, so the cache service works
			// on this screen's own store.
			audioCacheService=(AudioCacheService)binder.serviceRef.get();
			cacheBound=true;
			audioCacheService.handleFileName("Audio125877_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound=false;
			backgroundTask=null;
		}
	};

	/**
	 * Reconciles a freshly loaded or expanded playlist with the one the service holds, so the
	 * service keeps playing the same track under its new index. If the service's playlist is
	 * neither this activity's object nor the same list by matches, it is left untouched.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		// Needs both a service and a list; with no previous list on the service only the final
		// hand-over below runs.
		if ((audioService!=null)&&(newPlaylist!=null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.reset();
				// When the service holds this screen's own object its index is already right, so
				// no remapping is needed.
				if (!oldPlaylist.isEqualTo((Object) (playlist))) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// The old index is kept while it still points at the item the service is
					// playing; otherwise the item is looked up in the new list by identity, then
					// by URI. Example: the playing track sat at 4 in the old list and at 2 after
					// expanding, so the new list's current index becomes 2.
					int newTrackNumber = oldPlaylist.getCurrentIndex();
					if ((newTrackNumber==-1)||(!AudioItem.areSame(oldPlaylist.getItem(newTrackNumber), audioService.getCurrentItem()))) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem!=null) {
							newTrackNumber=newPlaylist.indexOf(currentAudioItem);
							if (newTrackNumber==-1) {
								newTrackNumber=newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							newTrackNumber=-1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackNumber)) {
						newPlaylist.setCurrentIndex(newTrackNumber);
					}
				}
				// Carries the service's playback state onto the new list.
				newPlaylist.playbackState=audioService.getState();
			}
			// The new list is handed to the service even when there was no previous playlist;
			// startIndex is reset so nothing resumes mid-track from an earlier position.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onTrackClick(int trackNumber) {
		// Negative positions come from rows without a track and are ignored.
		if (trackNumber<0) {
			return;
		}
		playTrack(trackNumber);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control bar, wires every button to onClick and sets up the list. Saved
		// state restores the track info dialog and refresh flags. If the playlist manager is idle,
		// an expandable list is loaded from its saved JSON, or else a list is built from the
		// resource arrays and shown at once. If the manager is busy, its broadcast delivers the
		// list after onStart registers the receiver, and a running expansion shows the spinner.
		super.onCreate(savedInstanceState);
		Bundle restoredState=savedInstanceState;
		setToolbarTitle(R.string.Audio125877_activity_title);
		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if (stub!=null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setInflatedId(-1);
			View inflatedView=stub.inflate();
			if (inflatedView==null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton=(ImageButton)findViewById(R.id.prev);
		if (imageButton!=null) {
			imageButton.setOnClickListener(this);
		}
		imageButton=(ImageButton)findViewById(R.id.next);
		if (imageButton!=null) {
			imageButton.setOnClickListener(this);
		}
		imageButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton!=null) {
			imageButton.setOnClickListener(this);
		}
		imageButton=(ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton!=null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appCode==-1) {
			appCode=AppUtils.getAccentColor(this);
		}
		boolean restoredInfo=false;
		if (restoredState!=null) {
			// restoredInfo becomes true when either the info dialog was showing or a fetch was in
			// progress.
			restoredInfo = restoredState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredInfo;
			lastBadHtml =restoredState.getString("LastBad7Html");
			pendingItem =(AudioItem)restoredState.getParcelable("GettingTrackInfo");
			if (pendingItem !=null) {
				restoredInfo = true;
			}
			trackInfoTitle =restoredState.getString("TrackInfoTitle");
			trackInfoAlbum =restoredState.getString("TrackInfoAlbum");
			trackInfoArtist =restoredState.getString("TrackInfoArtist");
			trackInfoYear =restoredState.getString("TrackInfoYear");
			trackInfoShoutcast =restoredState.getString("TrackInfoShoutcast");
			trackInfoDescription =restoredState.getString("TrackInfoDescription");
			trackInfoScrollY =restoredState.getInt("TrackInfoScrollY", 0);
			statusText=restoredState.getString("StatusText");
			if (statusText!=null) {
				setTrackTitle(statusText);
			}
			progressActive=restoredState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=restoredState.getBoolean("NeedRefreshAction");
			playlistExpandable = restoredState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start may auto-play track 0.
		pendingRefresh=restoredState==null;
		if (!Audio125877_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio125877_track_types, R.array.Audio125877_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is a maximum age of 24 hours; 0 is passed while a track info dialog
				// is being restored.
				loadPlaylist(((!showingTrackInfo)&&(!restoredInfo))?86400000L:0L);
			}
			else {
				Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);
				builder.id="Audio125877/playlist_584078_547329_125877";
				Playlist.PlaylistExpander resourceBuilder=builder.withResources(this, R.array.Audio125877_track_files, R.array.Audio125877_track_titles, R.array.Audio125877_track_descriptions, R.array.Audio125877_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShufflePref();
				resourceBuilder.repeatMode = getRepeatPref();
				resourceBuilder.className=getClass().getName();
				playlist=resourceBuilder.build();
				updateList();
			}
		}
		else {
			if (restoredState==null) {
				playlistExpandable=Playlist.isExpandable(this,R.array.Audio125877_track_types, R.array.Audio125877_track_files);
				needRefreshAction=playlistExpandable;
			}
			if (Audio125877_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			displayRotation=display.getRotation();
		}
		// Theme colours until onToolbarSwatchReady supplies the toolbar's own.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo=false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo=false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask!=null) {
							metadataTask.cancel(true);
							metadataTask=null;
							pendingItem=null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id==2) {
			if ((showingTrackInfo)&&(trackInfoView!=null)) {
				TextView titleText=(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText!=null) {
					titleText.setText(((trackInfoTitle!=null)&&(trackInfoTitle.length()>0))?trackInfoTitle:getString(R.string.track_has_no_title));
				}
				View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
				View artistLine=trackInfoView.findViewById(R.id.artist_line);
				TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist!=null)&&(trackInfoArtist.length()>0)) {
					if (artistHeading!=null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine!=null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText!=null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading!=null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine!=null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText!=null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading=trackInfoView.findViewById(R.id.album_heading);
				View albumLine=trackInfoView.findViewById(R.id.album_line);
				TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum!=null)&&(trackInfoAlbum.length()>0)) {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText!=null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText!=null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading=trackInfoView.findViewById(R.id.year_heading);
				View yearLine=trackInfoView.findViewById(R.id.year_line);
				TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear!=null)&&(trackInfoYear.length()>0)) {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine!=null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText!=null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine!=null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText!=null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast!=null)&&(trackInfoShoutcast.length()>0)) {
					if (shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading!=null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine!=null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText!=null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine=trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription!=null)&&(trackInfoDescription.length()>0)) {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText!=null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null) {
							// Posted so the saved scroll offset applies after the dialog is laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText!=null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id==3) {
			final AudioItem audioItem=pendingItem;
			if (audioItem!=null) {
				// A live stream gets a status fetch unless its URL failed before; a known-bad URL
				// shows the dialog at once with only title and description.
				if (audioItem.source.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingItem=audioItem;
						RemoteInfoTask.Callback streamListener=new RemoteInfoTask.Callback() {
							@Override
							public void onResult(ShoutcastInfo result) {
								showTrackInfo(audioItem, result);
							}

							@Override
							public void onError(String url, int code) {
								// -1 and -3: the host gives no status page, so isNewUrl skips it later.
								if ((code==-1)||(code==-3)) {
									lastBadHtml=url;
								}
							}
						};
						RemoteInfoTask streamTask=new RemoteInfoTask(streamListener);
						metadataTask=streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				// Non-stream items are read for tags: assets through AssetInfoTask, anything else
				// through RemoteMetadataTask on the URI. Both report to tagListener, which
				// switches from dialog 3 to dialog 2.
				pendingItem=audioItem;
				InfoListener tagListener=new InfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						metadataTask=null;
						pendingItem=null;
						// An untagged or unreadable file shows the item's own title.
						String title=(info!=null)?info.title:null;
						trackInfoTitle=((title!=null)&&(title.length()>0))?title:audioItem.title;
						trackInfoAlbum=(info!=null)?info.album:"";
						trackInfoArtist=(info!=null)?info.artist:"";
						trackInfoYear=(info!=null)?info.year:"";
						trackInfoShoutcast="";
						trackInfoDescription=audioItem.description;
						if (handler!=null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoScrollY=0;
									showingTrackInfo=true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask=new AssetInfoTask(tagListener);
					metadataTask=assetTask;
					try {
						String uri=audioItem.uri;
						String folder=playlist.folder;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses "a.mp3" as is.
						String path=((folder!=null)&&(!"".equals(folder)))?folder+"/"+uri:uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// An asset that cannot be opened still gets a dialog, showing only its
						// title and description.
						e.printStackTrace();
						metadataTask=null;
						pendingItem=null;
						if (handler!=null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(audioItem, ShoutcastInfo.empty());
									trackInfoScrollY=0;
									showingTrackInfo=true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask=new RemoteMetadataTask(tagListener);
				metadataTask=remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler!=null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareItem) {
			MenuItem shareItem=menu.findItem(R.id.share);
			if (shareItem!=null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem!=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem=menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType=PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindPending) {
				bindPending=true;
				Intent intent=new Intent("com.mivorio.dev547329.app584078.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound alongside; its connection hands over this screen's cache file.
		if (!cacheBound) {
			Intent cacheIntent=new Intent("com.mivorio.dev547329.app584078.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound=bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =new AudioServiceReceiver();
			if (audioServiceReceiver!=null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev547329.app584078.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if (setRingtoneReceiver!=null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver==null) {
			IntentFilter intentFilter=new IntentFilter("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask!=null) {
			metadataTask.cancel(true);
			metadataTask=null;
		}
		pendingItem=null;
		audioService=null;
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
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio125877_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode!=-1)&&(pendingTrackIndex!=-1)) {
					checkStorageAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode=-1;
				pendingTrackIndex=-1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus playlistStatus=Audio125877_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio125877_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}
		stopBlinking();
		if (serviceBound||bindPending) {
			unbindService(playerConnection);
			serviceBound=false;
			bindPending=false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound=false;
		}
		if (audioServiceReceiver!=null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver =null;
		}
		if (setRingtoneReceiver!=null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if (playlistManagerReceiver!=null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
		titleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track each time the screen loses focus.
		savePrefs();
		retainingInstance=false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem !=null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo)&&(trackInfoView!=null)) {
			View sv=trackInfoView.findViewById(R.id.scrollview);
			if (sv!=null) {
				trackInfoScrollY=sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor!=-1) {
			toolbarColor=bgColor;
			LinearLayout ll=(LinearLayout)findViewById(R.id.music_controls);
			if (ll!=null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(titleColor);
	}

	@Override
	public void onClick(View v) {
		if (v==null) {
			return;
		}
		int id=v.getId();
		if (id==R.id.play) {
			if (audioService!=null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlistTrackNumber=0;
				if (playlist!=null) {
					playlistTrackNumber=playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev547329.app584078.extra.TRACK_INDEX", playlistTrackNumber);
				intent.putExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id==R.id.pause) {
			if (audioService!=null) {
				Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id==R.id.stop) {
			if (audioService!=null) {
				Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id==R.id.prev) {
			if (isCurrentPlaylistActive()) {
				Intent intent=new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist!=null) {
				playlist.previous();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id==R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent intent=new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist!=null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id==R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode=getShufflePref();
			if (mode==Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id==R.id.indicator_repeat) {
			Playlist.RepeatMode mode=getRepeatPref();
			switch (mode) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item=menu.findItem(R.id.shuffle_mode);
		if (item!=null) {
			SubMenu subMenu=item.getSubMenu();
			if (subMenu!=null) {
				Playlist.ShuffleMode mode=getShufflePref();
				int menuId;
				if (mode==Playlist.ShuffleMode.SEQUENTIAL) {
					menuId=R.id.shuffle_mode_off;
				} else {
					menuId=R.id.shuffle_mode_on;
				}
				item=subMenu.findItem(menuId);
				if (item!=null) {
					item.setChecked(true);
				}
			}
		}
		item=menu.findItem(R.id.repeat_mode);
		if (item!=null) {
			SubMenu subMenu=item.getSubMenu();
			if (subMenu!=null) {
				Playlist.RepeatMode mode=getRepeatPref();
				int menuId=R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						menuId=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item=subMenu.findItem(menuId);
				if (item!=null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean completed=true;
		int id=item.getItemId();
		if (id==R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id==R.id.refresh) {
			savePrefs();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id==R.id.share) {
			// Prefers the service's now-playing text unless it equals no_track, adding the URI for
			// remote items. Without a service track the list's current item is used, and if the
			// text is still empty the app name is used.
			String nowPlaying="";
			if ((audioService!=null)&&(audioService.hasTrack())) {
				String title=audioService.getNowPlayingText();
				if ((title!=null)&&(title.length()>0)&&(!title.equals(getString(R.string.no_track)))) {
					nowPlaying=getString(R.string.listening_to, title);
				}
				AudioItem audioItem=audioService.getCurrentItem();
				if ((audioItem!=null)&&(audioItem.isRemote())) {
					if (nowPlaying.length()>0) {
						nowPlaying+=" ";
					}
					nowPlaying+=audioItem.uri;
				}
			}
			else if ((playlist!=null)&&(playlist.getCurrentIndex()!=-1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying=buildNowPlayingText(audioItem);
			}
			if (nowPlaying.length()==0) {
				nowPlaying=getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
			}
			Intent intent=new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
		}
		else if (id==R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode=Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			completed=false;
		}
		else if (id==R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode=Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			completed=false;
		}
		else if (id==R.id.repeat_mode_off) {
			if (playlist!=null) {
				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else {
				completed=false;
			}
		}
		else if (id==R.id.repeat_mode_single) {
			if (playlist!=null) {
				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else {
				completed=false;
			}
		}
		else if (id==R.id.repeat_mode_all) {
			if (playlist!=null) {
				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else {
				completed=false;
			}
		}
		else if (id==R.id.stop) {
			if (audioService!=null) {
				Intent intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
				startService(intent);
			}
		}
		else {
			completed=false;
		}
		boolean result=false;
		if (completed) {
			result=true;
		}
		else {
			if (super.onOptionsItemSelected(item)) {
				result=true;
			}
		}
		return result;
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
		Playlist p=playlist;
		if (p!=null) {
			if (p.isValidIndex(trackNumber)) {
				AudioItem audioItem = p.getItem(trackNumber);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNumber = item.getItemId();
		if (trackNumber != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStorageAndSet(1, trackNumber);
						}
						else {
							requestWriteSettings(1, trackNumber);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStorageAndSet(2, trackNumber);
						}
						else {
							requestWriteSettings(2, trackNumber);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStorageAndSet(3, trackNumber);
						}
						else {
							requestWriteSettings(3, trackNumber);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist!=null) {
							AudioItem audioItem=playlist.getItem(trackNumber);
							if (audioItem!=null) {
								String nowPlaying=buildNowPlayingText(audioItem);
								if (nowPlaying.length()==0) {
									nowPlaying=getString(R.string.listening_to, AppUtils.getAppName(this, appCode));
								}
								Intent intent=new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								startActivity(intent);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
							if (audioCacheService != null) {
								// Group 11 passes true as the third download argument and AUTOPLAY
								// true in the fallback intent; group 12 passes false in both.
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent=new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent=new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev547329.app584078.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNumber))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNumber))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean positionReset = false;
						// The playing track also seeks to 0; any other track only has its stored
						// cache progress reset, and rows are redrawn only after a reset.
						if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNumber))) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
							}
							positionReset = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
							positionReset = true;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter=recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNumber);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev547329.app584078.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev547329.app584078.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode=-1;
		pendingTrackIndex=-1;
	}

	static private String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!"com.mivorio.dev547329.app584078.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev547329.app584078.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On LOADED or EXPANDED the manager's list replaces this one, gets the persisted modes, is
	 * reconciled with the service and shown. NOT_LOADED falls back to expanding from resources.
	 * Among errors only an expansion error stops the spinner, and valueOf throws on an unknown
	 * status name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachToService=true;
				// Decided before playlist is replaced, so it compares the service's list with the
				// old one: attach when the service has no list or its list matches. Example: a
				// service playing another screen's list keeps it.
				if ((audioService==null)||((audioService.getPlaylist()!=null)&&(!audioService.getPlaylist().matches(playlist)))) {
					attachToService=false;
				}
				Playlist.RepeatMode repeatMode=getRepeatPref();
				Playlist.ShuffleMode shuffleMode=getShufflePref();
				Playlist p=Audio125877_PlaylistManager.getCurrentPlaylist();
				if (p!=null) {
					playlist=p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updateList();
					updateModeIcons();
					// Written back so the next load finds this list; after an expansion the
					// manager saves through SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshSeekBar();
					if ((audioService!=null)&&(isCurrentPlaylistActive())) {
						if (audioService.getState()== AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService=true;
				if ((audioService==null)||((audioService.getPlaylist()!=null)&&(!audioService.getPlaylist().matches(playlist)))) {
					attachToService=false;
				}
				Playlist.RepeatMode repeatMode=getRepeatPref();
				Playlist.ShuffleMode shuffleMode=getShufflePref();
				Playlist p= Audio125877_PlaylistManager.getCurrentPlaylist();
				if (p!=null) {
					playlist=p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					updateList();
					updateModeIcons();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev547329.app584078.Audio125877.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status=intent.getStringExtra("com.mivorio.dev547329.app584078.PlaylistManager.extra.STATUS");
				if (status!=null) {
					PlaylistStatus playlistStatus=PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds a list matching this one, so playback
	 * started from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev547329.app584078.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app584078.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows the new title and the pause button at 0:00; Stopped resets
				// progress and the buttons; Playing refreshes the seek bar; Paused starts the time
				// label blinking. Rows are redrawn afterwards so row state follows.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						String noTrack=getString(R.string.no_track);
						// The title is cleared on stop unless it already shows the no_track text.
						if ((statusText!=null)&&(!statusText.equals(noTrack))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshSeekBar();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekTo = intent.getIntExtra("com.mivorio.dev547329.app584078.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
				}
			} else if ("com.mivorio.dev547329.app584078.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metadata = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text that arrives while the service is
				// stopped blanks the title instead, unless the title already reads no_track.
				if ((metadata!=null)&&(metadata.length()!=0)) {
					if (audioService!=null) {
						if ((audioService.getState()== AudioService.PlaybackState.Stopped)&&(statusText!=null)) {
							String noTrack=getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								metadata="";
							}
						}
					}
				}
				else {
					metadata=getString(R.string.no_track);
				}
				setTrackTitle(metadata);
			} else if (!"com.mivorio.dev547329.app584078.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev547329.app584078.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app584078.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
