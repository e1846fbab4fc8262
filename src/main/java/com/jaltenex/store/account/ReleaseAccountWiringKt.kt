@file:JvmName("ReleaseAccountWiringKt")

package com.jaltenex.store.account

/** The wiring for the build that runs. */
fun getActiveAccountWiring(): AccountWiring = ReleaseAccountWiring
