/*
 * Holds fixed composable lambdas as object fields, so each one is created once and the same
 * instance can be handed to a composable slot on every recomposition. A lambda reads its string
 * resource and theme color only when it is invoked. Titles take no receiver, while button labels
 * use a RowScope receiver so they fit content slots typed that way, such as Material3 button
 * content.
 */
package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

// Shared composable lambdas used by the music screen's dialogs and track menu.
object ComposableSingletonsMusicScreen {
    internal val deleteTrackTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.deleteMusicTrackTitle), style = Soul.title(18.sp))
    }
    /**
     * Same text and color as deleteText below, but with a RowScope receiver so it can fill a
     * button's content slot.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.del), color = Soul.softAlert)
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Soul.muted)
    }
    internal val appNameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.appname), style = Soul.title(18.sp))
    }
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok), color = Soul.plum)
    }
    /**
     * Both icons here pass null as content description, so accessibility services get no label for
     * them.
     */
    internal val moreIcon: @Composable () -> Unit = {
        Icon(SoulIcons.more, null, tint = Soul.muted)
    }
    internal val deleteText: @Composable () -> Unit = {
        Text(stringResource(R.string.del), color = Soul.softAlert)
    }
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(SoulIcons.delete, null, tint = Soul.softAlert)
    }
}
