package com.jaltenex.store.core

/** Facts about what is currently installed, or null when nothing is installed. */
data class InstalledFacts(val versionCode: Long, val signers: Set<String>)
