package com.jaltenex.store.account

/** Where the identity provider is told to send the user back to. */
class ReturnConfig(val scheme: String, val host: String, val path: String)
