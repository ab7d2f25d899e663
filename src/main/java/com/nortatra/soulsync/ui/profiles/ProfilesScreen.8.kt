package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.ui.components.soulCard

// Clickable card row used by the profile pickers, plus small state helpers for the screens.
@Composable
private fun ChoiceRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // fillMaxWidth comes before clickable, so a tap anywhere across the row's full width triggers
    // onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .soulCard(12.dp, 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * Writing the value recomposes every reader of this state.
 */
private fun setProfilesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null is accepted and leaves no sheet stored.
 */
private fun setDetailSheet(state: MutableState<ProfileSheet?>, value: ProfileSheet?) {
    state.value = value
}

private fun setEditorText1(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText2(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText3(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText4(state: MutableState<String>, value: String) { state.value = value }

private fun setChoiceListQuery(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Read during composition, this subscribes the caller, so it recomposes whenever the query
 * changes.
 */
private fun choiceListText(query: MutableState<String>): String = query.value

/**
 * Only the profile's id reaches the callback.
 */
private fun pickProfile(onPick: (Int) -> Unit, profile: ClientProfile) {
    onPick(profile.id)
}
