package com.jaltenex.store.data

/** Release builds have no suspension stand-in. */
val activeSuspensionStandIn: SuspensionSource? get() = null
