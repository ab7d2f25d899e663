/*
 * Holds two empty row contents. Each is built once as a composableLambdaInstance under its own
 * fixed key and is then reused wherever an empty RowScope slot is needed. Each lambda records
 * source information and then either runs an empty body wrapped in trace events or skips to the
 * end of its group. asRowContent hands each instance back typed as RowScope content.
 */
package com.nortatra.soulsync.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Contenus de ligne vides, instanciés une seule fois pour Components.kt. */
@Suppress("UNCHECKED_CAST")
@OptIn(InternalComposeApi::class)
internal object ComposableSingletonsComponentsKt {
  /**
   * The key -1621960463 is reused as the trace id below, so trace events and the composition group
   * refer to the same lambda.
   */
  val emptyTitleTrailing: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1621960463, false) { scope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:Components.kt#t8gr0y")
        // With changed = 16, (16 and 0x11) is 16, so the first argument is false; with changed = 1
        // it is true. shouldExecute weighs this together with changed and 1 to decide whether the
        // body runs.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(-1621960463, changed, -1,
                "com.nortatra.soulsync.ui.components.ComposableSingletons\$ComponentsKt.lambda\$-1621960463.<anonymous> (Components.kt:444)")
          }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // Skipping to the group end keeps the composer's position in step when the empty body is
          // not run.
          composer.skipToGroupEnd()
        }
      }.asRowContent()

  /**
   * This has the same shape as emptyTitleTrailing but its own key, 207975193, so the two contents
   * are separate groups.
   */
  val emptyTopBarActions: @Composable RowScope.() -> Unit =
      composableLambdaInstance(207975193, false) { scope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:Components.kt#t8gr0y")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(207975193, changed, -1,
                "com.nortatra.soulsync.ui.components.ComposableSingletons\$ComponentsKt.lambda\$207975193.<anonymous> (Components.kt:453)")
          }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }.asRowContent()

  /**
   * A ComposableLambda is compiled as every FunctionN at once, and Kotlin's checked cast to a
   * function type reads its arity as 2, so the row lambda is handed over with an unchecked cast.
   */
  private fun <T> Any.asRowContent(): T = this as T
}
