package com.jaltenex.store.account

/** Sign-in or sign-up, with the value sent for it. */
enum class SignInIntent(val wire: String) { SIGN_IN("sign_in"), SIGN_UP("sign_up") }
