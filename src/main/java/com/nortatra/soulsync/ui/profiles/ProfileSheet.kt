/*
 * Defines two module-internal sheet kinds, EDIT and NEW_PLAYLIST, as an enum.
 */
package com.nortatra.soulsync.ui.profiles

internal enum class ProfileSheet { EDIT, NEW_PLAYLIST }
