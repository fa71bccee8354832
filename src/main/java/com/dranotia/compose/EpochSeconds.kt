package com.dranotia.compose

/** Wall-clock time in whole seconds, the unit of a payload's expire_ts. */
internal fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000L
