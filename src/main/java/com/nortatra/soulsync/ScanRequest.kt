/*
 * Optional profile id plus a nanoTime key, so otherwise-equal requests normally compare unequal.
 */
package com.nortatra.soulsync

data class ScanRequest(val profileId: Int?, val key: Long = System.nanoTime())
