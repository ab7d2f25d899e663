/*
 * Holds the refresh icon as one composable lambda in a shared mutable field, drawn with the plum
 * tint and the localized refresh label as its accessibility description.
 */
package com.nortatra.soulsync.ui.device

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.res.stringResource
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

object ComposableSingletonsDeviceSheet {
    @JvmField
    var refreshIcon: @Composable() (() -> Unit) = @ComposableTarget(applier =
        "androidx.compose.ui.UiComposable") @Composable {
            Icon(SoulIcons.refresh, stringResource(R.string.ble_refresh), tint = Soul.plum)
    }
}
