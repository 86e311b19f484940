/*
 * Shows one playlist of audio tracks in a RecyclerView above a music-controls bar, and drives
 * playback by sending action intents to a bound AudioService. Downloads and cache states go
 * through a bound AudioCacheService, and a CacheSyncTask keeps the cache map in line with the
 * files on disk and the service's state. When the playlist is expandable, the
 * Audio596992_PlaylistManager service loads, expands and saves it, and reports back by local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. Context-menu rows dispatch by menu group id to play,
 * cache, share, track-info and set-as-sound actions; the set-as-sound actions pass through
 * write-settings and storage permission steps that keep the request in pendingRequestCode and
 * pendingTrackIndex.
 */
package com.zenleto.songs.beehits;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Lists the audio tracks of a playlist and controls their playback.
 */
public class Audio596992 extends AndromoActivity
    implements TrackAdapter.ItemClickListener, View.OnClickListener, TrackAdapter.ContextMenuListener {
    /**
     * Called when list item is clicked.
     * @param position The position of the item clicked.
     */
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as -1, stops here, so playTrack only ever sees an index of
        // zero or more.
        if (position < 0) {
            return;
        }

        // playTrack sets the playlist's current index first and then tells the service to play
        // that same index.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * From API 23 (M), changing system sounds needs a special grant that is checked with
     * Settings.System.canWrite. Below that level no such grant exists, so true is returned. Each
     * set-as-sound branch below uses this to choose between going straight to the storage check
     * and first sending the user to the settings panel.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called when an item on a context menu is clicked.
     * @param item The menu item that was activated.
     * @return Returns <code>true</code> if the event was handled,
     *         or <code>super.onContextItemSelected()</code> if the event was not handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu passes the track index as the item id, so the id here is the row
        // position and the group id picks the action. An id of -1 did not come from a track row
        // and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int menuGroupId = item.getGroupId();
        // Track info is handled before the switch. It only records the item and shows the progress
        // dialog; onPrepareDialog then sees gettingTrackInfoItem and starts the lookup task for
        // it.
        if (menuGroupId == MENU_GROUP_TRACK_INFO) {
            // Item info.
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            // The event counts as handled even when no playlist or item was found; in that case no
            // dialog is shown.
            return true;
        }

        switch (menuGroupId) {
            // Each sound group follows the same route. With the write-settings grant it goes on to
            // the storage permission step. Without it, requestWriteSettingsPermission stores the
            // type and index and opens the settings panel, and onActivityResult resumes from those
            // stored values.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            }

            // Share builds the now-playing text for the long-pressed row, not for the playing
            // track. A missing playlist or item shows a toast and sends no intent. If the text is
            // empty, it falls back to "listening to" followed by this screen's title, looked up by
            // activityIndex.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(Audio596992.this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Play-cached applies only to downloadable tracks that are not live streams, the same
            // test the menu uses to show the entry. It builds a PendingIntent that plays this
            // index on AudioService and hands it to the cache service, which fires it once the
            // download is done. Each PendingIntent gets a fresh request code from
            // RequestCodes.next(), so with flags 0 it does not match an earlier one.
            case MENU_GROUP_PLAY_CACHED: {
                // Play cached audio track using AudioService and AudioCacheService.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable() && !audioItem.trackType.isStream())) {
                        final int reqCode = RequestCodes.next();
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.zenleto.songs.beehits.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.zenleto.songs.beehits.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The play intent carries what the service needs to rebuild this playlist
                        // itself: the manager's preferences prefix and a pending LOAD intent for
                        // the saved playlist JSON.
                        playIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio596992_PlaylistManager.getPreferencesName());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.zenleto.songs.beehits.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio596992_PlaylistManager.createLoadIntent(
                            Audio596992.this, "Audio596992_playlist.json");
                        final PendingIntent loadIntentPending = PendingIntent.getService(
                            Audio596992.this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                        final PendingIntent pendingPlay = PendingIntent.getService(
                            Audio596992.this, reqCode, playIntent, 0);
                        // When the cache service is bound, the download starts directly. Otherwise
                        // the service is started with a DOWNLOAD intent whose AUTOPLAY extra is
                        // true and which carries the same pending play intent.
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                final Intent autoCacheIntent = new Intent(
                                    "com.zenleto.songs.beehits.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                autoCacheIntent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", audioItem.uri);
                                autoCacheIntent.putExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", true);
                                autoCacheIntent.putExtra("com.zenleto.songs.beehits.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(autoCacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download-only uses the same downloadable, non-stream test. Unbound, the cache
            // service is started with AUTOPLAY false. Bound, the uri is queued in the running
            // service.
            case MENU_GROUP_CACHE_STREAM: {
                // Download stream to cache without playing.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable() && !audioItem.trackType.isStream())) {
                        if (cacheService == null) {
                            // Start the cache service as a one-shot.
                            final Intent downloadIntent = new Intent("com.zenleto.songs.beehits.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zenleto.songs.beehits.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancel needs the bound cache service, because the item's state is read from its
            // cacheMap. Only QUEUED or DOWNLOADING items get a CANCEL intent, sent to
            // FileDownloader through the cache service's own context. The intent carries the uri,
            // the current time and the cache file name in use.
            case MENU_GROUP_CANCEL_CACHE_STREAM: {
                // Cancel a queued or running download.
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        final AudioCacheService service = cacheService;
                        final String uri = audioItem.uri;
                        if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            final CacheItem.CacheItemState state = service.cacheMap.getState(uri);
                            if ((state == CacheItem.CacheItemState.QUEUED) ||
                                (state == CacheItem.CacheItemState.DOWNLOADING)) {
                                final Intent cancelIntent = new Intent("com.zenleto.songs.beehits.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.zenleto.songs.beehits.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.zenleto.songs.beehits.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Plain tracks and streams share one path, which is the same one a row click takes.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_STREAM: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when this row is the service's current track in this same
            // playlist; any other row is ignored. retryCount is cleared and autoplay is turned off
            // before the action is sent, as in the other places that hand the service a command.
            case MENU_GROUP_PAUSE_STREAM: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case MENU_GROUP_STOP_STREAM: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // When the row is the service's current track, the service seeks to 0 and, if the
            // cache service is bound, the row's stored value is set to 0. For any other row only
            // the cache value is reset, which needs the cache service. The list is redrawn only
            // when one of these branches ran, so the row shows its new state.
            case MENU_GROUP_RESET_POSITION: {
                // Rewind the track and forget its saved position.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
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
            }

            // With no bound cache service, a one-shot DELETE intent starts the service for this
            // uri; with one, the file is deleted through it directly.
            case MENU_GROUP_DELETE_CACHE_STREAM: {
                // Delete cached file.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // Start the cache service as a one-shot.
                            final Intent deleteIntent = new Intent("com.zenleto.songs.beehits.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenleto.songs.beehits.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above returns true, even when a feature flag or missing playlist
        // meant that nothing was done.
        return true;
    }

    /**
     * An item options menu item was selected.
     * @param item The {@link android.view.MenuItem} that was selected.
     * @return <code>true</code> to ignore further processing of an event.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled decides whether the superclass also sees the event. The two shuffle cases leave
        // it false, so super.onOptionsItemSelected runs after them too.
        boolean handled = false;

        switch (item.getItemId()) {
            // The list's scroll position is saved before expanding, so restoreListPosition can
            // return to it once the expanded playlist is shown.
            case R.id.refresh: {
                // Expand and reload the playlist.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry always shows the "no current track" toast and does nothing else.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is marked handled even when the service is not bound and no intent was sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }

            // With a prepared service, the text comes from the service's now-playing title,
            // skipped when empty or equal to the "no track" string, followed by the playing item's
            // uri when it can be shared. For example, title "A" and uri "u" give listening_to("A")
            // + " u". With no prepared service, the playlist's current item is used through
            // getNowPlayingText, and only when an index is selected.
            case R.id.share: {
                Intent intent = null;
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    final String nowPlayingTitle = audioService.getNowPlayingText();
                    if ((nowPlayingTitle != null) &&
                            (nowPlayingTitle.length() > 0) &&
                            (!nowPlayingTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && playingItem.isUriShareable()) {
                        // Show the URL.
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += playingItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to "listening to" with this screen's title, so the share
                // intent never carries an empty body.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityTitles.getTitle(Audio596992.this, activityIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * This prepares the Options Menu.
     * This is called every time the menu is opened, so you can update it's contents.
     * @param menu The options menu to prepare.
     * @return <code>true</code> for the menu to be displayed; <code>false</code> to not show the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is prepared again each time it opens, so the checked radio entries always match
        // getShuffleMode and getRepeatMode, which read the stored preference first.
        final MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            final SubMenu subMenu = itemShuffleMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();

                final MenuItem shuffleModeItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if (itemRepeatMode != null) {
            final SubMenu subMenu = itemRepeatMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // Any repeat mode other than the three listed falls back to checking the "off"
                // entry.
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                final MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Create a new context menu for a track of the list.
     * @param menu The context menu to create.
     * @param contextMenuInfo The index of the track the menu is shown for.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int contextMenuInfo) {
        // Entries are added only for a valid index. Each entry's item id is the row index, which
        // onContextItemSelected reads back as the position. A row with no item still gets a
        // generic header and the sound and share entries, but none of the playback or cache
        // entries.
        if ((playlist != null) && playlist.isValidIndex(contextMenuInfo)) {
            final AudioItem audioItem = playlist.getItem(contextMenuInfo);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, contextMenuInfo, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show the "Set ringtone" menu option only if we have a voice-capable phone.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(MENU_GROUP_RINGTONE, contextMenuInfo, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, contextMenuInfo, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, contextMenuInfo, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, contextMenuInfo, 0, R.string.audio_context_menu_share);
            }

            // The playback and cache entries, each shown where its handler acts on this row.
            if (audioItem != null) {
                final boolean stream = audioItem.trackType.isStream();
                final boolean current = (audioService != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuInfo);
                if (audioService != null) {
                    menu.add(stream ? MENU_GROUP_PLAY_STREAM : MENU_GROUP_PLAY, contextMenuInfo, 0,
                            stream ? R.string.audio_context_menu_play_stream : R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(MENU_GROUP_PAUSE_STREAM, contextMenuInfo, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP_STREAM, contextMenuInfo, 0, R.string.audio_context_menu_stop);
                }
                if ((audioService != null) && (current || (cacheService != null))) {
                    menu.add(MENU_GROUP_RESET_POSITION, contextMenuInfo, 0, R.string.audio_context_menu_reset_position);
                }
                if (audioItem.isDownloadable() && !stream) {
                    menu.add(MENU_GROUP_PLAY_CACHED, contextMenuInfo, 0, R.string.audio_context_menu_play_cached);
                    menu.add(MENU_GROUP_CACHE_STREAM, contextMenuInfo, 0, R.string.audio_context_menu_download);
                }
                // With no cache service the state counts as NONE, which hides the cancel entry;
                // the cancel handler also needs the cache service.
                final CacheItem.CacheItemState state = ((cacheService != null) && (cacheService.cacheMap != null)) ?
                        cacheService.cacheMap.getState(audioItem.uri) : CacheItem.CacheItemState.NONE;
                if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING)) {
                    menu.add(MENU_GROUP_CANCEL_CACHE_STREAM, contextMenuInfo, 0, R.string.audio_context_menu_cancel_download);
                }
                if ((cacheService != null) && cacheService.isFileCached(audioItem.uri)) {
                    menu.add(MENU_GROUP_DELETE_CACHE_STREAM, contextMenuInfo, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body; super.onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Get the parent classes.
     * @return An array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Show the hamburger button.
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is a static field, so every instance of this class shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Perform the onCreate life-cycle event.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to be set here, because onStart registers all three receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596992_activity_title);

        // The music-controls layout is inflated into the stub, and the stub is hidden if inflation
        // gives no view. Every later lookup of the play, pause, seek bar and time views depends on
        // this layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields, and updateMusicControls toggles the
        // visibility of the same fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in playTrack, so the layout must
        // provide it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this screen's position in the class-name array by comparing the full class name
        // with the package name plus "." plus each entry. For example, entry "Audio596992" matches
        // a class named package + ".Audio596992". If nothing matches, the index stays -1; the
        // share fallback title is looked up with this index.
        if (activityIndex == -1) {
            final String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            activityIndex = -1;
            for (int index = 0, count = activityClassNames.length; index < count; ++index) {
                if (className.equals(packagePrefix + activityClassNames[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }

        // restoringTrackInfo is true when the info dialog was open or a lookup was still pending.
        // It sets the load's maximum age to 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACKINFO_KEY);
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. refreshList and onServiceConnected play this index
            // once the service is bound and then reset it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playFirstTrack is false, so no path here starts track 0 on its own.
        playFirstTrack = false;

        // If the manager is neither loading nor expanding, this either asks it to load the saved
        // JSON (expandable playlists) or builds the playlist at once. The direct build reads four
        // parallel resource arrays of files, titles, descriptions and types under the fixed asset
        // folder.
        if (!Audio596992_PlaylistManager.isLoadingOrExpanding(this)) {
            // It's not loading and not expanding.
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                final long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? MILLISECS_IN_DAY :
                    0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path = "Audio596992/playlist_0";
                builder.folderType = Playlist.PlaylistExpander.FolderType.FOLDER;

                final Resources resources = getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio596992_track_files),
                    resources.getStringArray(R.array.Audio596992_track_titles),
                    resources.getStringArray(R.array.Audio596992_track_descriptions),
                    resources.getStringArray(R.array.Audio596992_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // refreshList attaches the adapter. The service is normally not yet bound at this
                // point, so any autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // While a load or expand is running, for example after a rotation, no new one is
            // started. The flags are reset only on a fresh start, because a restored bundle
            // already set them. If an expand is running, the refresh spinner is shown, or deferred
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }

            final boolean isExpanding = Audio596992_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshing();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog theDialog;
        ProgressDialog progressDialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The info view is kept in trackInfoView, so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                theDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, which is saved on
                                // rotation and decides whether the dialog is filled.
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
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                progressDialog = new ProgressDialog(this);
                theDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears the pending
                        // item. It also removes the dialog, so the next showDialog call builds a
                        // new one and onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                theDialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return theDialog;
    }

    /**
     * Prepares a dialog for display.
     * @param id The dialog ID.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before every display of a managed dialog, including its automatic
        // re-display after recreation, so the info fields and lookups are set up here and not in
        // onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info view is filled only while showingTrackInfo is true. An empty title
                // shows a placeholder. Every other row, with its heading and divider, is shown
                // when its value is non-empty and hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    // Title row.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist row.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album row.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year row.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast row.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description row.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // The lookup starts when the progress dialog is prepared, so a progress dialog shown
            // again after recreation, with gettingTrackInfoItem restored from the bundle, starts
            // it again. A stream uri equal to lastBadHtml skips the network task and goes straight
            // to showTrackInfo with an empty result.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            AudioLoadListener audioLoadListener = new AudioLoadListener(this, audioItem);
                            StreamInfoTask audioTask = new StreamInfoTask(audioLoadListener);
                            trackInfoTask = audioTask;
                            audioTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, AudioResult.empty());
                        }
                    } else {
                        // Non-stream tracks are looked up through TrackInfoCallback: bundled
                        // assets through a file descriptor and all others through their uri.
                        gettingTrackInfoItem = audioItem;
                        TrackInfoCallback audioCallback = new TrackInfoCallback(this, audioItem);

                        if ((audioItem.isAsset())) {
                            AssetTrackInfoTask audioUriTask = new AssetTrackInfoTask(audioCallback);
                            trackInfoTask = audioUriTask;
                            try {
                                final String fileName = audioItem.uri;
                                // Asset paths are relative to the playlist folder when it is set,
                                // for example folder "a" and file "b.mp3" give "a/b.mp3". With no
                                // folder, the file name is used on its own. Right after a rotation the
                                // playlist is still loading: its folder is then this screen's own.
                                final String containingFolder = (playlist != null) ? playlist.folder :
                                        "Audio596992/playlist_0";
                                final String subPath = (((containingFolder != null) && (!"".equals(containingFolder))) ?
                                        (containingFolder + "/" + fileName) : fileName);
                                final AssetFileDescriptor afd = getAssets().openFd(subPath);
                                audioUriTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // Asset file doesn't exist.
                                e.printStackTrace();
                                // The task and pending item are cleared first, so a later cancel
                                // of the progress dialog does not act on a task that never
                                // started.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // The dialog is posted through the handler rather than shown
                                // inline, because this runs inside onPrepareDialog.
                                if (handler != null) {
                                    handler.post(new ShowTrackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            UrlTrackInfoTask audioUrlTask = new UrlTrackInfoTask(audioCallback);
                            trackInfoTask = audioUrlTask;
                            audioUrlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, a posted runnable closes the progress dialog and
                    // shows the error.
                    if (handler != null) {
                        // With no pending item the progress dialog cannot get a result; the posted
                        // runnable closes it and reports the error.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds and removes the dynamic options menu items.
     * @param menu the menu provided by the user
     * @return whether or not the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its own icon when enabled, and removed
        // when not.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is needed, so showRefreshing can expand
        // its action view. If a spinner was requested before the menu existed,
        // startProgressPending is true and the spinner starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform the onDestroy life-cycle event.
     */
    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the pending item dropped, so no later callback shows
        // a dialog for this destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Perform the onPause life-cycle event.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, which restoreListPosition
        // reads back.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Perform the onRestart life-cycle event.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen, an expandable playlist is refreshed from the manager's
        // stored status: EXPANDED starts a new expand, and SAVED starts a load with a one-day
        // maximum age.
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio596992_PlaylistManager.readStatus(Audio596992.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Perform the onResume life-cycle event.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is kept across a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Perform the onSaveInstanceState life-cycle event.
     * @param outState Save the current state to this bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, and its presence makes onCreate
        // treat the dialog as being restored.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACKINFO_KEY, gettingTrackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACKINFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view here, because it is not recorded
        // while the user scrolls.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Perform the onStart life-cycle event.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read again on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // audioServiceBinding stops a second bind while the first is still pending. The flag is
        // only cleared in onStop, after unbinding.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.zenleto.songs.beehits.audio.action.START",
                null, this, AudioService.class);
            audioIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYER_TYPE", 0);
            // PLAYER_TYPE 0 is also what every play intent in this class sends.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.zenleto.songs.beehits.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.zenleto.songs.beehits.broadcast.STATE_CHANGED");
            filter.addAction("com.zenleto.songs.beehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenleto.songs.beehits.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenleto.songs.beehits.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenleto.songs.beehits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                "com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenleto.songs.beehits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This first call usually runs before the service connects and shows the idle state;
        // onServiceConnected calls it again with the service.
        updatePlayerView();
    }

    /**
     * Perform the onStop life-cycle event.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when the screen stops, unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable && !Audio596992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled; its loop checks isCancelled on every track, and
        // onPostExecute does nothing once it is cancelled.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The cached title view and seek bar are dropped so they are looked up again on the next
        // start. hideRefreshing also clears startProgressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * Apply the toolbar swatch.
     *
     * @param titleColor The toolbar's background color, or -1.
     * @param bodyColor  The toolbar's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor,
                                        int bodyColor) {
        // Set the background colors.
        if (titleColor != -1) {
            // A colour of -1 keeps the controls bar's current background; only the text colour is
            // applied in that case.
            toolbarColor = titleColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    /**
     * Handles the clicks on the music controls.
     * @param v A view object used to check the view ID.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this screen's playlist to the service and starts at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    audioIntent.putExtra("com.zenleto.songs.beehits.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.zenleto.songs.beehits.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local selection moves and the list is redrawn; nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new mode.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Perform the onActivityResult life-cycle event.
     * @param requestCode The request code of the finished activity.
     * @param resultCode The result code of the finished activity.
     * @param intent The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The settings panel gives no result code for this grant, so canWriteSettings is checked
        // again. On success, the stored type and index go on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User just went to the settings panel and granted the permission.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User did NOT grant permission. Clear the pending values.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without the menu item the spinner cannot start yet, so startProgressPending records the
     * request for onCreateOptionsMenu to act on.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a spinner that was asked for
     * but not yet shown is not started later.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * maxAgeMillis is sent to the manager with the playlist JSON file name; onCreate passes one
     * day, or 0 while track info is being restored.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent reloadIntent = new Intent("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.LOAD",
            null, this, Audio596992_PlaylistManager.class);
        reloadIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", "Audio596992_playlist.json");
        reloadIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(reloadIntent);
    }

    /**
     * A bare playlist with the path, modes and class name is put in the manager's static slot. The
     * manager receives the four resource array ids to fill in the tracks, and is told to save the
     * JSON afterwards. The spinner stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio596992_PlaylistManager.class);

        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Audio596992/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio596992_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio596992_track_files);
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio596992_track_titles);
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio596992_track_descriptions);
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio596992_track_types);
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", "Audio596992_playlist.json");
        expandIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshing();
    }

    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.zenleto.songs.beehits.Audio596992.PlaylistManager.action.SAVE",
            null, this, Audio596992_PlaylistManager.class);
        saveIntent.putExtra("com.zenleto.songs.beehits.PlaylistManager.extra.FILENAME", "Audio596992_playlist.json");

        // The static slot is filled before the service is started, so it already holds the
        // playlist when the SAVE action is handled.
        Audio596992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // that restoreListPosition scrolls to the top.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private int lastRotation = -1;
    /**
     * The stored preference wins. readStoredRepeatMode returns null only when no preferences
     * object is available, because the read has OFF as its default, so the playlist and service
     * fallbacks apply only then. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed, named preferences file keeps the repeat and shuffle modes apart from the
        // per-activity file that getPreferences uses for list state.
        return getSharedPreferences("com.zenleto.songs.beehits.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing index gives 0, so a first visit starts at the top.
            final int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so its listeners stay
        // the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist));
        } else {
            final TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay runs only with a bound service. Otherwise the method returns here, and
        // onServiceConnected handles autoPlayTrack and playFirstTrack later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // If stopped, or if paused on another list, start playing.
                if ((audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!isCurrentPlaylist)))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // If stopped, or if paused on another list, start playing.
                if ((audioService.isStopped() ||
                        ((audioService.isPaused() &&
                                (!isCurrentPlaylist))))) {
                    playTrack(0);
                }
            }

            playFirstTrack = false;
        }
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The current index is set even without a service, so the selection shows in the list.
            playlist.setCurrentIndex(index);
        }
        final TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        // Asking the adapter for the item acts as the index check: with no item at that index
        // nothing is sent to the service.
        final AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenleto.songs.beehits.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerView replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // When the service is not bound, binding with the same play intent is started and the
            // method returns. onServiceConnected then refreshes the views in place of the
            // updatePlayerView call below.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerView();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null)) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerView() {
        // The seek bar is looked up on every call, because onStop drops the cached one.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With a prepared service playing this playlist, the bar's maximum is the track
            // duration and its progress the current position. A position or duration of -1 shows
            // as 0 and "0:00". While playing, progressRunnable is posted every 1000 ms to move the
            // bar.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, or when the
                    // shown text is the "no track" placeholder, so an error message set by the
                    // receiver stays.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    final String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeUtils.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    final int totalTime = audioService.getDuration();
                    final String totalTimeString = (totalTime != -1) ?
                            TimeUtils.formatTime(totalTime) :
                            "0:00";
                    setTotalTime(totalTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only drags made by the user seek the
                // service, and only for this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateMusicControls(audioService.isPlaying());
            } else {
                // With no service, or another playlist playing, everything goes to the idle state:
                // bar disabled, both times "0:00", the "no track" title, blinking stopped and the
                // list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateMusicControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     * @param isPlaying Set to <code>true</code> if a track is playing.
     */
    private void updateMusicControls(boolean isPlaying) {
        // A track counts as playing only when it belongs to this playlist, so a track from another
        // screen still shows the play button here. Exactly one of play and pause is visible.
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            final Blinker blinker = blinkHelper;
            // running guards against a second post, so repeated calls do not speed up the blink.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tickRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The time view is made visible again, because stopping can happen on a tick that left it
        // invisible.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get the full text of "Now Playing".
     * @param item The audio item to describe.
     * @return The full formatted "Now Playing" text, depending on the contents of the item.
     */
    private String getNowPlayingText(final AudioItem item) {
        // With a title and any of album, artist or year, the extras go in parentheses in that
        // order, separated by commas. For example, "T" with album "A" and year "1999" gives "T (A,
        // 1999)", and "T" with only artist "R" gives "T (R)". A shareable uri is appended after a
        // space. With no title, the uri alone is used. The result is always wrapped in the
        // "listening to" string, so a null item gives that string around an empty text.
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    String fullName = title + " (";
                    if (hasAlbum) {
                        fullName += album;
                        if (hasArtist) {
                            fullName += ", " +
                                artist;
                        }
                        if (hasYear) {
                            fullName += ", " +
                                year;
                        }
                    } else if (hasArtist) {
                        fullName += artist;
                        if (hasYear) {
                            fullName += ", " +
                                year;
                        }
                    } else if (hasYear) {
                        fullName += year;
                    }
                    fullName += ")";
                    nowPlaying = fullName;
                } else {
                    nowPlaying = title;
                }
                // Append the URI of the item.
                if (item.isUriShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                final String uriString = item.uri;
                if ((uriString != null) && (uriString.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private void setStreamTrackInfo(final AudioItem item, final AudioResult result) {
        String shoutcastText;
        // The shared AudioResult.empty() value is compared by reference and means "no metadata".
        if ((result != null) && (result != AudioResult.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the stream is added below the item's title, with two
            // line separators between them.
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                    item.title;
            // The stream block lists status, current and unique listeners, peak and maximum
            // listeners, and bitrate, each on its own line. result.status 0 counts as offline and
            // any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString((result.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so those rows are emptied and hidden by
        // onPrepareDialog; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     * @param item The stream item.
     * @param result The stream metadata.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The task and pending item are cleared at once, before the posted runnable, so a rotation
        // in between does not restart the lookup. The dialog work is posted to the handler, so it
        // runs on the thread that created the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so it is rebuilt for the next
                    // lookup. The scroll offset is reset so the new info opens at its top.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a lookup: no task or pending item is left, and the dialog opens at its top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(final String url) {
        // A null url counts as not new. Any other url is new unless it equals lastBadHtml, and
        // onPrepareDialog skips the network lookup for a url that is not new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(final String fileName) {
        // true only with a bound cache service, a non-empty name and a file of that name in the
        // cache directory.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its current track selected. "same"
     * is true when the service holds this screen's playlist object, or a copy with equal title,
     * id, source, folder, modes, sort order, flags, items and shuffle order.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                final Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtils.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtils.areEqual(servicePlaylist.sourceUri, current.sourceUri)
                                || !EqualsUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtils.areEqual(servicePlaylist.sortOrder, current.sortOrder)
                                || !EqualsUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtils.areEqual(servicePlaylist.flags, current.flags)
                                || !EqualsUtils.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When they differ and the service's playlist is not the same playlist as the
                    // new one, the service keeps what it has and the method returns.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before the service is
                // given it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when the view is missing; it is saved in the bundle and
        // decides whether updatePlayerView replaces the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the local playlist on each call.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist currentPlaylist = ((audioService == null) ? null :
                audioService.getPlaylist());
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's copy takes the local shuffle order when the counts agree, or when the
            // service has no items, so the list and playback follow the same order. For example, a
            // 10-entry order goes to a service playlist of 10 items, but a service playlist of 12
            // items shuffles itself.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the GUI copy of the shuffled playlist.
                if ((playlist != null) &&
                        (playlist.shuffleOrder != null) &&
                        ((currentPlaylist.items == null) ||
                                (currentPlaylist.items.size() == 0) ||
                                (playlist.shuffleOrder.size() == currentPlaylist.items.size()))) {
                    currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }

        applyShuffleIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first from
                // then on.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        // The service and the local playlist both get the mode, and it is stored, so getRepeatMode
        // returns it from then on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        applyRepeatIndicator(mode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private int toolbarColor;

    /**
     * Apply the text color to the music controls.
     * @param textColor The text color, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(int textColor) {
        // -1 means "use the toolbar theme's text colour". When the theme attribute is not set,
        // activeColor keeps its previous value.
        if (textColor == -1) {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // Use the theme's color.
                textColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, themeId));
                activeColor = textColor;
            }
        } else {
            // Use the color passed in.
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's disabled colour when
        // the theme exists. The shuffle and repeat buttons start inactive, and their apply methods
        // raise them.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getTextColors(this, toolbarTheme), activeColor);
        }

        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView playTitle = findViewById(R.id.track_title);
        if (playTitle != null) {
            playTitle.setTextColor(activeColor);
        }
        final TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void applyShuffleIndicator(final Playlist.ShuffleMode shuffle) {
        final ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int indicatorColor = inactiveColor;
            // SHUFFLE tints the button with the active colour; SEQUENTIAL keeps the plain icon in
            // the inactive colour.
            switch (shuffle) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    indicatorColor = activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyRepeatIndicator(final Playlist.RepeatMode repeat) {
        final ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int indicatorColor = inactiveColor;
            // ONE_TRACK uses its own icon in the active colour, ALL_TRACKS the plain icon in the
            // active colour, and OFF the plain icon in the inactive colour.
            switch (repeat) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This first filter is replaced by the SRC_IN filter with indicatorColor
                    // applied after the switch.
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a Toast, reusing the previous one.
     * @param toastText The Toast text.
     */
    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // One Toast is kept and given new text, so quick repeated taps replace the message
            // instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(Audio596992.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private boolean isVoiceCapable() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as voice-capable; only PHONE_TYPE_NONE rules the
        // device out.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        // First, get the permission.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio596992.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        // Clear the pending values.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                final DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // The sound type (1, 2 or 3) is used as the request code, so
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // The user already approved.

            switch (soundType) {
                // With storage access already granted, the sound is set at once and the stored
                // values are cleared.
                case REQUEST_SET_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Clear the pending values.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code names the sound type, and the track comes from pendingTrackIndex. The
        // stored values are cleared after every result, granted or not, and also after codes
        // passed to the superclass.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // If a request isn't handled, send to the super class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Clear the pending values.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts here; read-only media does not. CacheSyncTask also accepts
        // read-only media.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackAsSound(final int trackIndex, final int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a voice-capable device. Each failure shows its own toast and
        // stops there.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream can't be used as a sound.
                    if (item.trackType.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without a phone a ringtone can't be set.
                    if (!isVoiceCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // RingtoneManager type; its result arrives at SetRingtoneReceiver.
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zenleto.songs.beehits.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.zenleto.songs.beehits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The external storage is not mounted.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        // Only the three RingtoneManager types used in this class are named; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE): {
                name = getString(R.string.ringtone);
                break;
            }
            case (RingtoneManager.TYPE_NOTIFICATION): {
                name = getString(R.string.notification_sound);
                break;
            }
            case (RingtoneManager.TYPE_ALARM): {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener onConfirm,
                                   DialogInterface.OnCancelListener onCancel) {
        // The same listener handles both buttons; the callers look at whichButton to tell OK from
        // Cancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        // Pass along which ringtone type to set.
        pendingRequestCode = soundType;
        // The stored values last through the trip to the settings panel, and onActivityResult
        // resumes from them.
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User has to go to the settings panel and grant permission.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenleto.songs.beehits"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        // Clear the pending values.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending values.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    private Toast toast = null;

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * audioServiceBound is set in onServiceConnected; audioServiceBinding marks a bind call made
     * in onStart or playTrack that has not yet finished or been undone in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * After onServiceConnected finds the same playlist in the service, this field and the service
     * refer to one shared Playlist object.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Feature switches; each gates both the context-menu entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * true when the refresh spinner was asked for before the menu item existed; it is saved with
     * the state.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private Audio596992.CacheSyncTask syncTask;

    /**
     * The info dialog's contents are kept in fields, not in the view, so they survive a rotation
     * through the bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Holds a stream uri whose metadata lookup is not repeated; isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    TrackInfoTask trackInfoTask;
    /**
     * Non-null while a lookup is pending; onCreate uses it to restart the progress dialog after a
     * rotation.
     */
    AudioItem gettingTrackInfoItem;

    private boolean playFirstTrack;
    /**
     * -1 means no track was asked for by the launching intent.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Update the views.
            updatePlayerView();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            // Verify this app's playlist.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay request from the intent takes priority over playFirstTrack;
                // both are consumed so they run once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            applyShuffleIndicator(getShuffleMode());
            applyRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private CacheObserver cacheObserver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Binding switches the cache service to the shared cache file. When another file is
            // current, its map is registered and saved before the switch, so its entries are not
            // lost. The boolean passed to switchCacheFile is true only when no file was current.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            final String sharedFileName = "audio_cache.dat";
            if (sharedFileName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!sharedFileName.equals(cacheService.currentFileName)) {
                        if ((cacheService.currentFileName == null) ||
                                (cacheService.currentFileName.length() <= 0)) {
                            cacheService.switchCacheFile(sharedFileName, true);
                        } else {
                            // Save the current cache file before switching.
                            AudioCacheService.registerMap(
                                    cacheService.currentFileName, cacheService.cacheMap);
                            cacheService.saveCacheFile(cacheService.currentFileName);
                            cacheService.switchCacheFile(sharedFileName, false);
                        }
                    }
                } else {
                    cacheService.switchCacheFile(sharedFileName, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            final String activityFileName = "Audio596992_cache.dat";
            if ((activityFileName.length() > 0) &&
                    !AudioCacheService.isMarkedNotFound(cacheService, activityFileName) &&
                    !activityFileName.equals(cacheService.currentFileName)) {
                final Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.zenleto.songs.beehits.extra.FILENAME", activityFileName);
                mergeIntent.putExtra("com.zenleto.songs.beehits.extra.MERGE_AND_DELETE", true);
                cacheService.startService(mergeIntent);
            }
            // The sync task starts once the cache service is available, because it reads and
            // writes the service's cache map.
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596992_activity_title);
    }

    private boolean playlistIsExpandable;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to startPlaylistLoad for a
     * normal load.
     */
    private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
    private static final String SHOWING_TRACKINFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACKINFO_KEY = "GettingTrackInfo";
    private static final String TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the getPreferences file written by saveListState.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    int activityIndex = -1;
    private String statusText;

    /**
     * -1 means no set-as-sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * These codes serve as permission request codes and as sound-type selectors in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; onCreateItemContextMenu adds entries with them and
     * onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 11;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE_STREAM = 16;
    private static final int MENU_GROUP_STOP_STREAM = 17;
    private static final int MENU_GROUP_CACHE_STREAM = 12;
    private static final int MENU_GROUP_CANCEL_CACHE_STREAM = 13;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE_STREAM = 19;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;

    private PlaybackMode playerType = PlaybackMode.STREAM;
    private boolean retainingInstance;

    /**
     * Created with the activity, so posted runnables run on the activity's thread.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;

    /**
     * Brings the cache map's flags and states into line with the files on storage and the
     * service's playback, on a background thread. A cached flag whose file is missing, or whose
     * storage is not mounted, is cleared. A DOWNLOADED item without the flag gets it if its file
     * exists, and goes back to NONE if not. With a bound service, QUEUED items are queued again
     * when connected, stale PLAYING or STREAMING states become STOPPED, and the playing track is
     * marked STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio596992 activity;
        CacheSyncTask() {
            super();
            // The activity is captured when the task is created, and its fields are read from the
            // background thread.
            activity = Audio596992.this;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final Playlist syncedPlaylist = activity.playlist;
            boolean updated = false;
            if ((syncedPlaylist != null) &&
                    (activity.cacheService != null)) {
                final String diskState = Environment.getExternalStorageState();
                final boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(diskState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(diskState);
                final boolean connected = ConnectivityUtils.isConnected();
                if (activity.audioService != null) {
                    // Sync the states with the audio service.
                    final boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row matches
                    // the playing uri.
                    final AudioItem playingItem = (playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    final int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            boolean isSameUrl = false;
                            if ((playingItem != null) && (item.uri != null) && (playingItem.uri != null)) {
                                // Uris are normalized and compared case-insensitively to find the
                                // playing track's row.
                                isSameUrl = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }

                            if (activity.cacheService.hasItem(key)) {
                                final CacheItem data = activity.cacheService.getCacheItem(key);
                                if (data.cached) {
                                    if (!(hasExternalStorage && activity.isCachedFilePresent(data.fileName))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (data.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (hasExternalStorage && activity.isCachedFilePresent(data.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheItemState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheItemState state = data.state;
                                if (connected && (state == CacheItem.CacheItemState.QUEUED)) {
                                    // Resume the queued download.
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && ((!playingCurrentPlaylist) || (!isSameUrl))) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheItemState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Handle the audio service state.
                            if (playingCurrentPlaylist && isSameUrl) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheItemState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is NOT started.
                    final int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (!isCancelled()); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem data = activity.cacheService.getCacheItem(key);
                                if (data.cached) {
                                    if (hasExternalStorage && activity.isCachedFilePresent(data.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                } else {
                                    if (data.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage && activity.isCachedFilePresent(data.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean updated) {
            // The list is redrawn only when some row changed and the task was not cancelled.
            if (!isCancelled() && (updated) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label, and posts itself again after 1000 ms while the service is
     * playing. The chain ends when playback stops, and updatePlayerView starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String timeString = TimeUtils.formatTime(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time label in turn, which makes a paused track's time
     * blink.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both the success and error results are received and ignored.
            if ("com.zenleto.songs.beehits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to show.
            } else if ("com.zenleto.songs.beehits.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to show.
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
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zenleto.songs.beehits.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.zenleto.songs.beehits.extra.STATE");
                intent.getIntExtra("com.zenleto.songs.beehits.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with a zeroed bar, Stopped clears the bar and
                // title, Playing refreshes the whole bar, and Paused starts blinking. After any
                // state change the list is redrawn so rows show the new state.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateMusicControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateMusicControls(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the "no track"
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerView();
                        updateMusicControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updateMusicControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenleto.songs.beehits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zenleto.songs.beehits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeUtils.formatTime(position));
                }
                return;
            }
            if ("com.zenleto.songs.beehits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenleto.songs.beehits.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Text that arrives after the
                // service stopped is blanked, unless the title already shows that placeholder.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED gets no handling here; only ERROR replaces the title with the error
            // message.
            if (!"com.zenleto.songs.beehits.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenleto.songs.beehits.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zenleto.songs.beehits.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service is bound and
                // holds either no playlist or the same playlist as this screen's old one.
                final boolean isNewPlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through its static slot. The stored
                // repeat and shuffle modes override the ones in the file, so the user's last
                // choice is kept.
                final Playlist loadedPlaylist = Audio596992_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();
                    applyShuffleIndicator(getShuffleMode());
                    applyRepeatIndicator(getRepeatMode());

                    // Save the playlist in case loading updated it.
                    savePlaylistToFile();

                    // The service gets the playlist object again, even after
                    // applyPlaylistToService.
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerView();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved JSON could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but with no save, because the expand intent already
                // asked the manager to save; the spinner is hidden at the end.
                final boolean isNewPlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio596992_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();
                    applyShuffleIndicator(getShuffleMode());
                    applyRepeatIndicator(getRepeatMode());

                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.zenleto.songs.beehits.Audio596992.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zenleto.songs.beehits.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides the spinner, because only an expand shows it; the
                    // other statuses do nothing.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
