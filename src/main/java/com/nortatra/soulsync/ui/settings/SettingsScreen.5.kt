package com.nortatra.soulsync.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.AppSync
import kotlinx.coroutines.launch

/**
 * Dialog for entering an activation code or removing the current activation. Both actions share
 * one busy flag and one message slot.
 */
@Composable
private fun ActivationSheet(
    colors: PaletteColors,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the sheet leaves composition, which also cancels any pending
    // activate or remove call.
    val scope = rememberCoroutineScope()
    // Resources are captured during composition because the coroutine below cannot call
    // stringResource, which only works inside a composable.
    val resources = LocalContext.current.resources
    var code by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirming by remember { mutableStateOf(false) }

    fun activate() {
        // Guards against a second request while one is in flight and against a blank code, even if
        // the call does not come from the enabled-gated button.
        if (working || code.isBlank()) return
        working = true
        message = null
        scope.launch {
            val result = AppSync.activate(code)
            // Every result branch sets message, so the field comes back enabled with either an
            // outcome text or, on success, a cleared code and no error.
            working = false
            message = when (result) {
                // Success: clear the entered code.
                AppSync.ActivationResult.Activated -> { code = ""; null }
                is AppSync.ActivationResult.Failed -> result.message
                // No connection: show the offline notice.
                AppSync.ActivationResult.Offline -> resources.getString(R.string.activation_offline)
            }
        }
    }

    fun remove() {
        // Removal needs no entered code, only that no other request is running.
        if (working) return
        working = true
        message = null
        scope.launch {
            val result = AppSync.deactivate()
            working = false
            message = when (result) {
                AppSync.DeactivationResult.Removed -> resources.getString(R.string.appsync_deactivated)
                is AppSync.DeactivationResult.Failed -> result.message
                AppSync.DeactivationResult.Offline -> resources.getString(R.string.activation_offline)
            }
        }
    }

    // Dismissal is ignored while working, so the sheet cannot close halfway through a request.
    AlertDialog(
        onDismissRequest = { if (!working) onDismiss() },
        title = { Text(stringResource(R.string.enroll_title)) },
        text = {
            Column {
                AppSyncText(
                    text = stringResource(R.string.appsync_activate_body),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it; message = null },
                    label = { Text(stringResource(R.string.enroll_code_label)) },
                    singleLine = true,
                    enabled = !working,
                    isError = message != null,
                    supportingText = { message?.let { Text(it) } },
                    modifier = Modifier.fillMaxWidth(),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = colors.btnPrimaryStart,
                        cursorColor = colors.btnPrimaryStart,
                    ),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { activate() }, enabled = !working && code.isNotBlank()) {
                AppSyncText(
                    text = if (working) stringResource(R.string.activation_checking)
                        else stringResource(R.string.activation_activate),
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                    color = colors.btnPrimaryStart,
                )
            }
        },
        dismissButton = {
            // Separate red "remove" affordance, then a confirm step before it
            // actually removes anything.
            TextButton(onClick = { confirming = true }, enabled = !working) {
                AppSyncText(
                    text = stringResource(R.string.appsync_remove),
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                    color = colors.errorColor,
                )
            }
        },
    )

    // The second dialog sits over the sheet, and remove() runs only from its confirm button.
    // Cancelling or dismissing it just clears the flag.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.appsync_remove_confirm_title)) },
            text = { AppSyncText(stringResource(R.string.appsync_remove_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    remove()
                }) {
                    Text(stringResource(R.string.appsync_remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(stringResource(R.string.enroll_cancel))
                }
            },
        )
    }
}
