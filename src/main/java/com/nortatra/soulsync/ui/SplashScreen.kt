/*
 * Shows a splash screen with the logo, app names and version while launch-time checks run, then
 * plays a chime and calls onFinished. A DisposableEffect switches the system bar icon appearance
 * for as long as the screen is composed. A LaunchedEffect starts AppSync.launchCheck without
 * waiting for it and waits at most 4 s for the job from AppUpdate.startLaunchCheck. It then pads
 * the wait to a 2.2 s minimum before the chime and the callback.
 */
package com.nortatra.soulsync.ui

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.theme.Soul
import com.nortatra.soulsync.update.AppUpdate

import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the package lookup runs once per composition instance; a failed lookup or a
    // null versionName yields an empty string, and the version text then shows its label alone.
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    // Light system bar icons while the splash is shown; restored on dispose.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // When the context is not an Activity, window and controller are null and every controller
        // call here and in onDispose does nothing.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        // Both flags are set to true on dispose, whatever they were before the splash changed
        // them.
        onDispose {
            controller?.isAppearanceLightStatusBars = true
            controller?.isAppearanceLightNavigationBars = true
        }
    }

    // Keyed on Unit, so it runs once on entering composition; if the splash leaves composition
    // first, the coroutine is cancelled and onFinished is never called from it.
    LaunchedEffect(Unit) {

        val start = System.currentTimeMillis()
        val minHold = 2200L

        // Launched on AppUpdate.scope rather than the effect's scope, so it is not awaited and is
        // not cancelled when the splash goes away.
        AppUpdate.scope.launch {
            AppSync.launchCheck()
        }

        // Wait for the update check, but never hold the splash for more than 4s.
        val check = AppUpdate.startLaunchCheck()
        // A timeout only stops the join and its null result is ignored; the check job itself is
        // not cancelled.
        withTimeoutOrNull(4000) { check.join() }

        // Keep a minimum on-screen time.
        val remaining = max(0L, minHold - (System.currentTimeMillis() - start))
        delay(remaining)
        // playChime starts playback and returns at once, so onFinished runs while the sound is
        // still playing.
        playChime(context)
        onFinished()
    }

    Box(Modifier.fillMaxSize()) {
        SoulBackground(R.drawable.bgdark)

        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Mandala petals behind the logo.
            Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
                MandalaPetals(Modifier.fillMaxSize(), Soul.goldLight.copy(alpha = 0.3f), durationMillis = 40000)
                Image(
                    painter = painterResource(
                        if (AccessManager.hasAccess) R.drawable.notxtlogopro else R.drawable.notxtlogo
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(100.dp)
                        .shadow(elevation = 16.dp, shape = CircleShape)
                        .clip(CircleShape)
                )
            }
            Text(stringResource(R.string.appname), color = Soul.cream, style = Soul.title(35.sp))
            Text(stringResource(R.string.subappname), color = Soul.cream, style = Soul.body(15.sp))
            Text(stringResource(R.string.psiname), color = Soul.cream.copy(alpha = 0.8f), style = Soul.body(12.sp))
        }

        // Anchored bottom-end and padded above the navigation bar so the label is not covered by
        // it.
        Text(
            text = stringResource(R.string.version) + " " + versionName,
            color = Soul.cream.copy(alpha = 0.8f),
            style = Soul.body(13.sp),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(16.dp)
        )
    }
}

fun playChime(context: Context) {
    try {
        // create returns null when the player cannot be set up, and the chime is skipped silently;
        // the completion listener frees the player once playback ends, and any exception is
        // swallowed.
        val player = MediaPlayer.create(context, R.raw.succs) ?: return
        player.setVolume(0.6f, 0.6f)
        player.setOnCompletionListener { it.release() }
        player.start()
    } catch (_: Exception) { }
}
