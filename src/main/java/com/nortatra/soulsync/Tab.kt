/*
 * The four tab values: home, playlists, users and settings.
 */
package com.nortatra.soulsync

enum class Tab { HOME, PLAYLISTS, USERS, SETTINGS }
