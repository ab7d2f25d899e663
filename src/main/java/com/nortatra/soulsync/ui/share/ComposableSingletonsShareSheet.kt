package com.nortatra.soulsync.ui.share

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SoulToast
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

/** Fixed composable contents used by the share sheet. */
internal object ComposableSingletonsShareSheet {
    /** Empty content slot. */
    internal val emptyContent: @Composable () -> Unit = {}

    /** Label of the cancel text button. */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.cancel), color = Soul.muted)
    }

    /** Toast shown once the share has been sent. */
    internal val sentToast: @Composable AnimatedVisibilityScope.() -> Unit = {
        SoulToast(stringResource(id = R.string.share_sent), SoulIcons.heart)
    }

    /** Title of the e-mail share option. */
    internal val emailTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.share_email), color = Soul.ink, style =
            Soul.title(18.sp))
    }
}
