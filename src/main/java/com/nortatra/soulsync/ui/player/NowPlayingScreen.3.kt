package com.nortatra.soulsync.ui.player

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.theme.Soul

private val GoldLight = Color(0xFFF1E3B5)

@Composable
private fun OptionChip(title: String, icon: ImageVector, onClick: () -> Unit) {
    // Clip comes before background so the fill takes the pill shape. Clickable comes before
    // padding so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.10f))
            .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The icon is decorative, and the title text carries the meaning.
        Icon(imageVector = icon, contentDescription = null, tint = Soul.cream, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        // Single line: long labels ellipsize.
        Text(
            text = title,
            style = Soul.body(12.sp),
            color = Soul.cream,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// ── The artwork — the logo with a rotating mandala around it ── //

@Composable
private fun Artwork(playing: Boolean) {
    val infinite = rememberInfiniteTransition(label = "art")
    // Pulses between 0.92 and 1.08, 3.5 s each way, so one full breath takes 7 s. The transition
    // keeps running while paused; only its use below depends on playing.
    val glow by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(tween(3500), RepeatMode.Reverse),
        label = "glow"
    )
    // Children draw in order: petals at the back, then the glow, then the logo on top.
    Box(
        modifier = Modifier.height(260.dp).fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Mandala petals rotating behind the logo
        MandalaPetals(Modifier.size(250.dp), petals = 12, durationMillis = 60_000, playing = playing, petalColor = GoldLight.copy(alpha = 0.35f))

        // Soft rose glow that pulses while playing
        Canvas(Modifier.size(280.dp).scale(if (playing) glow else 0.92f)) {
            // The radius uses the smaller side so the gradient stays a circle inside the canvas
            // even if the box's 260 dp height squeezes it.
            val center = this.center
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(Soul.rose.copy(alpha = 0.55f), Color.Transparent),
                    center = center,
                    radius = size.minDimension / 2f
                )
            )
        }

        // Shadow comes before clip so it is drawn outside the circle. The border comes after clip
        // so it sits on the circular edge.
        Image(
            painter = painterResource(R.drawable.notxtlogopro),
            contentDescription = null,
            modifier = Modifier
                .size(150.dp)
                .shadow(24.dp, CircleShape, ambientColor = Soul.rose, spotColor = Soul.rose)
                .clip(CircleShape)
                .border(2.dp, Color.White.copy(alpha = 0.3f), CircleShape)
        )
    }
}
