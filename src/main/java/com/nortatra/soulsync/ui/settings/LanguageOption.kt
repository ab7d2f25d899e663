package com.nortatra.soulsync.ui.settings

// Sprachoption: lang-Wert und Anzeigename in der eigenen Sprache.
data class LanguageOption(val lang: Int, val native: String)
