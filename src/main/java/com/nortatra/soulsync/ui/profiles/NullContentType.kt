package com.nortatra.soulsync.ui.profiles

/** Default content type: none for every item. */
class NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all rows count as one kind.
     */
    override fun invoke(p1: Any?): Any? = null
}
