package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulPrimaryButton
import com.nortatra.soulsync.ui.theme.Soul
import kotlinx.coroutines.launch

/**
 * Sheet to enter the access code, or to show and deactivate an active one.
 */
@Composable
fun ActivationSheet(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Resources are captured here because the coroutines below set status outside composition,
    // where stringResource cannot be called.
    val resources = LocalResources.current
    var working by remember { mutableStateOf(false) }
    // This is computed only once per sheet, so a saved code prefills the field only when no code
    // is active. Later changes to the saved code do not refill it.
    var input by remember { mutableStateOf(if (AppSync.codeActive) "" else AppSync.savedCode ?: "") }
    var status by remember { mutableStateOf<String?>(null) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    // This is read on every recomposition rather than remembered, so the layout follows the
    // current AppSync state after activating or deactivating.
    val active = AppSync.codeActive

    fun activate() {
        // Surrounding spaces are dropped before sending, so " AB12 " is sent as "AB12".
        val code = input.trim()
        // This guard also covers the keyboard Done action, which can fire while a request is
        // running or the field is blank, even though the button is disabled or hidden then.
        if (working || code.isBlank()) return
        working = true
        status = null
        scope.launch {
            AppSync.activate(code).fold(
                onSuccess = { status = resources.getString(R.string.activation_done) },
                onFailure = { status = resources.getString(R.string.activation_error) },
            )
            // This runs after either outcome, so the button returns whether activation succeeded
            // or failed.
            working = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SoulIconBadge(
            icon = if (active) SoulIcons.checkCircle else SoulIcons.key,
            size = 60.dp,
            tint = Soul.goldDeep,
            filled = active,
        )
        Text(
            stringResource(if (active) R.string.activation_done else R.string.activation_code),
            style = Soul.title(21.sp), color = Soul.ink,
        )
        if (active) {
            Text(
                stringResource(R.string.access_code_detail),
                style = Soul.body(14.sp), color = Soul.inkSoft, textAlign = TextAlign.Center,
            )
            SoulPrimaryButton(stringResource(R.string.done), onClick = onClose)
            SoulOutlineButton(
                stringResource(R.string.appsync_deactivate),
                tint = Soul.glow,
                enabled = !working,
                onClick = { confirmDeactivate = true },
            )
        } else {
            Text(
                stringResource(R.string.activation_text),
                style = Soul.body(14.sp), color = Soul.muted, textAlign = TextAlign.Center,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Soul.cardStrong, RoundedCornerShape(16.dp))
                    .border(1.2.dp, Soul.plum.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Placeholder y campo con el mismo font y alineación al centro,
                // para que coincidan.
                if (input.isEmpty()) {
                    // Box stacks its children, so the placeholder lies under the text field and is
                    // shown only while the input is empty.
                    Text(
                        stringResource(R.string.activation_placeholder),
                        style = Soul.title(18.sp), color = Soul.faint,
                    )
                }
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Soul.title(18.sp).copy(color = Soul.ink, textAlign = TextAlign.Center),
                    singleLine = true,
                    // El código de acceso se captura en mayúsculas.
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { activate() }),
                    cursorBrush = SolidColor(Soul.plum),
                )
            }
            // The spinner takes the button's place, so no new activation can start until working
            // is reset.
            if (working) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Soul.plum)
            } else {
                SoulPrimaryButton(
                    text = stringResource(R.string.activate),
                    enabled = input.isNotBlank(),
                    onClick = { activate() },
                )
            }
        }
        // The status sits outside the active/inactive branch, so a message stays visible when the
        // layout switches after activation or deactivation.
        status?.let {
            Text(it, style = Soul.body(13.sp), color = Soul.glow, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(4.dp))
    }

    // Deactivation always goes through this confirmation. Dismissing or cancelling only closes the
    // dialog.
    if (confirmDeactivate) {
        AlertDialog(
            onDismissRequest = { confirmDeactivate = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeactivate = false
                    working = true
                    scope.launch {
                        AppSync.deactivate()
                        // The message is set after deactivate returns, whatever it did.
                        status = resources.getString(R.string.appsync_deactivated)
                        working = false
                    }
                }) {
                    Text(stringResource(R.string.deactivate), color = Soul.glow)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeactivate = false }) {
                    Text(stringResource(R.string.cancel), color = Soul.muted)
                }
            },
            title = {
                Text(stringResource(R.string.appsync_deactivate), color = Soul.ink)
            },
            text = {
                Text(stringResource(R.string.appsync_deactivate_confirm), color = Soul.inkSoft)
            },
            containerColor = Soul.cardStrong,
        )
    }
}
