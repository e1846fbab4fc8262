@file:JvmName("ReleaseAccountWiringKt")

package com.jaltenex.store.account

/** The wiring for the build that runs. */
val activeAccountWiring: AccountWiring get() = ReleaseAccountWiring
