package com.nortatra.soulsync.update

/**
 * Gate state for the update screen:
 *  - [Required] and [Blocked] are blocking (see [isBlocking]).
 *  - [Optional] offers an update the user may skip.
 *  - [Notice] carries a message only.
 */
sealed class UpdateGate {
    data class Required(val version: String?, val storeUrl: String?) : UpdateGate()   // force
    data class Optional(val version: String?, val storeUrl: String?) : UpdateGate()   // soft
    data class Blocked(val message: String?) : UpdateGate()
    data class Notice(val message: String) : UpdateGate()

    /**
     * Only Required and Blocked block. Optional and Notice never do, and Notice is the only case
     * whose message cannot be null.
     */
    val isBlocking: Boolean
        get() = this is Required || this is Blocked
}
