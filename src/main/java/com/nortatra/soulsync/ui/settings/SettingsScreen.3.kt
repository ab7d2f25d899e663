package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Card container that stacks a group of settings rows in a column.
 */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().soulCard(0.dp, 18.dp),
        content = content,
    )
}

/**
 * The 52dp start inset equals the row's 16dp padding plus the 22dp icon plus the 14dp spacer, so
 * the divider begins under the title text rather than under the icon.
 */
@Composable
fun RowDivider() =
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        thickness = 0.6.dp,
        color = Soul.cardBorder,
    )

@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    chevron: Boolean = false,
    tint: Color = Soul.plum,
    onClick: () -> Unit,
) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The title already names the row, so the icon is left out of accessibility.
    Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
    Spacer(Modifier.width(14.dp))
    Text(title, style = Soul.body(15.sp), color = tint, modifier = Modifier.weight(1f))
    if (value != null) {
        // Both texts get weight 1, but fill = false lets the value shrink to its own width, so a
        // long value is capped and ellipsized on one line instead of pushing the chevron out.
        Text(
            value,
            style = Soul.body(14.sp),
            color = Soul.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 8.dp).weight(1f, fill = false),
        )
    }
    if (chevron) Icon(SoulIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = Soul.faint)
}
