package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.theme.Soul

@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text.uppercase(),
        style = Soul.title(12.sp).copy(letterSpacing = 0.8.sp),
        color = Soul.muted,
        modifier = Modifier.padding(top = 8.dp)
    )
}

@Composable
fun SoulField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 0.dp else 90.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Soul.card)
            .border(1.dp, Soul.cardBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder sits underneath the text field in the same Box and is drawn only while
        // the value is empty.
        if (value.isEmpty()) Text(placeholder, color = Soul.faint, style = Soul.body(16.sp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = Soul.body(16.sp).copy(color = Soul.ink),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = singleLine,
            cursorBrush = SolidColor(Soul.plum)
        )
    }
}

/** Picker sheet: choose a profile (or General / create new). */
@Composable
fun ProfilePickerSheet(
    title: String,
    selectedId: Int?,
    allowGeneral: Boolean,
    onClose: () -> Unit,
    onPick: (Int?) -> Unit
) {
    // While true, the editor for a new profile replaces the choice list.
    var creating by remember { mutableStateOf(false) }
    if (creating) {
        // Unkeyed remember keeps one lambda instance across recompositions; it only writes the
        // creating state.
        val onCreateClose = remember { { creating = false } }
        // Keyed on onPick so the lambda always calls the current callback. Only a non-null id is
        // forwarded; a null result never reaches onPick.
        val onCreateDone = remember(onPick) {
            { id: Int? ->
                if (id != null) onPick(id)
            }
        }
        ProfileEditorSheet(null, onCreateClose, onCreateDone)
    } else {
        val onPickCreate = remember { { creating = true } }
        Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            SheetHeader(title, stringResource(R.string.cancel), onClose)
            ProfileChoiceList(selectedId, allowGeneral, onPick, onPickCreate)
        }
    }
}
