/*
 * Lets the user pick smart scan or a focused scan, and in focused mode edit a set of library ids
 * by tapping sectors on a drawn wheel or tiles in a two-column grid. Mode and selection live with
 * the caller: every tap goes out through onSmartScanChange or onSelectedChange and comes back as
 * new parameters. The wheel and the tiles share one toggle rule, so premium libraries behave the
 * same in both. The wheel passes its tap handler the same radius, INNER_RATIO and angle step that
 * it draws with.
 */
package com.nortatra.soulsync.ui.scan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.Database
import com.nortatra.soulsync.data.MeridianLibrary
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul
import kotlin.math.cos
import kotlin.math.sin

/**
 * The focus step: smart scan, or a focused scan on chosen libraries (the meridians on a wheel, the
 * life themes as tiles). [selected] holds library ids. A premium library without access calls
 * [onPremiumClick] instead of being selected.
 */
@Composable
fun MeridianFocus(
    selected: Set<Int>,
    onSelectedChange: (Set<Int>) -> Unit,
    smartScan: Boolean,
    onSmartScanChange: (Boolean) -> Unit,
    onPremiumClick: () -> Unit,
) {
    // Loaded once for the life of this composable, so recompositions reuse the same list. It is
    // split below into meridians for the wheel and the rest for the tiles.
    val libraries = remember { Database.libraries() }
    val hasAccess = AccessManager.hasAccess
    // The order of the cases matters: a premium library without access only calls onPremiumClick
    // and never enters or leaves the set. Otherwise the id flips: with selected {3, 5}, tapping 5
    // sends {3} and tapping 7 sends {3, 5, 7}.
    val toggle: (MeridianLibrary) -> Unit = { library ->
        when {
            library.isPremium && !hasAccess -> onPremiumClick()
            library.id in selected -> onSelectedChange(selected - library.id)
            else -> onSelectedChange(selected + library.id)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tapping the card that is already chosen still calls onSmartScanChange, with the same
        // value.
        ModeCard(SoulIcons.sparkles, stringResource(R.string.smartscan), stringResource(R.string.smartscan_text),
            smartScan) { onSmartScanChange(true) }
        ModeCard(SoulIcons.scope, stringResource(R.string.focusscan), stringResource(R.string.focusscan_text),
            !smartScan) { onSmartScanChange(false) }
        if (smartScan) {
            Note(stringResource(R.string.smartscan_detail))
            if (!hasAccess) Note(stringResource(R.string.smartscan_free_note))
            // Smart scan ends the content here, so the wheel and tiles are not shown. Selected is
            // left untouched, so switching back to focus scan shows the earlier choice.
            return@Column
        }
        Text(stringResource(R.string.meridians), color = Soul.ink, style = Soul.title(15.sp))
        Note(stringResource(R.string.wheel_hint))
        MeridianWheel(libraries.filter { it.isMeridian }, selected, hasAccess, toggle)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.focus_selected_fmt, selected.size), Modifier.weight(1f),
                color = Soul.muted, style = Soul.title(13.sp))
            // Clear appears only when something is selected, and it sends an empty set in one
            // call.
            if (selected.isNotEmpty()) {
                Text(stringResource(R.string.clear), color = Soul.plum, style = Soul.title(13.sp),
                    modifier = Modifier.clip(CircleShape).clickable { onSelectedChange(emptySet()) }.padding(4.dp))
            }
        }
        Text(stringResource(R.string.life_themes), color = Soul.ink, style = Soul.title(15.sp))
        // Themes are laid out two per row: for example, five themes give rows of 2, 2 and 1.
        libraries.filter { !it.isMeridian }.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { library ->
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(Soul.smallCorner)).clickable { toggle(library) }) {
                        MeridianTile(library, library.id in selected, library.isPremium && !hasAccess)
                    }
                }
                // A lone last tile gets an equal-weight spacer beside it, so it keeps half the
                // width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ModeCard(icon: ImageVector, title: String, text: String, chosen: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .soulCard(14.dp, 18.dp, if (chosen) Soul.plum else Soul.cardBorder, if (chosen) 2.dp else 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SoulIconBadge(icon, 44.dp, selected = chosen)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Soul.ink, style = Soul.title(16.sp))
            Text(text, color = Soul.muted, style = Soul.body(13.sp))
        }
    }
}

@Composable
private fun Note(text: String) {
    Text(text, color = Soul.muted, style = Soul.body(13.sp))
}

/** The meridians as a ring of sectors, clockwise from the top; a tap toggles one. */
@Composable
private fun MeridianWheel(
    meridians: List<MeridianLibrary>,
    selected: Set<Int>,
    hasAccess: Boolean,
    onTap: (MeridianLibrary) -> Unit,
) {
    // With no meridians nothing is drawn; otherwise the step below would be infinite.
    if (meridians.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val hint = stringResource(R.string.wheel_hint)
    val step = 360f / meridians.size
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The wheel is square: as wide as the available space, but at most 300 dp.
        val side = min(maxWidth, 300.dp)
        val radius = with(LocalDensity.current) { side.toPx() / 2f }
        // The pointerInput keys restart the tap handler whenever the meridians, radius, selection
        // or access change. The handler gets the same radius, INNER_RATIO and step the drawing
        // uses.
        Canvas(
            Modifier
                .size(side)
                .semantics { contentDescription = hint }
                .pointerInput(meridians, radius, selected, hasAccess,
                    block = MeridianWheelTapHandler(radius, INNER_RATIO, step, meridians, onTap)),
        ) {
            // Ring is the band's thickness and mid is the radius of its centre line. At a radius
            // of 300 px, ring is 135 and mid is 232.5. The stroke then spans 165 to 300 px from
            // the centre, so the empty hole is INNER_RATIO of the radius.
            val ring = radius * (1f - INNER_RATIO)
            val mid = radius - ring / 2f
            meridians.forEachIndexed { i, library ->
                val info = library.info
                val on = library.id in selected
                // drawArc measures angles clockwise from three o'clock, so -90 is the top. Each
                // sector is trimmed 0.75° at both ends, leaving 1.5° between neighbours: with a
                // step of 30, sector 0 starts at -89.25 and sweeps 28.5. A topLeft of ring/2 and a
                // size of 2·mid centre the arc on the canvas.
                drawArc(
                    color = info.color.copy(alpha = if (on) 1f else 0.28f),
                    startAngle = -90f + i * step + 0.75f,
                    sweepAngle = step - 1.5f,
                    useCenter = false,
                    topLeft = Offset(ring / 2f, ring / 2f),
                    size = Size(2f * mid, 2f * mid),
                    style = Stroke(ring),
                )
                // The label sits at the sector's middle angle on the ring's centre line. Because y
                // points down, cos and sin advance clockwise like the arcs. Subtracting half the
                // measured label size centres the text on that point.
                val angle = Math.toRadians((-90f + (i + 0.5f) * step).toDouble())
                val label = measurer.measure(info.code, Soul.title(11.sp))
                drawText(
                    label,
                    color = if (on) Color.White else Soul.ink,
                    topLeft = Offset(
                        radius + mid * cos(angle).toFloat() - label.size.width / 2f,
                        radius + mid * sin(angle).toFloat() - label.size.height / 2f,
                    ),
                )
            }
        }
    }
}

/**
 * The fraction of the wheel's radius left empty in the middle, used both for drawing and for the
 * tap handler.
 */
private const val INNER_RATIO = 0.55f
