package com.jaltenex.store.core

/**
 * What the store reads out of an APK: its [packageName], [versionCode], the [signers] digests and,
 * where available, the signing [lineage] (empty when not known).
 */
data class ApkFacts(
    val packageName: String,
    val versionCode: Long,
    val signers: Set<String>,
    val lineage: Set<String> = emptySet(),
)
