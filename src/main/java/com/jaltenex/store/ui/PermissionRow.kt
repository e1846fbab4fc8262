package com.jaltenex.store.ui

/** One permission as shown to the user: its id, label, optional reason, and whether it is sensitive. */
data class PermissionRow(
    val id: String,
    val label: String,
    val reason: String?,
    val sensitive: Boolean,
)
