/*
 * Compose UI for one scan session. ScanningScreen builds a ScanEngine per sessionKey, starts it
 * when the engine enters composition and stops it on dispose, keeping the screen awake in between.
 * Each recomposition reads engine properties (secondStep, binaryScanner, signal, preparingResult,
 * coherence, practiceMode) to pick widgets and texts. If binaryScanner is true, EcgCard hosts a
 * graph view made by the engine. Otherwise ScanPulse draws rings tinted by signal. StatusCard
 * turns the same properties into a status line and a hint, and the close button reports
 * cancellation through onCancel.
 */
package com.nortatra.soulsync.ui.scan

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ScanEngine
import com.nortatra.soulsync.ui.components.CircleIconButton
import com.nortatra.soulsync.ui.components.MandalaPetals
import com.nortatra.soulsync.ui.components.SoulBackground
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

/**
 * ScanningScreen — runs a [ScanEngine] for the session, keeps the screen on while
 * scanning, and shows either the live ECG card or the pulse, followed by a status card.
 */
@Composable
fun ScanningScreen(
    focusLibraries: List<Int>,
    profileId: Int?,
    sessionKey: Long,
    onComplete: (Int) -> Unit,
    onStop: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The context goes into the engine; the view is the one whose keepScreenOn flag is toggled for
    // the session's lifetime.
    val context = LocalContext.current
    val view = LocalView.current

    // keyed on sessionKey so a new session builds a fresh engine.
    val engine = remember(sessionKey) {
        // The engine captures onComplete, onStop, focusLibraries and profileId once, at
        // construction. Because remember is keyed only on sessionKey, new values of these
        // parameters during the same session do not reach it.
        ScanEngine(context, focusLibraries, profileId, onComplete, onStop)
    }

    // Keyed on the engine, so a new sessionKey first disposes the old effect (old engine stopped,
    // screen flag cleared) and then starts the new engine.
    DisposableEffect(engine) {
        view.keepScreenOn = true
        engine.start()
        // Teardown runs in reverse order of setup: the screen may sleep again, the engine is
        // stopped, then attachGraph receives null.
        onDispose { view.keepScreenOn = false; engine.stop(); engine.attachGraph(null) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SoulBackground(R.drawable.bgdark)

        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.padding(top = 56.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.scansession), color = Soul.cream,
                    style = Soul.title(24.sp), textAlign = TextAlign.Center)
                // The subtitle switches to the items stage when secondStep is true; otherwise it
                // shows the libraries stage.
                Text(
                    stringResource(if (engine.secondStep) R.string.scan_stage_items
                        else R.string.scan_stage_libraries),
                    color = Soul.cream.copy(alpha = 0.75f),
                    style = Soul.body(14.sp),
                    textAlign = TextAlign.Center,
                )
            }

            // Paired with the equal-weight spacer below, this centres the ECG card or pulse
            // vertically between the header and the status card.
            Spacer(Modifier.weight(1f))

            // Only one visual is composed at a time, so switching modes removes the other one from
            // composition.
            if (engine.binaryScanner) {
                // Live coherence ECG.
                EcgCard(engine)
            } else {
                ScanPulse(
                    state = engine.signal,
                    preparing = engine.preparingResult,
                    modifier = Modifier.size(260.dp),
                )
            }

            Spacer(Modifier.weight(1f))

            StatusCard(engine)

            Spacer(Modifier.height(40.dp))
        }

        // corner close button
        Box(Modifier.statusBarsPadding().padding(start = 18.dp, top = 8.dp)) {
            // Placed after the main column inside the Box, so it draws above it in the top-left
            // corner. It uses 40 dp, a faint white fill and the cancel string as its accessibility
            // label.
            CircleIconButton(SoulIcons.close, onCancel, Soul.cream, Color.White.copy(alpha = 0.12f), 40.dp, stringResource(R.string.cancel))
        }
    }
}

/**
 * Live ECG card — rounded gradient panel with the engine's graph view, a coherence
 * dot + label at the top, and an initializing notice while coherence is 0.
 */
@Composable
private fun EcgCard(engine: ScanEngine) {
    // Only coherence values 1, 2 and 3 get their own label and colour. Any other value, including
    // 0, falls to the initializing label in amber.
    val (cohLabel, cohColor) = when (engine.coherence) {
        1 -> stringResource(R.string.coh_red) to Color(0xFFDE8A8F)
        2 -> stringResource(R.string.coh_blue) to Color(0xFF80A6C9)
        3 -> stringResource(R.string.coh_green) to Color(0xFF80A88A)
        else -> stringResource(R.string.coh_init) to Color(0xFFE0B859)
    }
    // widthIn after fillMaxWidth caps the card at 620 dp on wide screens and lets it fill narrower
    // ones.
    Column(
        Modifier
            .fillMaxWidth().widthIn(max = 620.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF4A3F4C), Color(0xFF3A3040))))
            .border(1.dp, Soul.blush.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.scan_live_ecg), color = Soul.cream,
                style = Soul.title(15.sp), modifier = Modifier.weight(1f))
            // A 9 dp dot shows the current coherence colour next to its label.
            Box(Modifier.size(9.dp).clip(CircleShape).background(cohColor))
            Spacer(Modifier.width(6.dp))
            Text(cohLabel, color = cohColor, style = Soul.title(12.sp))
        }
        // The factory runs only when this AndroidView enters composition, so it is keyed on the
        // engine: a new session's engine builds its own graph view.
        key(engine) {
            // The factory receives the AndroidView's Context and hands it to the engine, which
            // returns the view to embed at 150 dp high.
            AndroidView(
                factory = { engine.createGraphView(it) },
                modifier = Modifier.fillMaxWidth().height(150.dp),
            )
        }
        // Shown only while coherence is still initializing.
        if (engine.coherence == 0) {
            // Uses the same amber as the initializing branch above, so the notice matches the dot
            // and label.
            Text(stringResource(R.string.scan_initializing_notice),
                color = Color(0xFFE0B859), style = Soul.body(12.sp))
        }
    }
}

/** Status panel — current scan state and a matching hint. */
@Composable
private fun StatusCard(
    engine: ScanEngine,
) {
    // Branches are checked top-down, and the first match wins. preparingResult overrides any
    // signal, and practiceMode shows the demo text only when signal is not 1–3. Example: signal 2
    // with practiceMode true shows the steady text.
    val status = when {
        engine.preparingResult -> stringResource(R.string.scan_preparing)
        engine.signal == 1 -> stringResource(R.string.scan_state_settling)
        engine.signal == 2 -> stringResource(R.string.scan_state_steady)
        engine.signal == 3 -> stringResource(R.string.scan_state_harmony)
        engine.practiceMode -> stringResource(R.string.scan_state_demo)
        else -> stringResource(R.string.scan_state_connecting)
    }
    // The hint ignores practiceMode. Signals 1 and 2 share the breathe hint, and everything else
    // that is not preparing or 3 gets the wait hint.
    val hint = when {
        engine.preparingResult -> stringResource(R.string.scan_hint_preparing)
        engine.signal == 1 || engine.signal == 2 -> stringResource(R.string.scan_hint_breathe)
        engine.signal == 3 -> stringResource(R.string.scan_hint_still)
        else -> stringResource(R.string.scan_hint_wait)
    }
    // Here the 420 dp cap comes before fillMaxWidth; the card still fills its width up to that
    // cap.
    Column(
        Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(status, color = Soul.cream, style = Soul.title(17.sp), textAlign = TextAlign.Center)
        Text(hint, color = Soul.cream.copy(alpha = 0.70f), style = Soul.body(13.sp),
            textAlign = TextAlign.Center)
    }
}

/**
 * Breathing rings + rotating mandala + the center logo, tinted by the scan state.
 */
@Composable
fun ScanPulse(
    state: Int,
    preparing: Boolean,
    modifier: Modifier = Modifier,
) {
    // 800 ms tint morph between states.
    val tint by animateColorAsState(
        targetValue = when {
            // preparing takes priority over state, in the same order as StatusCard. Unknown states
            // fall back to cream.
            preparing -> Soul.gold
            state == 1 -> Soul.blush
            state == 2 -> Color(0xFF7FA7C9)
            state == 3 -> Color(0xFF8DB596)
            else -> Soul.cream
        },
        animationSpec = tween(800), label = "tint",
    )

    // slow 4 s breathing scale
    val infinite = rememberInfiniteTransition(label = "breathe")
    // Scale runs from 0.85 to 1.05 over 4 s and then reverses, so one full breath takes 8 s.
    val breathe by infinite.animateFloat(
        0.85f, 1.05f,
        infiniteRepeatable(tween(4_000), RepeatMode.Reverse), label = "b",
    )

    // Children stack in order, with the canvas at the bottom, the mandala above it and the logo on
    // top.
    Box(modifier, contentAlignment = Alignment.Center) {
        // The scale applies only to this canvas; the mandala and logo do not breathe.
        Canvas(Modifier.fillMaxSize().scale(breathe)) {
            // breathing rings
            for (i in 0..2) {
                // For i = 0, 1, 2 the radius factor is 0.8, 0.9, 1.0 of half the shorter side, and
                // alpha is 0.35, 0.25, 0.15. Outer rings are larger and fainter.
                val f = i * 0.1f
                drawCircle(
                    color = tint.copy(alpha = 0.35f - f),
                    radius = size.minDimension / 2f * (0.8f + f),
                    style = Stroke(1.5.dp.toPx()),
                )
            }
            // The glow fades to transparent at 0.45 of the shorter side. That is just past the
            // inner ring, whose radius is 0.8 × 0.5 = 0.4 of the shorter side.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(tint.copy(alpha = 0.55f), Color.Transparent),
                    center = center, radius = size.minDimension * 0.45f,
                ),
            )
        }
        // rotating mandala
        MandalaPetals(
            modifier = Modifier.fillMaxSize(),
            petalColor = tint.copy(alpha = 0.55f), petals = 12, durationMillis = 40_000, counterClockwise = false,
        )
        // Center logo, clipped to a circle with a tinted shadow.
        Image(
            painter = painterResource(R.drawable.notxtlogo),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .shadow(18.dp, CircleShape, ambientColor = tint, spotColor = tint)
                .clip(CircleShape),
        )
    }
}
