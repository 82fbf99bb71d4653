/*
 * Drives playback of an ItemList through a MediaPlayer2 and keeps a resume position for it.
 * loadCurrent looks up a saved position: one lookup for a recording sequence, otherwise one for
 * the first labelled entry. The callbacks pass the reply to applyResponse or seekToPosition, which
 * either plays at once or leaves a PendingSeek for the listeners. playItem picks a source URL,
 * waiting first for key exchange or an expiry check when needed. prepareUrl builds the player, and
 * SeekAndStartListener starts it once prepared. While playing, reportPlayback writes the position
 * locally and to the server, every 30000 by the scheduler. Every change is announced through
 * notifyStateChanged.
 */
package app.download;

import json.JsonReader;
import errors.JsonException;
import app.media.MediaPlayer2;
import player.PlayerFactory;
import app.http.AsyncCallbacks;
import app.http.ErrorEvent;
import app.http.NetworkResponse;
import playback.FilesystemItemPlaybackPositionStore;
import app.scheduler.TaskScheduler;
import task.Cancellable;
import schedule.Scheduler;
import auth.request.LoginService;
import com.miteto.apptoolkit.javaish.media.SeroPlayMediaPlayer;
import drm.license.AuthorizationCache;
import drm.license.BookAuthorization;
import drm.license.EncryptedKey;
import drm.license.KeyCache;
import drm.license.KeyRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

/**
 * Plays the items of a playlist, resuming from and reporting playback positions.
 */
public final class PlaylistPlayer {
    public final DownloadManager resolver;
    public final LoginService executor;
    public final PositionStore listener;
    public final KeyCache memoryCache;
    public final AuthorizationCache diskCache;
    public final PlayerFactory playerFactory;
    public final Scheduler scheduler;
    public final ItemList playlist;
    /**
     * savedIndex and savedPosition hold where playback was parked by positionSaver. A value of -1
     * means none. restart reads them, and playItem clears them.
     */
    public int savedIndex = -1;
    public int savedPosition = -1;
    /**
     * Runs from saveTimer 30000 after pause. It releases the paused player but remembers its
     * place, so play, via loadCurrent and restart, can resume there later.
     */
    public final Runnable positionSaver = new Runnable() {
        public void run() {
            savedIndex = currentIndex;
            if (player != null) {
                // The position is read before stopPlayer, because stopPlayer releases the player
                // and sets the field to null.
                savedPosition = player.getCurrentPosition();
            }
            stopPlayer();
            currentIndex = -1;
            notifyStateChanged();
        }
    };
    public MediaPlayer2 player;
    /**
     * A resume point offered to listeners but not yet applied. It is set only by seekToPosition,
     * and cleared by the action itself.
     */
    public PendingAction pendingAction;
    public final ArrayList<CompletionListener> completionListeners = new ArrayList<CompletionListener>();
    public final ArrayList<StateListener> stateListeners = new ArrayList<StateListener>();
    /**
     * Index of the playlist item being played, or -1 when none is.
     */
    public int currentIndex = -1;
    /**
     * loadTask tracks a position lookup, resolveTask a user-key request, and pendingFetch an
     * authorization expiry check. While any of them is non-null the player counts as busy, and
     * stopPlayer cancels all three.
     */
    public Cancellable loadTask;
    public Cancellable resolveTask;
    public Cancellable pendingFetch;
    /**
     * Set by SeekAndStartListener once the player is ready. Calls that read position or duration
     * check it first.
     */
    public boolean prepared;
    public String error;
    /**
     * When true, seekToPosition plays immediately instead of offering a PendingSeek. playItem
     * resets it to false.
     */
    public boolean deferred;
    /**
     * positionTimer drives the periodic reportPlayback. saveTimer drives positionSaver after a
     * pause.
     */
    public Cancellable positionTimer;
    public Cancellable saveTimer;
    public final Runnable reportRunnable;
    public final float volume;

    public PlaylistPlayer(ItemList playlist, LoginService executor, DownloadManager resolver, PositionStore listener, KeyCache memoryCache, AuthorizationCache diskCache, PlayerFactory playerFactory, Scheduler scheduler) {
        this.reportRunnable = new Runnable() {
            public void run() {
                reportPlayback();
            }
        };
        this.volume = 1;
        this.playlist = playlist;
        this.executor = executor;
        this.resolver = resolver;
        this.listener = listener;
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.playerFactory = playerFactory;
        this.scheduler = scheduler;
    }

    /**
     * Applies a position reply for a recording sequence, whose record names the member item by
     * URL. The match is searched among non-advertisement entries only. For example, with the list
     * [ad, A, ad, B] and a reply naming B, ordinal 1 is found at list index 3. The player then
     * seeks to index 3. A reply with no positive duration, or one naming no playable item, leads
     * to restart.
     */
    public static void applyResponse(PlaylistPlayer owner, PlaybackPosition response) {
        if (response.duration > 0) {
            int advItemCount = 0;
            ItemList playlist = owner.playlist;

            int iAdvItem;
            // Get the number of playable (non-ad) items.
            for (iAdvItem = 0; iAdvItem < playlist.size(); iAdvItem++) {
                if (!playlist.getItem(iAdvItem).advertisement) {
                    ++advItemCount;
                }
            }

            int itemIndex;
            // Find which playable item has the response's URL.
            iAdvItem = 0;
            while (true) {
                if (iAdvItem >= advItemCount) {
                    iAdvItem = -1;
                    break;
                }

                // Turns the playable ordinal iAdvItem back into a list index by walking the list
                // and counting non-ad entries.
                itemIndex = 0;
                int advItemCountner = -1;

                while (true) {
                    if (itemIndex >= playlist.size()) {
                        itemIndex = -1;
                        break;
                    }

                    if (!playlist.getItem(itemIndex).advertisement) {
                        ++advItemCountner;
                        if (advItemCountner == iAdvItem) {
                            break;
                        }
                    }

                    ++itemIndex;
                }

                QueueEntry wEntry = playlist.getItem(itemIndex);
                MediaItem item = wEntry.item;
                // Objects.equals allows a null URL on either side without throwing.
                if (item != null && Objects.equals(item.url, response.sequenceMemberUrl)) {
                    break;
                }

                iAdvItem++;
            }

            // Map the playable index back to an index in the playlist (ads included).
            if (iAdvItem != -1) {
                // The count restarts at -1 so that the first non-ad entry gets ordinal 0, matching
                // the numbering of the search.
                advItemCount = -1;
                int foundIndex = -1;

                for (itemIndex = 0; itemIndex < playlist.size(); ++itemIndex) {
                    if (!playlist.getItem(itemIndex).advertisement) {
                        ++advItemCount;
                        if (advItemCount == iAdvItem) {
                            foundIndex = itemIndex;
                            break;
                        }
                    }
                }

                owner.seekToPosition(foundIndex, response.position, response.duration);
                return;
            }
        }

        owner.restart();
    }

    public boolean isBusy() {
        return !this.isIdle();
    }

    /**
     * Idle means no lookup, key request or expiry check is pending, and there is either no player
     * or a prepared one that is not playing. play requires idle and pause requires busy, so these
     * two form the allowed transitions.
     */
    public boolean isIdle() {
        if (this.loadTask == null && this.resolveTask == null && this.pendingFetch == null) {
            if (this.player != null) {
                if (!prepared) {
                    return false;
                }

                if (this.player.isPlaying()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Loaded while something plays or loads, or while a paused player is kept for resuming; the
     * playback notification shows while this holds.
     */
    public boolean isLoaded() {
        return isBusy() || this.player != null;
    }

    /**
     * True only when a prepared player reports a positive duration and the current item is not an
     * advertisement. skipNext and skipPrevious throw unless it holds.
     */
    public boolean hasPlayback() {
        boolean result = false;
        if (this.currentIndex == -1 || !this.playlist.getItem(this.currentIndex).advertisement) {
            if (this.player != null && prepared) {
                if (this.player.getDuration() > 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Prepares the media player to play the file at url
     */
    public void prepareUrl(String url, int position) {
        // Only file: URLs that carry the content-id marker get keys registered. The text after the
        // marker is used as the content ID for the disk-cache lookup.
        int keysStartIndex = url.indexOf("#pdtb-content-id=");
        if (keysStartIndex >= 0 && url.startsWith("file:")) {
            String contentID = url.substring(keysStartIndex + "#pdtb-content-id=".length());
            if (this.memoryCache != null && this.memoryCache.isCached()) {
                EncryptedKey key = this.memoryCache.get();
                // The keys are handed to the factory before createPlayer, so the player built for
                // this URL can use them.
                this.playerFactory.addUserKeyEncryptedDER(key.altKeyName, key.keyName, key.cipherValue);
            }

            if (this.diskCache != null && this.diskCache.isCached(contentID)) {
                BookAuthorization authorization = this.diskCache.getCached(contentID);
                this.playerFactory.addContentKeyEncrypted(contentID, authorization.keyName, authorization.contentKey);
            }
        }

        SeroPlayMediaPlayer mediaPlayer = this.playerFactory.createPlayer(url);
        this.player = mediaPlayer;
        // The start position is applied in the prepared callback, not here, because seeking needs
        // a prepared player.
        mediaPlayer.setPreparedListener(new SeekAndStartListener(position, this));
        this.player.setOnCompletionListener(new MediaPlayer2.CompletionListener() {
            @Override
            public void onCompletion() {
                System.out.println("onCompletion");
                // The final position is reported while the player still exists, since
                // reportPlayback reads position and duration from it.
                reportPlayback();
                stopPlayer();
                // The saved resume point is cleared, so a later restart begins the next session at
                // item 0, position 0.
                savedIndex = -1;
                savedPosition = -1;
                int nextIndex = currentIndex;
                if (nextIndex != -1) {
                    nextIndex++;
                    // Advances to the next item when there is one. After the last item,
                    // currentIndex becomes -1 and the completion listeners run.
                    if (nextIndex < playlist.size()) {
                        ++currentIndex;
                        System.out.println("starting playback of next item");
                        loadCurrent();
                        System.out.println("started playback of next item");
                        notifyStateChanged();
                        return;
                    }
                }

                currentIndex = -1;
                // The listeners are iterated over a copy, so a listener may remove itself during
                // the callback.
                for (CompletionListener completionListener : new ArrayList<CompletionListener>(completionListeners)) {
                    completionListener.onCompleted();
                }

                notifyStateChanged();
            }
        });
        this.player.setOnErrorListener(new MediaPlayer2.ErrorListener() {
            @Override
            public void onError(int what) {
                stopPlayer();
                // Only error code 1 sets a user-facing message. Any other code just stops the
                // player and notifies.
                if (what == 1) {
                    PlaylistPlayer.this.error = "Lumora was unable to play this content.";
                }

                notifyStateChanged();
            }
        });

        // Preparation is asynchronous. The player counts as busy until SeekAndStartListener sets
        // prepared.
        this.player.prepareAsync();
        this.notifyStateChanged();
    }

    /**
     * Decides whether a looked-up position is applied at once, offered as a PendingSeek, or
     * replaced. The checks below only apply when both position and duration are positive. The
     * thresholds use integer division. For duration 200000 the start zone is up to 2000 and the
     * end zone starts at 1980000. Below 100, duration/100 is 0, so any positive position counts as
     * the end.
     */
    public void seekToPosition(int index, int position, int duration) {
        int savedPos;
        if (position > 0 && duration > 0) {
            if (position <= duration / 100) {
                // Near the start, a parked position for the same index is preferred over the
                // looked-up one.
                if (this.savedIndex == index) {
                    savedPos = this.savedPosition;
                    if (savedPos != -1) {
                        this.playItem(index, savedPos);
                        return;
                    }
                }

                LinkPage link = this.playlist.linkList;
                if (link == null || !link.isRecordingSequence) {
                    // Outside a recording sequence, a position near the start is treated as 0. The
                    // recursive call passes duration -1, so these zone checks are skipped and the
                    // call reaches playItem(index, 0).
                    this.seekToPosition(index, 0, -1);
                    return;
                }
            } else if (position >= duration / 100 * 99) {
                LinkPage link = this.playlist.linkList;
                if (link == null || !link.isRecordingSequence) {
                    ++index;
                    if (index < playlist.size()) {
                        this.playItem(index, 0);
                        return;
                    }

                    this.playItem(0, 0);
                    return;
                }
            }
        }

        // Starting from the first playable item resumes the saved position instead.
        if (this.currentIndex == -1 && index > 0 && position == 0) {
            savedPos = -1;

            // savedPos is used here as a counter: it ends at 0 when exactly one non-ad entry lies
            // in 0..index. For example, with [ad, A], index 1 gives 0, so restart is used.
            for (int i = 0; i <= index; i++) {
                if (!this.playlist.getItem(i).advertisement) {
                    savedPos++;
                }
            }

            if (savedPos == 0) {
                this.restart();
                return;
            }
        }

        // Outside a recording sequence, a position of 0 or less needs no confirmation and plays
        // directly.
        if (position <= 0) {
            LinkPage link = this.playlist.linkList;
            if (link == null || !link.isRecordingSequence) {
                this.playItem(index, position);
                return;
            }
        }

        // Plays directly when the position equals the parked one or deferred is set. Otherwise a
        // PendingSeek is stored and listeners decide through its execute, executeFromStart or
        // cancel.
        if (index == this.savedIndex && position == this.savedPosition || this.deferred) {
            this.playItem(index, position);
        } else {
            this.pendingAction = new PendingSeek(index, position, duration, this);
            this.notifyStateChanged();
        }
    }

    public void restart() {
        // The values are copied into locals because playItem resets both fields to -1 before using
        // its arguments.
        int savedIndex = this.savedIndex == -1 ? 0 : this.savedIndex;
        int savedPosition = this.savedPosition == -1 ? 0 : this.savedPosition;
        this.playItem(savedIndex, savedPosition);
    }

    public void skipNext() {
        if (!this.hasPlayback()) {
            throw new IllegalStateException();
        }

        // On the last item this does nothing. Past the last item, currentIndex is left unchanged.
        if (this.currentIndex + 1 < this.playlist.size()) {
            this.stopPlayer();
            this.currentIndex++;
            this.loadCurrent();
            this.notifyStateChanged();
        }

    }

    public void notifyStateChanged() {
        // Iterates over a copy, so listeners may register or unregister while being notified.
        ArrayList<StateListener> listenersCopy = new ArrayList<StateListener>(this.stateListeners);
        Iterator<StateListener> iter = listenersCopy.iterator();

        while (iter.hasNext()) {
            StateListener listener = iter.next();
            listener.onStateChanged(this);
        }
    }

    public void pause() {
        if (!this.isBusy()) {
            throw new IllegalStateException();
        }

        // A prepared player with real duration is paused and kept. Anything still loading is torn
        // down, and currentIndex and savedPosition are forgotten.
        if (this.player != null && prepared && this.player.getDuration() > 0) {
            this.player.pausePlayback();
            this.reportPlayback();
            // reportPlayback has just rescheduled positionTimer, so it must be cancelled after the
            // report, or reports would continue while paused.
            if (this.positionTimer != null) {
                this.positionTimer.cancel();
                this.positionTimer = null;
            }

            if (this.saveTimer != null) {
                this.saveTimer.cancel();
                this.saveTimer = null;
            }

            // Arms positionSaver. If play does not run within 30000, the paused player is released
            // and only its index and position are kept.
            this.saveTimer = this.scheduler.schedule(30000, this.positionSaver);
        } else {
            this.stopPlayer();
            this.currentIndex = -1;
            this.savedPosition = -1;
        }

        this.notifyStateChanged();
    }

    public void play() {
        if (!this.isIdle()) {
            throw new IllegalStateException();
        }

        // With no player, for example after positionSaver ran, loadCurrent looks up the position
        // again.
        if (this.player == null) {
            this.loadCurrent();
        } else {
            this.player.start();
            this.schedulePositionReport();
            // Cancelling saveTimer keeps positionSaver from releasing the player that was just
            // resumed.
            if (this.saveTimer != null) {
                this.saveTimer.cancel();
                this.saveTimer = null;
            }

            this.notifyStateChanged();
        }
    }

    public void skipPrevious() {
        if (!this.hasPlayback()) {
            throw new IllegalStateException();
        }

        // More than 5000 into the item, or on item 0, the current item restarts from 0 instead of
        // going back. loadCurrent then replays currentIndex at position 0.
        if (this.currentIndex > 0) {
            if (this.player.getCurrentPosition() <= 5000) {
                this.stopPlayer();
                --this.currentIndex;
            }
        }

        this.loadCurrent();
        this.notifyStateChanged();
    }

    public void schedulePositionReport() {
        // Cancels any earlier timer, so at most one periodic report is pending.
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            this.positionTimer = null;
        }

        this.positionTimer = this.scheduler.schedule(30000, this.reportRunnable);
    }

    /**
     * Stores the latest playback position and sends it to the server.
     */
    public void reportPlayback() {
        // The current index must refer to a playlist item and the player must exist, since its
        // position and duration are read.
        final QueueEntry currentEntry = this.playlist.getItem(this.currentIndex);
        final LinkPage link = this.playlist.linkList;
        final String url;
        final PlaybackPosition response;
        // Inside a recording sequence, one record under the sequence's position URL names the
        // member item by URL. applyResponse later resolves that URL back to an index.
        if (link != null && link.isRecordingSequence && link.playbackPositionUrl != null) {
            Date wNow = new Date();
            MediaItem wItem = currentEntry.item;
            MediaPlayer2 wPlayer = this.player;
            int wPosition = wPlayer.getCurrentPosition();
            wPlayer = this.player;
            int wDuration = wPlayer.getDuration();
            response = new PlaybackPosition(wNow, wItem.url, wPosition, wDuration);
            if (this.listener != null) {
                // Stored locally with false before the request is sent. The callback stores the
                // same record again with true once the server accepts it, and a failure is
                // ignored.
                this.listener.put(this.playlist.linkList.playbackPositionUrl, response, this.playlist.item, false);
            }

            AsyncCallbacks.ResultCallback<Void> updateResult = new AsyncCallbacks.ResultCallback<Void>() {
                @Override
                public void onResult(Void val) {
                    if (listener != null) {
                        listener.put(playlist.linkList.playbackPositionUrl, response, playlist.item, true);
                    }
                }
            };
            NoOpErrorListener onError = new NoOpErrorListener();
            url = this.playlist.linkList.playbackPositionUrl;
            this.executor.enqueue(new PositionUpdateRequest(url, response, updateResult, onError));
        } else {
            url = currentEntry.label;
            // An entry without a label has no key to report under. Returning here also skips
            // schedulePositionReport, so periodic reports stop for such an entry.
            if (url == null) {
                return;
            }

            Date wNow = new Date();
            MediaPlayer2 wPlayer = this.player;
            final int position = wPlayer.getCurrentPosition();
            wPlayer = this.player;
            final int duration = wPlayer.getDuration();
            response = new PlaybackPosition(wNow, position, duration);
            if (this.listener != null) {
                this.listener.put(url, response, this.playlist.item, false);
            }

            AsyncCallbacks.ResultCallback<Void> updateResult = new AsyncCallbacks.ResultCallback<Void>() {
                @Override
                public void onResult(Void val) {
                    if (listener != null) {
                        listener.put(currentEntry.label, response, playlist.item, true);
                    }
                }
            };
            NoOpErrorListener onError = new NoOpErrorListener();
            this.executor.enqueue(new PositionUpdateRequest(url, response, updateResult, onError));
        }

        // Each report schedules the next, which keeps reports running every 30000 while playback
        // continues.
        this.schedulePositionReport();
    }

    /**
     * Plays the item at currentIndex, or first fetches the saved position when no item is current.
     */
    public void loadCurrent() {
        // The old player and any pending tasks are stopped first, so two loads never run at once.
        this.stopPlayer();
        Cancellable newTask_Cancellable;

        int playerCount;
        ItemList playlist;
        if (this.currentIndex == -1) {
            playlist = this.playlist;
            LinkPage linkList = playlist.linkList;
            // Inside a recording sequence with a position URL, a single lookup covers the whole
            // list. applyResponse then picks the item.
            if (linkList != null && linkList.isRecordingSequence && linkList.playbackPositionUrl != null) {

                final String playbackUrl = linkList.playbackPositionUrl;

                AsyncCallbacks.ResultCallback<PlaybackPosition> realCallback = new AsyncCallbacks.ResultCallback<PlaybackPosition>() {
                    @Override
                    public void onResult(PlaybackPosition response) {
                        PlaylistPlayer.this.loadTask = null;
                        PlaylistPlayer.applyResponse(PlaylistPlayer.this, response);
                        PositionStore listener = PlaylistPlayer.this.listener;
                        if (listener != null) {
                            MediaItem item = PlaylistPlayer.this.playlist.item;
                            listener.put(playbackUrl, response, item, true);
                        }

                    }
                };
                // This repeats the error handling of ItemResponseCallback, but falls back through
                // applyResponse because the record names the member item by URL.
                AsyncCallbacks.ResultErrorCallback errorCallback = new AsyncCallbacks.ResultErrorCallback() {
                    @Override
                    public void onError(ErrorEvent error) {
                        PlaybackPosition response = null;
                        PlaylistPlayer.this.loadTask = null;
                        if (error != null) {
                            NetworkResponse networkResponse = error.response;
                            if (networkResponse != null) {
                                String contentType = networkResponse.headers.get("Content-Type");
                                boolean forbidPlayback = false;
                                if (contentType != null && contentType.indexOf("json") >= 0) {
                                    try {
                                        JsonReader parser = new JsonReader(networkResponse.getBody());
                                        parser.beginObject();
                                        String errorMsg = null;

                                        while (parser.hasNext()) {
                                            String key = parser.nextName();
                                            if ("forbid_playback".equals(key)) {
                                                forbidPlayback = parser.nextBoolean();
                                                continue;
                                            }

                                            if ("error".equals(key)) {
                                                errorMsg = parser.nextString();
                                                continue;
                                            }

                                            parser.skipValue();
                                        }

                                        parser.endObject();
                                        if (forbidPlayback) {
                                            PlaylistPlayer.this.error = errorMsg;
                                            PlaylistPlayer.this.notifyStateChanged();
                                            return;
                                        }
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    } catch (JsonException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                        }

                        PositionStore listener = PlaylistPlayer.this.listener;
                        if (listener != null) {
                            response = listener.findPosition(playbackUrl);
                        }

                        if (response == null) {
                            PlaylistPlayer.this.restart();
                        } else {
                            PlaylistPlayer.applyResponse(PlaylistPlayer.this, response);
                        }

                    }
                };
                newTask_Cancellable = this.executor.enqueue(new PositionRequest(playbackUrl, realCallback, errorCallback));
            } else {
                // Only the first entry with a label is looked up. Its callbacks seek by that
                // entry's index.
                playerCount = playlist.size();

                for (int index = 0; index < playerCount; ++index) {
                    QueueEntry entry = playlist.getItem(index);
                    final String url = entry.label;
                    if (url != null) {
                        AsyncCallbacks.ResultCallback<PlaybackPosition> realCallback = new ItemFetchCallback(index, this, url);
                        AsyncCallbacks.ResultErrorCallback errorCallback = new ItemResponseCallback(index, this, url);
                        newTask_Cancellable = this.executor.enqueue(new PositionRequest(url, realCallback, errorCallback));
                        this.loadTask = newTask_Cancellable;
                        this.notifyStateChanged();
                        return;
                    }
                }

                // No entry has a label, so there is nothing to look up, and restart uses the
                // parked or default start.
                this.restart();
                return;
            }

            this.loadTask = newTask_Cancellable;
            this.notifyStateChanged();
        } else {
            // With an item already current, a reload always plays it from position 0.
            this.playItem(this.currentIndex, 0);
        }

    }

    /**
     * Cancels pending work, releases the player, and clears both timers. It is safe to call with
     * nothing active, and it always notifies listeners.
     */
    public void stopPlayer() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }

        if (this.resolveTask != null) {
            this.resolveTask.cancel();
            this.resolveTask = null;
        }

        if (this.pendingFetch != null) {
            this.pendingFetch.cancel();
            this.pendingFetch = null;
        }

        if (this.player != null) {
            if (this.prepared) {
                // The report runs before pausing and stopping, while the player still gives its
                // position. The later timer cancellation also removes the report that
                // reportPlayback rescheduled.
                this.reportPlayback();
                this.player.pausePlayback();
                this.player.stop();
            }

            // reset and release also run for a player that never finished preparing.
            this.player.reset();
            this.player.release();
            this.player = null;
        }

        this.prepared = false;
        if (this.saveTimer != null) {
            this.saveTimer.cancel();
            this.saveTimer = null;
        }

        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            this.positionTimer = null;
        }

        this.notifyStateChanged();
    }

    /**
     * Picks a source for the item and starts preparing it. The direct entry URL comes first. A
     * stored download comes next, with its authorization checked for expiry. Then a stream that
     * needs key exchange, and last the recording URL. An item with none of these throws a
     * RuntimeException.
     */
    public void playItem(int index, int position) {
        this.deferred = false;
        this.savedIndex = -1;
        this.savedPosition = -1;
        this.currentIndex = index;
        final QueueEntry entry = this.playlist.getItem(index);
        String url = entry.url;
        if (url != null) {
            this.prepareUrl(url, position);
        } else {
            final MediaItem item = entry.item;
            if (item == null || !item.isDownloadable() || this.resolver == null || !this.resolver.isStored(item)) {
                if (item == null || item.streamAuthorizationUrl == null) {
                    if (item == null || (url = item.recordingUrl) == null) {
                        throw new RuntimeException("can't get URL for playlist item");
                    }

                    this.prepareUrl(url, position);
                } else {
                    ErrorCallback errorHandler = new ErrorCallback(this);
                    KeyExchangeCallback successHandler = new KeyExchangeCallback(position, this, item, errorHandler);
                    KeyCache keyCache = this.memoryCache;
                    // A cached user key is used synchronously. Otherwise a KeyRequest runs as
                    // resolveTask, and KeyExchangeCallback continues preparation when it succeeds.
                    if (keyCache.isCached()) {
                        successHandler.onResult(keyCache.get());
                    } else {
                        KeyRequest request = new KeyRequest(item.userKeyUrl, keyCache, successHandler, errorHandler);
                        this.resolveTask = this.executor.enqueue(request);
                    }
                }
            } else {
                MediaItem storedItem = this.resolver.mStore.getOrCreate(item);
                Authorization wAuth = storedItem.downloadAuthorization;
                if (wAuth != null && wAuth.expiration != null) {
                    Date wExp = wAuth.expiration;
                    Date wNow = new Date();
                    // Once the authorization has expired, preparation is handed to ExpiryCheckTask
                    // through pendingFetch. Nothing plays until that task continues with the entry
                    // and position.
                    if (wNow.getTime() >= wExp.getTime()) {
                        this.pendingFetch = this.resolver.fetchIndex(new ExpiryCheckTask(this, entry, wNow, position));
                        return;
                    }
                }

                url = this.resolver.buildLinkUrl(item);
                this.prepareUrl(url, position);
            }
        }

    }

    /**
     * Groups the collaborators a PlaylistPlayer needs. The constructor accepts concrete types for
     * the store, factory and scheduler but keeps them as their general types.
     */
    public static final class Dependencies {
        public final LoginService loginService;
        public final DownloadManager resolver;
        public final PositionStore listener;
        public final KeyCache memoryCache;
        public final AuthorizationCache diskCache;
        public final PlayerFactory playerFactory;
        public final Scheduler scheduler;

        public Dependencies(LoginService loginService, DownloadManager resolver, FilesystemItemPlaybackPositionStore listener, KeyCache memoryCache, MediaPlayerFactory playerFactory, AuthorizationCache diskCache, TaskScheduler scheduler) {
            this.loginService = loginService;
            this.resolver = resolver;
            this.listener = listener;
            this.memoryCache = memoryCache;
            this.playerFactory = playerFactory;
            this.diskCache = diskCache;
            this.scheduler = scheduler;
        }
    }

    public interface StateListener {
        void onStateChanged(PlaylistPlayer player);
    }

    public interface CompletionListener {
        void onCompleted();
    }

    /**
     * The resume offer that seekToPosition stores in pendingAction. It gives the index, position
     * and duration, and lets a listener resume, start from 0, or cancel.
     */
    public interface PendingAction {
        void cancel();

        void execute();

        void executeFromStart();

        int getDuration();

        int getIndex();

        int getPosition();
    }
}
