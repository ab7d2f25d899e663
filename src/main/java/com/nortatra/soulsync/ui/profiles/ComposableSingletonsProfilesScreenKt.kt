/*
 * Holds fixed composable lambdas for the profiles screen: an intro card for a lazy list, edit and
 * delete text and icon slots, delete and cancel button labels, a title and description for
 * confirming a delete, and an add-new row. None of them takes arguments; each reads only string
 * resources and the Soul colors and styles. The receiver types set where each can be passed:
 * introCard needs a LazyItemScope, the two button labels and addNewRow need a RowScope, and the
 * rest fit any plain composable slot.
 */
package com.nortatra.soulsync.ui.profiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

/**
 * As a Kotlin object, it creates each lambda once, and every caller gets that same instance
 * instead of a new one.
 */
object ComposableSingletonsProfilesScreenKt {
    //region LazyItemScope.() -> Unit
    // Intro card shown at the top of the profile list.
    internal val introCard: @Composable LazyItemScope.() -> Unit = {
        Row(Modifier.fillMaxWidth().soulCard(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
            // The 46dp badge and the 14dp spacer after it fix how far the text column sits from
            // the card's edge.
            SoulIconBadge(SoulIcons.people, 46.dp, soft = true)
            Spacer(Modifier.width(14.dp))
            // With weight(1f), the column takes whatever width the badge and spacer leave, so long
            // intro text wraps inside the card rather than overflowing.
            Column(Modifier.weight(1f)) {
                // The title uses ink at 15sp and the text below it uses muted at 13sp, so the
                // heading stands out from the explanation.
                Text(stringResource(R.string.profiles_intro_title), color = Soul.ink,
                        style = Soul.title(15.sp))
                Text(stringResource(R.string.profiles_intro_text), color = Soul.muted,
                        style = Soul.body(13.sp))
            }
        }
    }
    //endregion

    //region () -> Unit
    internal val editText: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_edit))
    }
    //endregion

    //region () -> Unit
    internal val editIcon: @Composable () -> Unit = {
        Icon(SoulIcons.edit, null)
    }
    //endregion

    //region () -> Unit
    internal val deleteText: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_delete), color = Soul.softAlert)
    }
    //endregion

    //region () -> Unit
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(SoulIcons.personRemove, null, tint = Soul.softAlert)
    }
    //endregion

    //region RowScope.() -> Unit
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.profile_delete), color = Soul.softAlert)
    }
    //endregion

    //region RowScope.() -> Unit
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Soul.plum)
    }
    //endregion

    //region () -> Unit
    internal val confirmDeleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_delete), style = Soul.title(18.sp))
    }
    //endregion

    //region () -> Unit
    internal val confirmDeleteDescription: @Composable () -> Unit = {
        Text(stringResource(R.string.profile_delete_text), style = Soul.body(14.sp))
    }
    //endregion

    //region RowScope.() -> Unit
    internal val addNewRow: @Composable RowScope.() -> Unit = {
        SoulIconBadge(SoulIcons.add, 44.dp, soft = true)
        Spacer(Modifier.width(14.dp))
        Text(stringResource(R.string.profile_add_new), Modifier.weight(1f), color = Soul.plum,
                style = Soul.title(16.sp))
    }
    //endregion
}
