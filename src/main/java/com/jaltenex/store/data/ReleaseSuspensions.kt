package com.jaltenex.store.data

/** Release builds have no suspension stand-in. */
fun getActiveSuspensionStandIn(): SuspensionSource? = null
