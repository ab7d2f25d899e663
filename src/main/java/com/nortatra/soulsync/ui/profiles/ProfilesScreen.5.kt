package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.ClientProfile
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.export.ShareHelper
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.theme.Soul

/**
 * Edits the given profile, or adds a new one when it is null; both the title and the save path
 * follow that choice.
 */
@Composable
fun ProfileEditorSheet(
    profile: ClientProfile?,
    onClose: () -> Unit,
    onSaved: (Int?) -> Unit,
) {
    // Seeded once per composition, so a different profile passed later does not refill the fields.
    var name by remember { mutableStateOf(profile?.name ?: "") }
    var email by remember { mutableStateOf(profile?.email ?: "") }
    var phone by remember { mutableStateOf(profile?.phone ?: "") }
    var note by remember { mutableStateOf(profile?.note ?: "") }
    // An empty e-mail is allowed; only a filled-in, malformed one shows the hint.
    val emailInvalid = email.isNotBlank() && !ShareHelper.isValidEmail(email)

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp)
    ) {
        // Save is enabled only when the name is non-blank. A malformed e-mail shows the hint but
        // does not disable it.
        SheetHeader(
            stringResource(if (profile == null) R.string.profile_add else R.string.profile_edit),
            stringResource(R.string.cancel),
            onClose,
            stringResource(R.string.save),
            name.isNotBlank(),
            {
                if (profile != null) {
                    // copy keeps the id, so this updates the existing record. Fields are saved as
                    // typed, without trimming.
                    ProfileStore.update(profile.copy(name = name, email = email, phone = phone, note = note))
                    onSaved(profile.id)
                } else {
                    val id = ProfileStore.create(name, email, phone, note)
                    // An id of zero or below counts as a failed create, so the caller gets null.
                    onSaved(if (id > 0) id else null)
                }
                // Runs after onSaved on both paths, so the caller learns the id before the sheet
                // closes.
                onClose()
            },
        )
        Column(
            Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FieldLabel(stringResource(R.string.profile_name_header))
            SoulField(name, { name = it }, stringResource(R.string.profile_name))
            FieldLabel(stringResource(R.string.profile_contact))
            SoulField(email, { email = it }, stringResource(R.string.profile_email), KeyboardType.Email)
            if (emailInvalid) {
                Text(
                    stringResource(R.string.profile_email_hint),
                    color = Soul.glow,
                    style = Soul.body(12.sp),
                )
            }
            SoulField(phone, { phone = it }, stringResource(R.string.profile_phone), KeyboardType.Phone)
            FieldLabel(stringResource(R.string.profile_notes))
            SoulField(note, { note = it }, stringResource(R.string.profile_note), singleLine = false)
        }
    }
}
