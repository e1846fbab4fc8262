package com.jaltenex.store.data

/** One reason's human-facing text, bilingual. */
data class SuspensionCopy(
    val reason: SuspensionReason,
    val titleEn: String,
    val titleFa: String,
    val bodyEn: String,
    val bodyFa: String,
)
