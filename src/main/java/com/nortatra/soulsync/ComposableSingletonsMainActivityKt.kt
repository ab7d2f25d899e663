/*
 * Holds shared composable lambdas: an app-name title, and an OK button whose tap clears
 * AppSync.notice.
 */
package com.nortatra.soulsync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.soulsync.data.AppSync

// Composable lambdas used by MainActivity.
internal object ComposableSingletonsMainActivityKt {

    val dismissNoticeButton: @Composable (() -> Unit) = {
        TextButton(onClick = { AppSync.notice = null }, content = okLabel)
    }

    /**
     * This is declared after dismissNoticeButton, but that button reads it only when it composes,
     * by which time the object has finished initializing.
     */
    private val okLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    val appNameTitle: @Composable (() -> Unit) = {
        Text(stringResource(R.string.appname))
    }
}
