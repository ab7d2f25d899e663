/*
 * Shows the outcome of a scan for one playlist by reading the playlist, its profile and its
 * affirmation items from the stores, then animating a badge and a cascade of insight cards onto
 * the screen. A single appear flag, set once when the screen enters composition, drives every
 * entrance animation. The revealed list of item indices is the state that the header's reveal-all
 * toggle and each card's own toggle both change. Listen, view playlist and share without access
 * call onDone and then defer their follow-up through later, while share with access opens a bottom
 * sheet held by shareOpen.
 */
package com.nortatra.soulsync.ui.scan

import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.MeridianInfo
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.playChime
import com.nortatra.soulsync.ui.components.MandalaGlowBadge
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.share.ShareSheet
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Resultado da varredura: fundo, selo mandala animado e título. Abaixo, os
 * insights de cada afirmação, cada um com número, biblioteca (na cor própria)
 * e a afirmação recomendada, expansível.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanResultScreen(playlistId: Int, onDone: () -> Unit) {
    val context = LocalContext.current
    // playlist and profile are read again on every recomposition and are not remembered. playlist
    // is nullable, so through ?. a missing playlist hands ProfileStore a null id.
    val playlist = PlaylistStore.playlist(playlistId)
    val profile = ProfileStore.profile(playlist?.profileId)
    // Items are cached per playlistId, so the list and the indices kept in revealed stay stable
    // across recompositions, and a new playlistId reloads them.
    val items = remember(playlistId) { PlaylistStore.items(playlistId) }

    // Holds the indices of items whose affirmation is shown. A card toggle removes an index if it
    // is present or adds it otherwise, and reveal-all clears before adding, so no index appears
    // twice. That is what lets revealed.size == items.size mean that every card is open.
    val revealed = remember { mutableStateListOf<Int>() }
    var shareOpen by remember { mutableStateOf(false) }

    // appear starts false so the first frame draws the badge at scale 0.6 and hidden, and every
    // row at alpha 0.
    var appear by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once per entry into composition: it flips appear, which starts all
    // entrance animations together, and plays the chime.
    LaunchedEffect(Unit) {
        appear = true
        playChime(context)
    }
    // A damping ratio below 1 lets the badge overshoot slightly before settling at 1f.
    val orbScale by animateFloatAsState(
        targetValue = if (appear) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.7f),
        label = "badge",
    )

    Box(Modifier.fillMaxSize()) {
        SoulBackground(R.drawable.bg)
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // cabeçalho: selo + título
            Column(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only the scale springs; the alpha jumps straight from 0 to 1 when appear flips.
                Box(Modifier.scale(orbScale).alpha(if (appear) 1f else 0f)) {
                    MandalaGlowBadge(size = 150.dp)
                }
                Text(
                    stringResource(R.string.result_title),
                    color = Soul.ink, style = Soul.title(24.sp),
                    textAlign = TextAlign.Center,
                )
                // Falls back to the generic result text when no profile was found for the
                // playlist.
                Text(
                    if (profile != null)
                        stringResource(R.string.result_for_fmt, profile.name)
                    else stringResource(R.string.result_text),
                    color = Soul.muted, style = Soul.body(14.sp),
                    textAlign = TextAlign.Center,
                )
            }

            // insights
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        stringResource(R.string.result_hint),
                        color = Soul.muted, style = Soul.body(13.sp),
                        modifier = Modifier.weight(1f),
                    )
                    // The toggle is hidden for an empty list, where 0 == 0 would otherwise show
                    // "hide all" with nothing to hide.
                    if (items.isNotEmpty()) {
                        val allOpen = revealed.size == items.size
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(
                                if (allOpen) R.string.result_hide_all
                                else R.string.result_reveal_all
                            ),
                            color = Soul.plum, style = Soul.title(13.sp),
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // The check uses the current revealed list, not the allOpen
                                    // captured at composition. Example with 3 items: revealed [1]
                                    // becomes [0, 1, 2], and a second tap empties it. Clearing
                                    // before addAll keeps indices from being duplicated.
                                    if (revealed.size == items.size) revealed.clear()
                                    else { revealed.clear(); revealed.addAll(items.indices) }
                                }
                                .padding(4.dp),
                        )
                    }
                }
                // Each row fades in over 450 ms after a delay of 150 + index × 80 ms, so row 0
                // runs from 150 to 600 ms and row 3 from 390 to 840 ms. Each call inside the loop
                // keeps its own animation state by position.
                items.forEachIndexed { index, item ->
                    // linhas aparecem em cascata
                    val rowAlpha by animateFloatAsState(
                        targetValue = if (appear) 1f else 0f,
                        animationSpec = tween(450, delayMillis = 150 + index * 80),
                        label = "row$index",
                    )
                    Box(Modifier.alpha(rowAlpha)) {
                        // onToggle flips only this index. A card with an empty affirmation shows
                        // no toggle, but reveal-all still adds its index, which the size check
                        // counts.
                        ResultInsightCard(
                            index = index,
                            item = item,
                            isOpen = revealed.contains(index),
                            onToggle = {
                                if (revealed.contains(index)) revealed.remove(index)
                                else revealed.add(index)
                            },
                        )
                    }
                }
            }

            // ações
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Does nothing while the playlist is null.
                SoulPrimaryButton(
                    stringResource(R.string.listen_now),
                    icon = SoulIcons.play,
                    onClick = {
                        if (playlist != null) {
                            // onDone runs first; PlayerEngine.start is posted to the main thread
                            // 500 ms later.
                            onDone()
                            later { PlayerEngine.start(playlist) }
                        }
                    },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The access check decides the path. With access, the sheet opens over this
                    // screen without calling onDone. Without access, onDone runs and the paywall
                    // is shown after the delay.
                    SoulOutlineButton(
                        stringResource(R.string.share),
                        modifier = Modifier.weight(1f),
                        icon = SoulIcons.share,
                        onClick = {
                            if (AccessManager.checkAccess()) shareOpen = true
                            else {
                                onDone()
                                later { AppRouter.showPaywall() }
                            }
                        },
                    )
                    SoulOutlineButton(
                        stringResource(R.string.view_playlist),
                        modifier = Modifier.weight(1f),
                        icon = SoulIcons.playlist,
                        onClick = {
                            onDone()
                            later { AppRouter.openPlaylist(playlistId) }
                        },
                    )
                }
                // Done calls only onDone, with no deferred step.
                Text(
                    stringResource(R.string.done),
                    color = Soul.muted, style = Soul.title(15.sp),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(CircleShape)
                        .clickable(onClick = onDone)
                        .padding(8.dp),
                )
            }
        }
    }

    // The sheet is composed only while shareOpen is true, and both a dismiss and ShareSheet's
    // close reset the flag.
    if (shareOpen) {
        // Passing true skips the partially expanded state, so the sheet opens fully expanded.
        ModalBottomSheet(
            onDismissRequest = { shareOpen = false },
            sheetState = rememberModalBottomSheetState(true),
            containerColor = Soul.cardStrong,
        ) {
            ShareSheet(playlistId, onClose = { shareOpen = false })
        }
    }
}

/**
 * Draws one item as a card with a number circle in the library's colour, the title, an optional
 * library name, the insight, and an optional affirmation that expands on tap. The card holds no
 * state; whether it is open comes from isOpen and changes only through the caller's onToggle.
 */
@Composable
private fun ResultInsightCard(
    index: Int,
    item: AffirmationItem,
    isOpen: Boolean,
    onToggle: () -> Unit,
) {
    // tone gives the single colour shared by the number circle and the library name.
    val tone = MeridianInfo.forLibrary(item.libraryId)
    Column(
        Modifier.fillMaxWidth().soulCard(14.dp, 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // cabeçalho: número + título + biblioteca
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(tone.color),
                contentAlignment = Alignment.Center,
            ) {
                // The number is 1-based, so index 0 shows "1".
                Text(
                    "${index + 1}", color = Color.White,
                    style = Soul.title(13.sp),
                )
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(item.title, color = Soul.ink, style = Soul.title(15.sp))
                // The library line is left out when the name is empty.
                if (item.libraryName.isNotEmpty()) {
                    Text(
                        item.libraryName, color = tone.color,
                        style = Soul.body(11.sp),
                    )
                }
            }
        }
        // insight
        Text(
            item.insight, color = Soul.ink,
            style = Soul.body(16.sp).copy(lineHeight = 22.sp),
        )
        // afirmação expansível
        if (item.affirmation.isNotEmpty()) {
            // The whole label row is the tap target, and clipping before clickable keeps the
            // ripple within the rounded corners.
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onToggle)
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(SoulIcons.sparkles, null, Modifier.size(13.dp), Soul.muted)
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.affirmation_label),
                    color = Soul.muted, style = Soul.title(12.sp),
                )
                Spacer(Modifier.width(4.dp))
                // The chevron points up while open and down while closed.
                Icon(
                    if (isOpen) SoulIcons.expandLess else SoulIcons.expandMore,
                    null, Modifier.size(16.dp), Soul.muted,
                )
            }
            // With default transitions, the affirmation expands and fades in when isOpen turns
            // true, and shrinks and fades out when it turns false.
            AnimatedVisibility(visible = isOpen) {
                Text(
                    item.affirmation,
                    color = Soul.plum, style = Soul.body(14.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Soul.chip.copy(alpha = 0.7f))
                        .padding(10.dp),
                )
            }
        }
    }
}

/** Roda a ação na thread principal após 500 ms. */
private fun later(action: () -> Unit): Boolean =
    Handler(Looper.getMainLooper()).postDelayed({ action() }, 500)
