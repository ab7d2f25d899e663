package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.MandalaGlowBadge
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Guide bottom sheet: a header, an intro block, and a list of feature rows with their icons.
 * Entries whose text is empty after stripping "* " are left out.
 */
@Composable
fun GuideSheet(onClose: () -> Unit) {
    val res = androidx.compose.ui.platform.LocalResources.current
    // Keyed on the resources so the list is rebuilt when they change. It reads strings with
    // getString because stringResource can't be called inside the remember block.
    val items = remember(res) {
        // zip pairs icons with strings by position, so both lists must stay in the same order. If
        // their lengths differ, the extra entries are dropped.
        listOf(SoulIcons.refresh, SoulIcons.headphones, SoulIcons.waveform, SoulIcons.music, SoulIcons.quote, SoulIcons.moon, SoulIcons.sleep)
            .zip(listOf(R.string.infoPsi1, R.string.infoPsi2, R.string.infoPsi3, R.string.infoPsi4, R.string.infoPsi5, R.string.infoPsi6, R.string.infoPsi7))
            .mapNotNull { (icon, id) -> res.getString(id).replace("* ", "").trim().takeIf { it.isNotEmpty() }?.let { icon to it } }
    }
    // Padding comes after verticalScroll, so the 28dp bottom gap sits inside the scrolling content
    // instead of staying fixed below it.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 28.dp)) {
        SheetHeader(stringResource(R.string.guide_title), action = stringResource(R.string.done), onAction = onClose)
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Mandala header
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                MandalaGlowBadge(size = 140.dp)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.infoHeading), color = Soul.ink, style = Soul.title(22.sp))
            }
            Text(
                text = stringResource(R.string.infoDes),
                color = Soul.inkSoft,
                style = Soul.body(15.sp).copy(lineHeight = 22.sp),
                modifier = Modifier.fillMaxWidth().soulCard(),
            )
            Column(Modifier.fillMaxWidth().soulCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.infoNote), color = Soul.ink, style = Soul.title(17.sp))
                // If every entry was empty after stripping, only the infoNote heading shows in
                // this card.
                items.forEach { (icon, text) ->
                    Row(verticalAlignment = Alignment.Top) {
                        SoulIconBadge(icon, size = 32.dp)
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text the width left after the badge and spacer, so
                        // long lines wrap.
                        Text(text, color = Soul.inkSoft, style = Soul.body(14.sp), modifier = Modifier.weight(1f))
                    }
                }
            }
            Text(
                stringResource(R.string.moreinfo),
                color = Soul.muted, style = Soul.body(12.sp),
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            )
        }
    }
}
