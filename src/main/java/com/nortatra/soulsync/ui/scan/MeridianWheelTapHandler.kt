package com.nortatra.soulsync.ui.scan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.nortatra.soulsync.data.MeridianLibrary
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Wheel-Tap: Trifft der Tap den Ring (nicht die Mitte), wird der Meridian der getroffenen
 * Sektion an [onTap] gemeldet. Winkel 0 = oben, Sektionsbreite = [step] Grad.
 */
internal class MeridianWheelTapHandler(
    private val radius: Float,
    private val innerRatio: Float,
    private val step: Float,
    private val meridians: List<MeridianLibrary>,
    private val onTap: (MeridianLibrary) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset: Offset -> handleTap(offset) }
    }

    private fun handleTap(offset: Offset) {
        // Offsets are relative to the top-left corner, so the wheel centre sits at (radius,
        // radius).
        val dx = offset.x - radius
        val dy = offset.y - radius
        val dist = hypot(dx, dy)
        // Nur klicks auf dem Ring (zwischen Innenkreis und Außenrand), die Mitte (innerRatio) ist Tot-Zone.
        if (dist < innerRatio * radius || dist > radius) return
        // atan2 measures from the right with y pointing down, so +90 puts 0 at the top. Negative
        // results wrap into [0, 360). For example, a tap straight above the centre gives -90 + 90
        // = 0.
        val angle = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 90f).let { if (it < 0f) it + 360f else it }
        // The clamp keeps angles close to 360 from indexing past the last sector.
        val idx = (angle / step).toInt().coerceIn(0, meridians.lastIndex)
        meridians.getOrNull(idx)?.let { onTap(it) }
    }
}
