/*
 * Media3 session service that exposes PlayerEngine's voice player to controllers such as the media
 * notification. The session is built in onCreate, returned to every controller by onGetSession,
 * and released and cleared in onDestroy. When the app's task is removed, the service stops itself
 * unless the player is set to play with queued items.
 */
package com.nortatra.soulsync.audio

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.nortatra.soulsync.MainActivity

class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()

        // Tapping the session (e.g. the media notification) opens MainActivity
        // with the player screen requested.
        val openPlayerPending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_OPEN_PLAYER, true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        session = MediaSession.Builder(
            this,
            PlayerEngine.voicePlayer(this)
        )
            .setSessionActivity(openPlayerPending)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Any of a missing player, paused intent or empty queue stops the service; otherwise it
        // stays up.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
