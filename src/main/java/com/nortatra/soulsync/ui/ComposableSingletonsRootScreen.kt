/*
 * Holds the composable lambdas that the root screen plugs into its navigation bar, its animated
 * overlays and its bottom sheets, each built once as a property. None of the close callbacks talks
 * back to the screen. Instead, each one clears a shared field in AppRouter or PlayerEngine.
 */
package com.nortatra.soulsync.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Tab
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.device.DeviceSheet
import com.nortatra.soulsync.ui.player.NowPlayingScreen
import com.nortatra.soulsync.ui.scan.ScanFlowScreen
import com.nortatra.soulsync.ui.settings.ActivationSheet
import com.nortatra.soulsync.ui.settings.GuideSheet

// Shared composable content for the root screen's navigation bar, overlays and bottom sheets.
internal object ComposableSingletonsRootScreen {
  /**
   * Emits four TabItem entries in a fixed order: HOME, PLAYLISTS, USERS and SETTINGS. Their labels
   * are resolved with stringResource during composition, so they follow the current locale. The
   * USERS tab is labelled with the profiles string.
   */
  internal val navigationBarItems: @Composable RowScope.() -> Unit = { TabItem(Tab.HOME, SoulIcons.sparkles, stringResource(R.string.tab_home)); TabItem(Tab.PLAYLISTS, SoulIcons.playlist, stringResource(R.string.tab_playlists)); TabItem(Tab.USERS, SoulIcons.people, stringResource(R.string.tab_profiles)); TabItem(Tab.SETTINGS, SoulIcons.settings, stringResource(R.string.tab_settings)) }

  /**
   * When scanRequest is null this renders nothing, so clearing it in onDismiss both ends the flow and
   * empties the content while the exit animation runs.
   */
  internal val scanFlowVisibility: @Composable AnimatedVisibilityScope.() -> Unit = { AppRouter.scanRequest?.let { req -> ScanFlowScreen(req, onDismiss = { AppRouter.scanRequest = null }) } }

  /**
   * Closing only sets PlayerEngine.showFullPlayer to false and calls nothing else on the engine.
   */
  internal val nowPlayingVisibility: @Composable AnimatedVisibilityScope.() -> Unit = { NowPlayingScreen(onClose = { PlayerEngine.showFullPlayer = false }) }

  /**
   * Closing sets AppRouter.sheet to null, which dismisses whatever sheet is current, not only this
   * one.
   */
  internal val deviceSheetContent: @Composable ColumnScope.() -> Unit = { DeviceSheet(onClose = { AppRouter.sheet = null }) }

  /**
   * The activation sheet closes in the same way, through the shared AppRouter.sheet field.
   */
  internal val activationSheetContent: @Composable ColumnScope.() -> Unit = { ActivationSheet(onClose = { AppRouter.sheet = null }) }

  internal val guideSheetContent: @Composable ColumnScope.() -> Unit = { GuideSheet(onClose = { AppRouter.sheet = null }) }
}
