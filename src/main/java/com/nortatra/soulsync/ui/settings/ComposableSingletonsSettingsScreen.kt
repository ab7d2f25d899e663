/*
 * Supplies the settings screen with fixed composable lambdas for card bodies, dialog titles and
 * button labels, created once as object fields. The two card bodies read Prefs and MusicLibrary
 * when they compose and write back through AppRouter or Prefs in their click handlers. Nothing is
 * cached between compositions, so each recomposition shows current values. The dialog pieces only
 * fetch a string resource and apply a theme color or text style.
 */
package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

// Shared composable lambdas used by the settings screen's cards and dialogs.
object ComposableSingletonsSettingsScreen {
    /**
     * hasScanner is read once per composition and chooses every branch below. Without a scanner
     * the card shows the wand badge in goldDeep, the demo title and Prefs.practiceScansLeft
     * formatted into demo_remaining_fmt. With a scanner it shows the sensor badge in calm,
     * Prefs.scannerName and the connected hint.
     */
    internal val deviceCardContent: @Composable ColumnScope.() -> Unit = {
        val hasScanner = Prefs.hasScanner
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            SoulIconBadge(
                icon = if (!hasScanner) SoulIcons.wand else SoulIcons.sensor,
                size = 36.dp,
                tint = if (!hasScanner) Soul.goldDeep else Soul.calm,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all row width left after the 36 dp badge and the 12
            // dp spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    if (!hasScanner) stringResource(R.string.device_demo) else Prefs.scannerName,
                    color = Soul.ink,
                    style = Soul.title(15.sp),
                )
                // The same single setup row below opens the DEVICE sheet in both states; only its
                // label changes between setup_scan and change_device.
                Text(
                    if (!hasScanner) stringResource(R.string.demo_remaining_fmt, Prefs.practiceScansLeft)
                    else stringResource(R.string.device_connected_hint),
                    color = Soul.muted,
                    style = Soul.body(12.sp),
                )
            }
        }
        RowDivider()
        SettingsRow(
            vector = SoulIcons.bluetoothSearch,
            title = stringResource(if (!hasScanner) R.string.setup_scan else R.string.change_device),
            onClick = { AppRouter.sheet = GlobalSheet.DEVICE },
        )
        if (hasScanner) {
            RowDivider()
            // Shown only when hasScanner is true. Its handler overwrites both the stored name and
            // the stored address with "None". The card then reflects whatever Prefs reports on its
            // next composition.
            SettingsRow(
                vector = SoulIcons.wand,
                title = stringResource(R.string.device_forget),
                onClick = {
                                Prefs.scannerName = "None"
                                Prefs.scannerAddress = "None"
                            },
            )
        }
    }
    /**
     * The subtitle shows the title of MusicLibrary.selectedTrack as read at composition. The music
     * row pushes Route.Music onto the router stack, while the guide row sets a global sheet
     * instead of navigating.
     */
    internal val soundCardContent: @Composable ColumnScope.() -> Unit = {
        SettingsRow(
            vector = SoulIcons.leaf,
            title = stringResource(R.string.manageMusic),
            subtitle = MusicLibrary.selectedTrack.title,
            onClick = { AppRouter.push(Route.Music) },
        )
        RowDivider()
        SettingsRow(
            vector = SoulIcons.moon,
            title = stringResource(R.string.guide_title),
            onClick = { AppRouter.sheet = GlobalSheet.GUIDE },
        )
    }
    /**
     * A 20 dp plum check with no content description.
     */
    internal val selectedCheckIcon: @Composable () -> Unit = {
        Icon(SoulIcons.check, null, Modifier.size(20.dp), tint = Soul.plum)
    }
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok), color = Soul.plum)
    }
    internal val appNameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.appname), style = Soul.title(18.sp))
    }
    /**
     * Same text and color as okButtonText; it is kept as a separate field for the language dialog.
     */
    internal val languageOkText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok), color = Soul.plum)
    }
    internal val languageCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Soul.muted)
    }
    internal val selectLanguageTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.select_language), style = Soul.title(18.sp))
    }
    /**
     * Body text at 14 sp, unlike the 18 sp title style used by the dialog titles here.
     */
    internal val appWillExitText: @Composable () -> Unit = {
        Text(stringResource(R.string.app_will_exit), style = Soul.body(14.sp))
    }
    /**
     * Uses Soul.glow, unlike the plum used for the OK labels.
     */
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.appsync_remove), color = Soul.glow)
    }
    internal val deactivateCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Soul.muted)
    }
    /**
     * Title and confirm text pair with removeButtonText and deactivateCancelText to make up the
     * deactivate dialog.
     */
    internal val deactivateTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.appsync_deactivate), style = Soul.title(18.sp))
    }
    internal val deactivateConfirmText: @Composable () -> Unit = {
        Text(stringResource(R.string.appsync_deactivate_confirm), style = Soul.body(14.sp))
    }
}
