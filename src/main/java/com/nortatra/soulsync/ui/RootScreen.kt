/*
 * Builds the app's root layout: a content area chosen by routing, a mini-player, the bottom
 * navigation, and overlays on top of these. RootScreen reads the current tab and that tab's stack
 * from AppRouter. It shows the top route of the stack, or the tab's root screen when the stack is
 * empty, and then draws the scan overlay, the full player and at most one modal sheet. Back
 * presses first pop the stack, then return to Home. TabItem switches tabs through
 * AppRouter.selectTab, and MiniPlayerBar shows PlayerEngine state and forwards its button taps to
 * the engine through MiniButton.
 */
package com.nortatra.soulsync.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.Tab
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.home.HomeScreen
import com.nortatra.soulsync.ui.playlists.PlaylistDetailScreen
import com.nortatra.soulsync.ui.playlists.PlaylistsScreen
import com.nortatra.soulsync.ui.profiles.ProfileDetailScreen
import com.nortatra.soulsync.ui.profiles.ProfilesScreen
import com.nortatra.soulsync.ui.settings.MusicScreen
import com.nortatra.soulsync.ui.settings.SettingsScreen
import com.nortatra.soulsync.ui.theme.Soul

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RootScreen() {
    val tab = AppRouter.tab
    // The stack is looked up for the current tab, so both the back handling and the content below
    // follow whichever tab is selected.
    val stack = AppRouter.stack(tab)

    // System back pops the current tab's stack.
    BackHandler(enabled = stack.isNotEmpty()) { AppRouter.pop() }
    // At the root of a non-Home tab, back returns to Home; only the Home root
    // lets back leave the app.
    BackHandler(enabled = stack.isEmpty() && tab != Tab.HOME) {
        // The two handlers' conditions are disjoint (stack not empty versus stack empty), so at
        // most one of them is enabled at a time; with neither enabled, back falls through to the
        // system.
        AppRouter.tab = Tab.HOME
    }

    // Children of this Box are stacked in order, so the full player is drawn above the scan
    // overlay, which is drawn above the navigation column and the background.
    Box(Modifier.fillMaxSize()) {
        SoulBackground(R.drawable.bg)
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives this area whatever height is left after the mini-player and
            // navigation bar are measured, and statusBarsPadding keeps the screens below the
            // status bar.
            Box(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
                // A detail route on top of the stack replaces the tab's root screen. For example,
                // a stack ending in PlaylistDetail(5) shows PlaylistDetailScreen(5). An empty
                // stack gives null, and any route not matched here also falls through to the tab's
                // root screen.
                when (val top = stack.lastOrNull()) {
                    is Route.PlaylistDetail -> PlaylistDetailScreen(top.id)
                    is Route.ProfileDetail -> ProfileDetailScreen(top.id)
                    is Route.Music -> MusicScreen()
                    else -> when (tab) {
                        Tab.HOME -> HomeScreen()
                        Tab.PLAYLISTS -> PlaylistsScreen()
                        Tab.USERS -> ProfilesScreen()
                        else -> SettingsScreen()
                    }
                }
            }

            // App-wide mini-player, placed above the bottom navigation.
            MiniPlayerBar()

            // Bottom navigation
            NavigationBar(
                containerColor = Soul.cardStrong,
                tonalElevation = 0.dp,
                content = ComposableSingletonsRootScreen.navigationBarItems,
            )
        }

        // Full-screen scan overlay, shown while a scan request is pending.
        val scanOpen = AppRouter.scanRequest != null
        // The overlay enters from one sixth of its own height lower. For example, a 1200 px
        // overlay starts 200 px down and slides up while it fades in.
        AnimatedVisibility(
            visible = scanOpen,
            enter = fadeIn() + slideInVertically { it / 6 },
            exit = fadeOut(),
            // The content stays composed during the fade-out, but by then scanRequest is already
            // null, so the overlay stays blank while it fades instead of getting a null request.
            content = ComposableSingletonsRootScreen.scanFlowVisibility,
        )

        // App-wide full player, sliding in from the bottom.
        AnimatedVisibility(
            visible = PlayerEngine.showFullPlayer,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
            content = ComposableSingletonsRootScreen.nowPlayingVisibility,
        )
    }

    // Because sheet holds a single value, only one sheet can be open at a time. Dismissing it sets
    // sheet back to null, and the null branch then composes nothing.
    when (AppRouter.sheet) {
        null -> Unit
        // skipPartiallyExpanded makes each sheet open straight to full height. Each branch
        // remembers its own sheet state.
        GlobalSheet.DEVICE -> ModalBottomSheet(
            onDismissRequest = { AppRouter.sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong,
            content = ComposableSingletonsRootScreen.deviceSheetContent,
        )
        GlobalSheet.ACTIVATION -> ModalBottomSheet(
            onDismissRequest = { AppRouter.sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong,
            content = ComposableSingletonsRootScreen.activationSheetContent,
        )
        GlobalSheet.GUIDE -> ModalBottomSheet(
            onDismissRequest = { AppRouter.sheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Soul.cardStrong,
            content = ComposableSingletonsRootScreen.guideSheetContent,
        )
    }
}

@Composable
internal fun RowScope.TabItem(tab: Tab, icon: ImageVector, label: String) {
    // The item's selected state is recomputed by comparing it with the router's current tab, so
    // the indicator moves as soon as the tab changes.
    val selected = AppRouter.tab == tab
    NavigationBarItem(
        selected = selected,
        onClick = { AppRouter.selectTab(tab) },
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label, style = Soul.body(11.sp)) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Soul.plum,
            selectedTextColor = Soul.plum,
            indicatorColor = Soul.chip,
            unselectedIconColor = Soul.faint,
            unselectedTextColor = Soul.muted,
        ),
    )
}

/**
 * App-wide mini-player bar, shown only while the engine has a playlist.
 * Tapping the bar opens the full player; the play/pause, next and stop
 * buttons act directly on the engine.
 */
@Composable
fun MiniPlayerBar() {
    // With no playlist, the bar returns before emitting anything, so it takes no space and the
    // content area's weight absorbs the freed height.
    val pl = PlayerEngine.playlist ?: return
    val spin = rememberInfiniteTransition(label = "mini")
    // One full turn takes 24,000 ms with linear easing, which is a steady 15 degrees per second,
    // and the animation repeats without end.
    val rotation by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(24_000, easing = LinearEasing)),
        label = "spin",
    )
    // A recorded voice always shows the fixed title string. Otherwise the title is the current
    // item's affirmation, and the playlist name is used when there is no current item or no
    // affirmation.
    val title = if (PlayerEngine.voiceSource == PlayerEngine.VoiceSource.RECORDED) {
        stringResource(R.string.player_my_voice)
    } else {
        PlayerEngine.currentItem?.affirmation ?: pl.name
    }
    // With a profile name, the subtitle reads "<profile> · <playlist>"; without one, it is just
    // the playlist name.
    val sub = PlayerEngine.profileName?.let { "$it · ${pl.name}" } ?: pl.name
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(20.dp), ambientColor = Soul.plum, spotColor = Soul.plum)
            .clip(RoundedCornerShape(20.dp))
            .background(Soul.cardStrong)
            .border(1.dp, Soul.cardBorder, RoundedCornerShape(20.dp))
            .clickable { PlayerEngine.showFullPlayer = true }
            .padding(start = 10.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 42dp gradient orb hosting the logo, slowly rotating while playing
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(Soul.primaryGradient),
            contentAlignment = Alignment.Center,
        ) {
            // The animation keeps running while paused, but the angle is applied only while
            // playing. Pausing snaps the logo back to 0°, and resuming jumps to the animation's
            // current angle.
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.notxtlogo),
                contentDescription = null,
                modifier = Modifier.size(34.dp).clip(CircleShape)
                    .rotate(if (PlayerEngine.isPlaying) rotation else 0f),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width between the orb and the buttons. Together with
        // maxLines = 1 and the ellipsis, long titles cannot push the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Soul.ink, maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = Soul.title(14.sp))
            Text(sub, color = Soul.muted, maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                style = Soul.body(12.sp))
        }
        // Each button has its own clickable nested inside the row's clickable, which takes the
        // tap, so pressing a button acts on the engine without opening the full player.
        MiniButton(
            icon = if (PlayerEngine.isPlaying) SoulIcons.pause else SoulIcons.play,
            tint = Soul.plum,
            size = 24,
        ) { PlayerEngine.togglePlayPause() }
        MiniButton(SoulIcons.skipNext, Soul.inkSoft, 22) { PlayerEngine.next() }
        MiniButton(SoulIcons.close, Soul.faint, 18) { PlayerEngine.stop() }
    }
}

@Composable
private fun MiniButton(icon: ImageVector, tint: Color, size: Int, onClick: () -> Unit) {
    // The tap target is a fixed 40 dp circle, whatever the icon size passed in (18 to 24 here),
    // and the icon is centred in it.
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size.dp), tint = tint)
    }
}
