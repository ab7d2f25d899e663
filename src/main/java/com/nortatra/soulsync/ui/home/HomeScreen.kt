/*
 * Builds the home tab as one vertically scrolling column of cards. It reads the shared
 * PlaylistStore, AccessManager, PlayerEngine, ListeningProgressStore, ProfileStore and
 * MusicLibrary objects while composing. Taps go back out through AppRouter for navigation, sheets
 * and the paywall, or through PlayerEngine for playback. HomeScreen decides which cards appear,
 * and each private helper draws one card from the values it is given or reads. Apart from the
 * scroll position, no composable here keeps its own remembered state.
 */
package com.nortatra.soulsync.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.Tab
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.components.JourneyRing
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.components.SoulGoldButton
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.SoulSectionHeader
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.playlists.PlaylistRowCard
import com.nortatra.soulsync.ui.theme.Soul

/** Today hub: header, hero, continue listening, quick tiles, unlock, recent. */
@Composable
fun HomeScreen() {
    // The playlist list is read once and used three times: as the fallback for the continue card,
    // for the emptiness check and for the recent preview.
    val playlists = PlaylistStore.playlists
    val hasAccess = AccessManager.hasAccess
    // The playlist loaded in the player wins, and otherwise the first stored one is used. The
    // result is null only when the player has none and the store is empty, and then the continue
    // card is left out.
    val current = PlayerEngine.playlist ?: playlists.firstOrNull()

    // verticalScroll comes before both padding calls, so the 18dp sides and the 8dp top and 24dp
    // bottom sit inside the scrolled content and scroll with it.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Header(hasAccess = hasAccess)
        HeroCard()
        if (current != null) ContinueCard(current)
        QuickActions()
        // The unlock card is shown only without access, and the footer's access label further down
        // is shown only with access, so each of the two states gets exactly one of them.
        if (!hasAccess) UnlockCard()
        if (playlists.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // "See all" switches the whole tab to playlists rather than pushing a route on top
                // of home.
                SoulSectionHeader(
                    title = stringResource(R.string.home_recent),
                    action = stringResource(R.string.see_all),
                    onAction = { AppRouter.tab = Tab.PLAYLISTS },
                )
                // At most three playlists are previewed, or fewer when the store holds fewer. Each
                // row is wrapped in a clickable Box that opens the playlist by its id.
                playlists.take(3).forEach { p ->
                    Box(Modifier.clickable { AppRouter.openPlaylist(p.id) }) { PlaylistRowCard(p) }
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.nortatra),
                color = Soul.muted,
                style = Soul.body(12.sp),
            )
            // An ACTIVATION source shows the activated label, and any other source that still
            // grants access shows the premium label.
            if (hasAccess) {
                Text(
                    text = stringResource(
                        if (AccessManager.source == AccessManager.Source.ACTIVATION) R.string.access_activated
                        else R.string.access_premium
                    ),
                    color = Soul.goldDeep,
                    style = Soul.title(11.sp),
                )
            }
        }
    }
}

@Composable
private fun Header(hasAccess: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The logo drawable is picked by access state and clipped to a 46dp circle.
        Image(
            painter = painterResource(if (hasAccess) R.drawable.notxtlogopro else R.drawable.notxtlogo),
            contentDescription = null,
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        // The weight makes the name column take whatever width is left after the 46dp logo and the
        // 12dp spacer.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.appname), color = Soul.ink, style = Soul.title(26.sp))
            Text(stringResource(R.string.psiname), color = Soul.muted, style = Soul.body(12.sp))
        }
    }
}

@Composable
private fun HeroCard() {
    val shape = RoundedCornerShape(28.dp)
    // The modifier order matters here. The shadow is drawn before clipping so it falls outside the
    // rounded shape, the clip comes before the background so the gradient fills only the 28dp
    // corners, and the border is drawn last on top.
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(12.dp, shape, ambientColor = Soul.rose, spotColor = Soul.rose)
            .clip(shape)
            .background(Soul.heroGradient)
            .border(1.dp, Color.White.copy(alpha = 0.7f), shape),
    ) {
        // The 230dp mandala is anchored top-end and pushed 70dp right and 50dp up, so part of it
        // lies past the card edge and is cut off by the clip. Because it is declared before the
        // Column, the text is drawn over it.
        MandalaPetals(
            Modifier.size(230.dp).align(Alignment.TopEnd).offset(x = 70.dp, y = (-50).dp),
            petalColor = Color.White.copy(alpha = 0.6f),
        )
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.home_hero_kicker),
                color = Soul.plum,
                style = Soul.title(11.sp).copy(letterSpacing = 1.6.sp),
            )
            Text(
                stringResource(R.string.home_hero_title),
                color = Soul.ink,
                style = Soul.title(25.sp),
            )
            // The 40dp end padding keeps the body text narrower than the title on the side where
            // the petals sit.
            Text(
                stringResource(R.string.home_hero_text),
                color = Soul.inkSoft,
                style = Soul.body(14.sp),
                modifier = Modifier.padding(end = 40.dp),
            )
            SoulPrimaryButton(
                text = stringResource(R.string.scansession),
                modifier = Modifier.padding(top = 6.dp),
                icon = SoulIcons.sparkles,
                onClick = { AppRouter.startScan() },
            )
        }
    }
}

@Composable
private fun ContinueCard(p: Playlist) {
    // This flag says whether the player's current playlist has this id. It chooses the header
    // title, the button action and the play or pause icon.
    val current = PlayerEngine.isCurrent(p.id)
    ListeningProgressStore.revision // recompose progress ring on ticks
    // The completed days and today's fraction feed the ring. The day label uses maxOf(1,
    // completed), so 0 completed days still reads as day 1, while 4 reads as day 4, out of
    // PROGRAM_DAYS.
    val completed = ListeningProgressStore.completedDays(p.id)
    val fraction = ListeningProgressStore.todayFraction(p.id)
    // The profile lookup may return null, and then the profile name line is simply omitted.
    val profile = ProfileStore.profile(p.profileId)
    // The whole card opens the playlist. The play button inside has its own clickable, which takes
    // the tap first, so pressing it does not also open the playlist.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { AppRouter.openPlaylist(p.id) }
            .soulCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SoulSectionHeader(
            title = stringResource(if (current) R.string.home_now_playing else R.string.home_continue),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            JourneyRing(fraction, completed, size = 70.dp)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(p.name, color = Soul.ink, style = Soul.title(17.sp), maxLines = 2)
                if (profile != null) {
                    Text(profile.name, color = Soul.plum, style = Soul.body(13.sp))
                }
                Text(
                    stringResource(R.string.journey_day_fmt, maxOf(1, completed), ListeningProgressStore.PROGRAM_DAYS),
                    color = Soul.muted,
                    style = Soul.body(12.sp),
                )
            }
        }
        // Tapping toggles playback of the current playlist, or starts this one.
        Box(
            modifier = Modifier
                .size(56.dp)
                .shadow(8.dp, CircleShape, ambientColor = Soul.rose, spotColor = Soul.rose)
                .clip(CircleShape)
                .background(Soul.primaryGradient)
                .clickable {
                    // When this playlist is not current, start(p) replaces whatever the player has
                    // loaded.
                    if (current) PlayerEngine.togglePlayPause() else PlayerEngine.start(p)
                },
            contentAlignment = Alignment.Center,
        ) {
            // Pause shows only when this playlist is current and playing. A non-current card
            // always shows play, even while another playlist is playing.
            Icon(
                imageVector = if (current && PlayerEngine.isPlaying) SoulIcons.pause else SoulIcons.play,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}

@Composable
private fun QuickActions() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The subtitle shows the title of MusicLibrary's selected track. The tap switches to
            // the settings tab first and then pushes the Music route.
            Tile(
                title = stringResource(R.string.manageMusic),
                subtitle = MusicLibrary.selectedTrack.title,
                icon = SoulIcons.leaf,
                modifier = Modifier.weight(1f),
                onClick = { AppRouter.tab = Tab.SETTINGS; AppRouter.push(Route.Music) },
            )
            // The guide opens as a global sheet, so the current tab stays the same.
            Tile(
                title = stringResource(R.string.guide_title),
                subtitle = stringResource(R.string.home_tile_guide),
                icon = SoulIcons.moon,
                modifier = Modifier.weight(1f),
                onClick = { AppRouter.sheet = GlobalSheet.GUIDE },
            )
        }
    }
}

@Composable
private fun Tile(title: String, subtitle: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first so that the row weight applies. Clickable comes before
    // soulCard, so the whole card area, padding included, accepts the tap.
    Column(
        modifier
            .clickable(onClick = onClick)
            .soulCard(radius = Soul.smallCorner, pad = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SoulIconBadge(icon, size = 38.dp)
        Column {
            // The title and subtitle are each capped at one line with an ellipsis, so a long track
            // title is cut off instead of wrapping.
            Text(title, color = Soul.ink, style = Soul.title(14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Soul.muted, style = Soul.body(12.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun UnlockCard() {
    Column(
        Modifier.fillMaxWidth().soulCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(SoulIcons.crown, null, tint = Soul.goldDeep, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.upgradtetopre), color = Soul.ink, style = Soul.title(17.sp))
        }
        Text(stringResource(R.string.home_unlock_text), color = Soul.inkSoft, style = Soul.body(14.sp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The two buttons split the row equally through their weights. Subscribe shows the
            // paywall, and the code button opens the activation sheet.
            SoulGoldButton(
                text = stringResource(R.string.subscribe),
                onClick = { AppRouter.showPaywall() },
                modifier = Modifier.weight(1f),
            )
            SoulOutlineButton(
                text = stringResource(R.string.activation_code),
                onClick = { AppRouter.sheet = GlobalSheet.ACTIVATION },
                modifier = Modifier.weight(1f),
                tint = Soul.goldDeep,
            )
        }
        // This zero-height spacer is still a child of the spacedBy(12.dp) column, so it adds one
        // more 12dp gap below the buttons.
        Spacer(Modifier.height(0.dp))
    }
}
