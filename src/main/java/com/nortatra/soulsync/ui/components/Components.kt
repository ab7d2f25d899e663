/*
 * Shared Compose building blocks for the app's screens: card styling, buttons, badges, title and
 * header bars, empty states, chips, avatars, decorative petal rings and journey progress widgets.
 * Colours, shapes and text styles come from the Soul theme, so a theme change reaches every screen
 * that uses these pieces. The three pill buttons share the private ButtonContent row body.
 * SoulEmptyState builds on SoulIconBadge and SoulPrimaryButton, and MandalaGlowBadge builds on
 * MandalaPetals. JourneyRing and MiniJourneyBar measure progress against PROGRAM_DAYS from
 * ListeningProgressStore.
 */
package com.nortatra.soulsync.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.data.ListeningProgressStore.PROGRAM_DAYS
import com.nortatra.soulsync.ui.theme.Soul

/** Full-size backdrop image behind a screen. */
@Composable
fun SoulBackground(@DrawableRes backdrop: Int) {
    // Crop scaling fills the whole screen at the image's aspect ratio and cuts off whatever
    // overflows, rather than letting the backdrop stretch or leave bars.
    Image(
        painterResource(backdrop),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

/** Rounded translucent card: [pad] inside, [radius] corners, a thin border. */
fun Modifier.soulCard(
    pad: Dp = 18.dp,
    radius: Dp = Soul.corner,
    borderColor: Color = Soul.cardBorder,
    borderWidth: Dp = 1.dp,
): Modifier {
    // One shape object is used for both the clip and the border, so the outline follows the same
    // corners as the fill.
    val shape = RoundedCornerShape(radius)
    // Order matters here: clip comes first so the card colour stays inside the rounded corners,
    // and padding comes last so it spaces the content inside the border rather than outside it.
    return this.clip(shape).background(Soul.card).border(borderWidth, borderColor, shape).padding(pad)
}

/**
 * This is the body shared by the primary, outline and gold buttons. It adds an 18 dp icon plus an
 * 8 dp gap only when an icon is given, and keeps the label to one ellipsized line so it stays
 * within the 50 dp pill.
 */
@Composable
private fun ButtonContent(text: String, icon: ImageVector?, color: Color) {
    if (icon != null) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text, color = color, style = Soul.title(15.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Filled rose → plum button. */
@Composable
fun SoulPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so any size or outer padding it sets sits outside
    // the clip. When the button is disabled, it is drawn at half opacity and the clickable ignores
    // taps.
    Row(
        modifier.height(50.dp).alpha(if (enabled) 1f else 0.5f).clip(CircleShape)
            .background(Soul.primaryGradient).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonContent(text, icon, Color.White) }
}

/** Outlined button in [tint]. */
@Composable
fun SoulOutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tint: Color = Soul.plum,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The outline is the tint with alpha set to 0.6, drawn on the card colour, and the label and
    // icon use the full tint.
    Row(
        modifier.height(50.dp).alpha(if (enabled) 1f else 0.5f).clip(CircleShape)
            .background(Soul.card).border(1.5.dp, tint.copy(alpha = 0.6f), CircleShape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonContent(text, icon, tint) }
}

/** Gold button, for buying. */
@Composable
fun SoulGoldButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // This button has no enabled flag, so it is always tappable. The label is drawn in ink on the
    // gold gradient with no icon.
    Row(
        modifier.height(50.dp).clip(CircleShape).background(Soul.goldGradient)
            .clickable(onClick = onClick).padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { ButtonContent(text, null, Soul.ink) }
}

/**
 * Round icon badge. [filled] fills it with [tint]; [highlight] and [selected] use the primary
 * gradient; [soft] sets a plum icon on the chip colour; otherwise a pale wash of [tint].
 */
@Composable
fun SoulIconBadge(
    icon: ImageVector,
    size: Dp = 40.dp,
    tint: Color = Soul.plum,
    filled: Boolean = false,
    highlight: Boolean = false,
    selected: Boolean = false,
    soft: Boolean = false,
) {
    // Highlight and selected have the same effect; either one alone turns on the gradient look.
    val strong = highlight || selected
    // The first matching case wins. For example, filled = true with soft = true gives a solid tint
    // background, because filled is checked before soft.
    val background: Brush = when {
        strong -> Soul.primaryGradient
        filled -> SolidColor(tint)
        soft -> SolidColor(Soul.chip)
        else -> SolidColor(tint.copy(alpha = 0.14f))
    }
    // The icon colour follows the same precedence as the background: white on the gradient or a
    // solid fill, plum on the soft chip, and the tint itself on the pale wash.
    val iconColor = when {
        strong || filled -> Color.White
        soft -> Soul.plum
        else -> tint
    }
    // The icon is half the badge size; for example, the default 40 dp badge holds a 20 dp icon.
    Box(Modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = iconColor, modifier = Modifier.size(size * 0.5f))
    }
}

/** Round icon button. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    tint: Color = Soul.plum,
    background: Color = Soul.card,
    size: Dp = 44.dp,
    contentDesc: String? = null,
) {
    // The border's alpha is set to 0.6 on the card border colour. The clip comes before clickable,
    // so the touch ripple stays circular. A null contentDesc leaves the icon without a spoken
    // label.
    Box(
        Modifier.size(size).clip(CircleShape).background(background)
            .border(1.dp, Soul.cardBorder.copy(alpha = 0.6f), CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDesc, tint = tint, modifier = Modifier.size(size * 0.5f)) }
}

/**
 * A disabled button shows the faint colour and ignores taps. Padding is applied after clickable,
 * so the padded area is part of the touch target.
 */
@Composable
private fun HeaderTextButton(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (enabled) color else Soul.faint,
        style = Soul.title(15.sp),
        modifier = Modifier.clip(CircleShape).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

/** Sheet title bar: an optional leading [cancel] text button and an optional trailing [action]. */
@Composable
fun SheetHeader(
    title: String,
    cancel: String? = null,
    onCancel: () -> Unit = {},
    action: String? = null,
    actionEnabled: Boolean = true,
    onAction: () -> Unit = {},
) {
    // The three children are stacked in one Box and aligned start, centre and end, so the title
    // stays centred whether or not either button is present.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
        if (cancel != null) {
            Box(Modifier.align(Alignment.CenterStart)) { HeaderTextButton(cancel, Soul.muted, true, onCancel) }
        }
        // The 90 dp side padding makes a long title ellipsize before it can run under the cancel
        // or action buttons.
        Text(
            title,
            color = Soul.ink,
            style = Soul.title(17.sp),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 90.dp),
        )
        // The action can be shown yet disabled through actionEnabled, whereas cancel is always
        // enabled.
        if (action != null) {
            Box(Modifier.align(Alignment.CenterEnd)) { HeaderTextButton(action, Soul.plum, actionEnabled, onAction) }
        }
    }
}

/** Large screen title with an optional [trailing] row of buttons. */
@Composable
fun SoulLargeTitle(
    title: String,
    trailing: @Composable RowScope.() -> Unit = ComposableSingletonsComponentsKt.emptyTitleTrailing,
) {
    // The weighted title takes all the width the trailing buttons leave over, which pushes those
    // buttons to the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Soul.ink, style = Soul.title(30.sp), modifier = Modifier.weight(1f))
        trailing()
    }
}

/** Top bar of a pushed screen: a back button, an optional [title] and [actions]. */
@Composable
fun SoulTopBar(
    onBack: () -> Unit,
    backIcon: ImageVector = SoulIcons.back,
    title: String? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponentsKt.emptyTopBarActions,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CircleIconButton(backIcon, onBack, tint = Soul.ink)
        // An empty string still keeps the weighted Text in place, so the actions stay at the end
        // even when there is no title.
        Text(
            title ?: "",
            color = Soul.ink,
            style = Soul.title(18.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        actions()
    }
}

/** Section title with an optional [subtitle] and a trailing text [action]. */
@Composable
fun SoulSectionHeader(
    title: String,
    subtitle: String? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The weighted column lets the title and subtitle wrap, while the action keeps its natural
    // width at the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Soul.ink, style = Soul.title(18.sp))
            if (subtitle != null) Text(subtitle, color = Soul.muted, style = Soul.body(13.sp))
        }
        if (action != null) {
            // The action text is shown whenever a label is given, but it only responds to taps
            // when onAction is non-null.
            Text(
                action,
                color = Soul.plum,
                style = Soul.title(14.sp),
                modifier = Modifier.clickable(enabled = onAction != null) { onAction?.invoke() }.padding(6.dp),
            )
        }
    }
}

/** Centred icon, title and text, with an optional action button. */
@Composable
fun SoulEmptyState(
    icon: ImageVector,
    title: String,
    text: String = "",
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SoulIconBadge(icon, 56.dp, soft = true)
        Text(title, color = Soul.ink, style = Soul.title(17.sp), textAlign = TextAlign.Center)
        // Blank text, including whitespace only, is skipped, so no empty gap is added between the
        // title and the button.
        if (text.isNotBlank()) {
            Text(text, color = Soul.muted, style = Soul.body(14.sp), textAlign = TextAlign.Center)
        }
        // The button appears only when both the label and the callback are given; either one alone
        // shows nothing.
        if (actionLabel != null && onAction != null) {
            SoulPrimaryButton(actionLabel, Modifier.padding(top = 6.dp), onClick = onAction)
        }
    }
}

/** Filter chip with an icon. */
@Composable
fun SoulChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) Color.White else Soul.plum
    Row(
        Modifier.clip(CircleShape)
            .background(if (selected) Soul.primaryGradient else SolidColor(Soul.chip))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = color, style = Soul.title(13.sp), maxLines = 1)
    }
}

/**
 * There are seven palette colours. ProfileAvatar wraps any colour index onto them.
 */
private val avatarColors = listOf(Soul.plum, Soul.rose, Soul.calm, Soul.glow, Soul.goldDeep, Soul.blush, Soul.mauve)

/** Initials of [name] on the palette colour [colorIndex]. */
@Composable
fun ProfileAvatar(name: String, colorIndex: Int, size: Dp = 40.dp) {
    // This splits the name on runs of whitespace, drops empty parts and joins the upper-cased
    // first letters of the first two words. For example, "  anna  maria lopez " gives "AM", and a
    // blank name gives no initials, leaving just the coloured circle.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }
    // Kotlin's mod result takes the sign of the divisor, so every index lands in 0 to 6: 9 picks
    // index 2 and -1 picks index 6. The initials are sized at 38% of the avatar, so 15.2 sp on a
    // 40 dp avatar.
    Box(
        Modifier.size(size).clip(CircleShape).background(avatarColors[colorIndex.mod(avatarColors.size)]),
        contentAlignment = Alignment.Center,
    ) { Text(initials, color = Color.White, style = Soul.title((size.value * 0.38f).sp), maxLines = 1) }
}

/**
 * Ring of [petals] petals in [petalColor]. Given a [durationMillis], it turns once per that
 * time while [playing]; without one it stands still.
 */
@Composable
fun MandalaPetals(
    modifier: Modifier = Modifier,
    petalColor: Color = Soul.goldLight,
    durationMillis: Int = 0,
    petals: Int = 8,
    playing: Boolean = true,
    counterClockwise: Boolean = false,
) {
    // No animation is created when the ring is paused or the duration is zero or negative. The
    // rotation then falls back to 0, so a paused ring snaps to its starting position.
    val angle: State<Float>? = if (playing && durationMillis > 0) {
        rememberInfiniteTransition(label = "petals").animateFloat(
            initialValue = 0f,
            targetValue = if (counterClockwise) -360f else 360f,
            animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
            label = "spin",
        )
    } else null
    Canvas(modifier) {
        // The radius is half the shorter side, so the ring fits inside a non-square canvas.
        val r = size.minDimension / 2f
        // Each petal is 36% of the radius wide; for example, a 100 px canvas gives r = 50 and
        // petals 18 px wide.
        val w = r * 0.36f
        // The outer rotate spins the whole ring by the animated angle, and the inner one places
        // each petal around the canvas centre.
        rotate(angle?.value ?: 0f) {
            // Petals are spaced evenly: 8 petals sit 45° apart and 12 sit 30° apart. Each oval
            // reaches from the top edge down to the centre, so after rotation the petals meet in
            // the middle.
            repeat(petals) { i ->
                rotate(360f / petals * i) {
                    drawOval(petalColor, Offset(center.x - w / 2f, center.y - r), Size(w, r))
                }
            }
        }
    }
}

/** Glowing gold mandala badge, turning slowly. */
@Composable
fun MandalaGlowBadge(size: Dp = 140.dp) {
    // The radial gradient fades from gold to transparent and is drawn inside a circle, giving a
    // soft glow behind the petals.
    Box(
        Modifier.size(size).background(
            Brush.radialGradient(listOf(Soul.goldLight, Soul.goldLight.copy(alpha = 0f))),
            CircleShape,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The petals are inset by 8% of the badge on each side and drawn at 0.45 alpha, with 12
        // petals turning clockwise once every 30 seconds.
        MandalaPetals(Modifier.fillMaxSize().padding(size * 0.08f), Soul.gold.copy(alpha = 0.45f), 30_000, 12)
        // The central gold disc is 26% of the badge; for example, 36.4 dp on the default 140 dp
        // badge.
        Box(Modifier.size(size * 0.26f).clip(CircleShape).background(Soul.goldGradient))
    }
}

/** Ring of today's share of the daily goal ([fraction], 0–1) around the completed days. */
@Composable
fun JourneyRing(fraction: Double, completedDays: Int, size: Dp = 64.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is 9% of the ring's shorter side. Insetting by half the stroke and
            // shrinking the arc by a full stroke keeps the thick line inside the canvas instead of
            // clipping at the edges.
            val stroke = this.size.minDimension * 0.09f
            val inset = stroke / 2f
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            // A full grey track is drawn first so the progress arc on top shows how much of the
            // day is left.
            drawArc(Soul.chip, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            // The progress arc starts at 12 o'clock (-90°) and sweeps clockwise in proportion to
            // the fraction, clamped to 0–1. For example, 0.25 sweeps 90°, and any value above 1
            // draws a full circle.
            drawArc(
                Soul.primaryGradient, -90f, 360f * fraction.coerceIn(0.0, 1.0).toFloat(), false,
                Offset(inset, inset), arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        Row(verticalAlignment = Alignment.Bottom) {
            // The day count is sized at 30% of the ring and the "/total" suffix at 15%; on a 64 dp
            // ring these are 19.2 sp and 9.6 sp.
            Text("$completedDays", color = Soul.ink, style = Soul.title((size.value * 0.3f).sp))
            Text("/$PROGRAM_DAYS", color = Soul.muted, style = Soul.body((size.value * 0.15f).sp))
        }
    }
}

/** Thin bar of [completedDays] out of the journey's days. */
@Composable
fun MiniJourneyBar(completedDays: Int) {
    // The 64 × 4 dp track is clipped to a pill, so the fill inside it takes the same rounded ends.
    Box(Modifier.width(64.dp).height(4.dp).clip(CircleShape).background(Soul.chip)) {
        // The float division keeps partial progress from truncating to zero. The clamp means a day
        // count at or beyond PROGRAM_DAYS fills the whole width, and a negative count shows an
        // empty track.
        Box(
            Modifier.fillMaxHeight()
                .fillMaxWidth((completedDays.toFloat() / PROGRAM_DAYS).coerceIn(0f, 1f))
                .background(Soul.primaryGradient)
        )
    }
}

/** Dark pill with an icon and a short message. */
@Composable
fun SoulToast(text: String, icon: ImageVector) {
    // The pill uses the ink colour at 0.9 alpha, so the content behind it shows through faintly.
    Row(
        Modifier.clip(CircleShape).background(Soul.ink.copy(alpha = 0.9f)).padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Soul.gold, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Color.White, style = Soul.body(14.sp))
    }
}
