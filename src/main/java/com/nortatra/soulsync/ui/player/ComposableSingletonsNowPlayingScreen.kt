/*
 * Holds the fixed pieces of the now-playing screen as shared composable lambdas in mutable fields:
 * texts for sleep-off, the two voice choices and ending a session, plus their icons. All but one
 * take no input. affirmationText takes an Int index in an AnimatedContentScope, which matches the
 * content of an AnimatedContent keyed by that index, and reads its text from PlayerEngine.items.
 */
package com.nortatra.soulsync.ui.player

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

object ComposableSingletonsNowPlayingScreen {
    @JvmField
    var sleepOffText: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Text(stringResource(R.string.sleep_off))
    }

    @JvmField
    var sleepIcon: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            // Passing a null contentDescription marks these icons as decorative for accessibility
            // services.
            Icon(SoulIcons.sleep, contentDescription = null)
    }

    @JvmField
    var myVoiceText: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Text(stringResource(R.string.voice_my))
    }

    @JvmField
    var guidedVoiceText: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Text(stringResource(R.string.voice_guided))
    }

    @JvmField
    var micIcon: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Icon(SoulIcons.mic, contentDescription = null)
    }

    @JvmField
    var headphonesIcon: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Icon(SoulIcons.headphones, contentDescription = null)
    }

    @JvmField
    var endSessionIcon: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            // The end-session icon and its text both use softAlert, unlike the other texts here,
            // which set no color.
            Icon(SoulIcons.stopCircle, contentDescription = null, tint = Soul.softAlert)
    }

    @JvmField
    var endSessionText: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Text(stringResource(R.string.player_end_session), color = Soul.softAlert)
    }

    @JvmField
    var affirmationText: @Composable() (AnimatedContentScope.(Int) -> Unit) = @ComposableTarget(
            applier =
        "androidx.compose.ui.UiComposable") @Composable {
            index: Int ->
            // A negative index stands for the user's own recording.
            val text = if (index < 0) {
                stringResource(R.string.player_my_voice)
            } else {
                // An index at or past the end of PlayerEngine.items gives null from getOrNull,
                // which becomes an empty string rather than an out-of-bounds exception; with three
                // items, index 5 shows blank text.
                PlayerEngine.items.getOrNull(index)?.affirmation ?: ""
            }
            // Starts from the theme's 20sp title style and raises the line height to 27sp, 1.35
            // times the font size, to space wrapped lines.
            val affirmationStyle = Soul.title(20.sp).copy(lineHeight = 27.sp)
            // Long affirmations stop at four centered lines, with an ellipsis where the text is
            // cut.
            Text(text, color = Color.White, style = affirmationStyle, maxLines = 4,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis)
    }
}
