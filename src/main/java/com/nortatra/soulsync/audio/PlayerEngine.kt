package com.nortatra.soulsync.audio

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.data.ProfileStore
import java.io.ByteArrayOutputStream

/**
 * Central playback state. A ducking mix of two players: the voice ExoPlayer takes the
 * audio focus (handleAudioFocus = true), and the music ExoPlayer plays underneath with
 * handleAudioFocus disabled — so they overlap — with their independent volumes set by
 * the balance slider.
 *
 * While a session is active we hold a MediaController to the PlaybackService's session,
 * which drives the notification and lock-screen controls.
 */
@OptIn(UnstableApi::class)
object PlayerEngine {

    enum class VoiceSource { GUIDED, RECORDED }

    private lateinit var appContext: Context

    var playlist: Playlist? by mutableStateOf(null)
        private set
    var items: List<AffirmationItem> by mutableStateOf(emptyList())
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var currentIndex: Int by mutableIntStateOf(0)
        private set
    var voiceSource: VoiceSource by mutableStateOf(VoiceSource.GUIDED)
        private set
    var sleepTimerEnd: Long by mutableLongStateOf(0L)   // epoch ms, 0 = off
        private set
    var sessionElapsed: Long by mutableLongStateOf(0L)  // seconds this session
        private set
    var notice: String? by mutableStateOf(null)
        private set
    var showFullPlayer by mutableStateOf(false)
    var balance by mutableFloatStateOf(0.70f)   // music weight 0–1
        @JvmName("updateBalanceState") private set

    val hasSession get() = playlist != null
    val currentItem get() = items.getOrNull(currentIndex)
    val profileName get() = ProfileStore.profile(playlist?.profileId)?.name

    private var voice: ExoPlayer? = null
    private var music: ExoPlayer? = null
    private var artwork: ByteArray? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var playableItems: List<AffirmationItem> = emptyList()
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        appContext = context.applicationContext
        // Restore the saved balance before either player is built, because both builders read it
        // for their starting volume.
        balance = Prefs.mixBalance
    }

    fun isCurrent(playlistId: Int) = playlist?.id == playlistId

    /** Lazily builds the voice player, which holds the audio focus. */
    fun voicePlayer(context: Context): ExoPlayer = voice ?: ExoPlayer.Builder(context.applicationContext)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            /* handleAudioFocus = */ true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_LOCAL)
        .build().also {
            it.addListener(voiceListener)
            // The volumes are complementary. With balance 0.70 the voice plays at 0.30 and the
            // music at 0.70.
            it.volume = 1f - balance
            voice = it
        }

    // ---- Music session (ducking mix) ---------------------------------------

    /**
     * Sync the music bed to the voice: play only while the voice intends to play AND actually
     * has audio focus — so it never plays into a paused, muted voice; a phone call or another
     * app's audio suppresses both safely; and dismissing the player stops the music too.
     */
    private fun syncMusic() {
        voice ?: return
        val p = music ?: return
        // Music runs only while the voice is audible. Any other state pauses it.
        if (voiceAudible) {
            // After stop() the music player is idle and play() alone would stay silent, so it is
            // prepared again first.
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            p.play()
        } else {
            p.pause()
        }
    }

    /**
     * The voice wants to play, no suppression such as a call or lost focus holds it, and a session
     * is loaded.
     */
    private val voiceAudible: Boolean
        get() = voice?.let { it.playWhenReady && it.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE } == true &&
            playlist != null

    private val voiceListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // This is gated on playlist so a leftover playWhenReady after stop() doesn't show the
            // player as playing, and on suppression so a call or lost focus doesn't either.
            isPlaying = voiceAudible
            // Start the ticker from here so counting resumes after a phone call / hold too.
            if (playWhenReady) startTicking() else ListeningProgressStore.save()
            syncMusic()
        }
        override fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) {
            // The end of a call or of a transient focus loss shows playing and counts again.
            isPlaying = voiceAudible
            if (isPlaying) startTicking() else ListeningProgressStore.save()
            syncMusic()
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // mediaId is the playable index for guided sources; recorded uses "rec".
            mediaItem?.mediaId?.toIntOrNull()?.let { if (voiceSource == VoiceSource.GUIDED) currentIndex = it }
            // Any successful move to a new item resets the failure streak.
            consecutiveErrors = 0
        }
        override fun onPlayerError(error: PlaybackException) {
            val p = voice ?: return
            consecutiveErrors += 1
            // Skip a damaged item rather than dead-stop: advance to the next clip if there is one.
            if (consecutiveErrors < p.mediaItemCount && p.mediaItemCount > 1) {
                p.seekToNextMediaItem()
                // A player error leaves the player idle, so it must be prepared again before
                // play() has any effect.
                p.prepare()
                p.play()
            } else {
                notice = appContext.getString(R.string.player_voice_unavailable)
                consecutiveErrors = 0
                // Nothing else can be tried, so the voice stops intending to play; the music and
                // the listening count follow.
                p.pause()
            }
        }
    }
    private var consecutiveErrors = 0

    // ---- Media session (lock screen / notification) ------------------------

    private fun connectSession() {
        // Only one controller per session. releaseSession() clears the future so the next play()
        // reconnects.
        if (controllerFuture != null) return
        val token = SessionToken(
            appContext, ComponentName(appContext, PlaybackService::class.java)
        )
        controllerFuture = MediaController.Builder(appContext, token).buildAsync()
    }

    private fun releaseSession() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
    }

    // ---- Public API ---------------------------------------------------------

    fun start(playlist: Playlist, voice: VoiceSource? = null, openPlayer: Boolean = true) {
        val list = PlaylistStore.items(playlist.id)
        val useSource = voice
            ?: if (PlaylistStore.hasRecording(playlist.id)) VoiceSource.RECORDED else VoiceSource.GUIDED
        load(playlist, list, useSource)
        play()
        if (openPlayer) showFullPlayer = true
    }

    fun load(playlist: Playlist, items: List<AffirmationItem>, voice: VoiceSource) {
        this.playlist = playlist
        this.items = items
        currentIndex = 0
        sessionElapsed = 0
        notice = null
        voiceSource = if (voice == VoiceSource.RECORDED && !PlaylistStore.hasRecording(playlist.id)) {
            VoiceSource.GUIDED   // fall back if the recording is gone
        } else voice
        // The voice is loaded paused. start() calls play() afterwards, so load() alone never
        // starts audio.
        prepareVoice(startIndex = 0, autoPlay = false)
        prepareMusic()
    }

    // ---- Voice queue --------------------------------------------------------

    /**
     * Affirmation audio is bundled in the APK under assets/<voiceFolder()>/<voiceFolder()><id>.mp3.
     * Each item resolves to an `asset:///` URI. A clip is playable only if its asset exists;
     * items without a file are dropped from the queue rather than breaking playback.
     */
    private fun voiceUri(item: AffirmationItem): Uri =
        Uri.parse("asset:///${Prefs.voiceFolder()}/${Prefs.voiceFolder()}${item.id}.mp3")

    private fun assetExists(item: AffirmationItem): Boolean {
        return try {
            // openFd throws for assets stored compressed, so the stream open below is the fallback
            // existence check.
            appContext.assets.openFd("${Prefs.voiceFolder()}/${Prefs.voiceFolder()}${item.id}.mp3").close()
            true
        } catch (e: Exception) {
            try {
                appContext.assets.open("${Prefs.voiceFolder()}/${Prefs.voiceFolder()}${item.id}.mp3").close(); true
            } catch (e2: Exception) { false }
        }
    }

    private fun metadata(title: String): MediaMetadata {
        val subtitle = listOfNotNull(profileName, playlist?.name).joinToString(" · ")
        return MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(subtitle)
            .setAlbumTitle(appContext.getString(R.string.appname))
            .setArtworkData(artworkBytes(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build()
    }

    private fun artworkBytes(): ByteArray? {
        // Only a successful encode is cached. A failure returns null and is retried on the next
        // call.
        artwork?.let { return it }
        return try {
            val bmp = BitmapFactory.decodeResource(appContext.resources, R.drawable.notxtlogopro)
            val scaled = Bitmap.createScaledBitmap(bmp, 512, 512, true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray().also { artwork = it }
        } catch (e: Exception) {
            null
        }
    }

    private fun prepareVoice(startIndex: Int, autoPlay: Boolean) {
        val player = voicePlayer(appContext)
        val pl = playlist ?: return
        val mediaItems: List<MediaItem>
        if (voiceSource == VoiceSource.RECORDED) {
            playableItems = emptyList()
            mediaItems = listOf(
                MediaItem.Builder()
                    .setMediaId("rec")
                    .setUri(Uri.fromFile(PlaylistStore.recordingFile(pl.id)))
                    .setMediaMetadata(metadata(appContext.getString(R.string.player_my_voice)))
                    .build(),
            )
            // A recording loops on itself. Guided clips loop over the whole queue.
            player.repeatMode = Player.REPEAT_MODE_ONE
        } else {
            mediaItems = items.mapIndexedNotNull { index, item ->
                if (!assetExists(item)) null else
                    MediaItem.Builder()
                        .setMediaId(index.toString())
                        .setUri(voiceUri(item))
                        .setMediaMetadata(metadata(item.affirmation.ifEmpty { item.title }))
                        .build()
            }
            player.repeatMode = Player.REPEAT_MODE_ALL
            // Notice only when items exist but none has an asset. An empty playlist gets its
            // notice from play() instead.
            if (mediaItems.isEmpty() && items.isNotEmpty()) {
                notice = appContext.getString(R.string.player_voice_unavailable)
            }
        }
        // startIndex is an items index. If that item was dropped, the search returns -1 and the
        // value is coerced to 0, the first playable clip.
        val startMediaIndex = mediaItems.indexOfFirst { it.mediaId == startIndex.toString() }
        player.setMediaItems(mediaItems, startMediaIndex.coerceAtLeast(0), 0L)
        player.prepare()
        player.playWhenReady = autoPlay
    }

    // ---- Music queue (separate player ⇒ truly simultaneous with the voice) --

    private fun musicPlayer(): ExoPlayer = music ?: run {
        ExoPlayer.Builder(appContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ false, // play under the voice without taking focus
            )
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build().also {
                it.repeatMode = Player.REPEAT_MODE_ONE
                it.volume = balance
                music = it
            }
    }

    private fun prepareMusic() {
        val p = musicPlayer()
        val track = MusicLibrary.selectedTrack
        p.setMediaItem(MediaItem.fromUri(track.uri))
        p.prepare()
        // The music never starts itself. The voice listener's syncMusic() decides.
        p.playWhenReady = false   // the voice's play/pause drives it via syncMusic()
    }

    fun playlistDidChange(playlistId: Int) {
        val current = playlist ?: return
        if (current.id != playlistId) return
        val wasPlaying = isPlaying
        // If the playlist was removed from the store, keep the old object so the session stays
        // valid until stop().
        playlist = PlaylistStore.playlist(playlistId) ?: current
        items = PlaylistStore.items(playlistId)
        // Items may have shrunk below the current position. Restart at the first one.
        if (currentIndex >= items.size) currentIndex = 0
        // The recording may have been removed ⇒ fall back to guided.
        if (voiceSource == VoiceSource.RECORDED && !PlaylistStore.hasRecording(playlistId)) {
            voiceSource = VoiceSource.GUIDED
        }
        // Guided playback with no items has nothing to play, so the session ends. A recording can
        // still play with an empty list.
        if (items.isEmpty() && voiceSource == VoiceSource.GUIDED) { stop(); return }
        // wasPlaying was captured before the reload, so playback resumes only if it was running
        // before.
        prepareVoice(currentIndex, autoPlay = wasPlaying)
    }

    fun refreshMetadata() {
        playlist?.let { playlistDidChange(it.id) }
    }

    fun stopIfPlaying(playlistId: Int) {
        if (playlist?.id == playlistId) stop()
    }

    fun togglePlayPause() {
        if (isPlaying) pause() else play()
    }

    fun play() {
        if (playlist == null) return
        val player = voicePlayer(appContext)
        if (player.mediaItemCount == 0) {
            // Nothing to play (e.g. empty playlist or unplayable items) — show a notice instead of
            // silently ignoring the tap.
            if (notice == null) notice = appContext.getString(R.string.player_empty)
            return
        }
        // The session is connected only when something will actually play, so the notification
        // never appears for an empty queue.
        connectSession()
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        music?.let { if (it.playbackState == Player.STATE_IDLE) it.prepare() }
        player.play()   // music follows via the voice listener / syncMusic()
    }

    fun pause() {
        voice?.pause()
    }

    fun stop() {
        voice?.let {
            it.stop()
            // Clearing the queue makes later play() calls hit the empty-queue check until load()
            // runs again.
            it.clearMediaItems()
        }
        music?.stop()
        playlist = null
        items = emptyList()
        isPlaying = false
        currentIndex = 0
        sleepTimerEnd = 0L
        showFullPlayer = false
        handler.removeCallbacks(tick)
        ListeningProgressStore.save()
        releaseSession()
    }

    fun next() {
        val player = voice ?: return
        if (voiceSource == VoiceSource.RECORDED) {
            player.seekTo(0)
        } else {
            player.seekToNextMediaItem()
        }
    }

    fun previous() {
        val player = voice ?: return
        // Within the first 2.5 s this steps back an item. Later it restarts the current one.
        if (voiceSource == VoiceSource.RECORDED || player.currentPosition > 2500) {
            player.seekTo(0)
        } else {
            player.seekToPreviousMediaItem()
        }
    }

    fun jump(index: Int) {
        if (index !in items.indices) return
        // The index refers to items, which only the guided queue uses, so jumping leaves the
        // recording.
        if (voiceSource == VoiceSource.RECORDED) voiceSource = VoiceSource.GUIDED
        currentIndex = index
        prepareVoice(index, autoPlay = false)
        play()   // play() no-ops (with a notice) if the item resolved to no playable clip
    }

    /** Voice⇆music mixer: 0 = voice only, 1 = music only. */
    fun setBalance(value: Float) {
        // Clamped so the saved value and both volumes stay within 0–1.
        balance = value.coerceIn(0f, 1f)
        Prefs.mixBalance = balance
        voice?.volume = 1f - balance
        music?.volume = balance
    }

    /** Rebind the music player to the freshly-chosen track if a session is active. */
    fun refreshMusicTrack() {
        // A null player means no session has prepared music yet, so the player is not built just
        // to change the track.
        if (music == null) return
        prepareMusic()
        syncMusic()
    }

    fun setVoice(source: VoiceSource) {
        val pl = playlist ?: return
        if (source == VoiceSource.RECORDED && !PlaylistStore.hasRecording(pl.id)) return
        if (source == voiceSource) return
        voiceSource = source
        currentIndex = 0
        // Switching sources keeps the current play or pause state.
        prepareVoice(0, autoPlay = isPlaying)
    }

    fun setSleepTimer(minutes: Int?) {
        // For example, 30 minutes ends at now + 1,800,000 ms. A null, zero or negative value turns
        // the timer off.
        sleepTimerEnd = if (minutes != null && minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
    }

    fun clearNotice() {
        notice = null
    }

    private fun startTicking() {
        // Removing the pending tick first keeps repeated playWhenReady events from running two
        // chains and counting each second twice.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000L)
    }

    private val tick = object : Runnable {
        override fun run() {
            val pl = playlist
            // The chain ends while paused. The next onPlayWhenReadyChanged(true) restarts it.
            if (!isPlaying || pl == null) return
            sessionElapsed += 1
            ListeningProgressStore.add(1.0, pl.id)
            val end = sleepTimerEnd
            // The elapsed second is recorded before the timer check. Expiry pauses rather than
            // stops, so the session stays loaded.
            if (end > 0 && System.currentTimeMillis() >= end) {
                sleepTimerEnd = 0L
                pause()
                return
            }
            handler.postDelayed(this, 1000L)
        }
    }
}
