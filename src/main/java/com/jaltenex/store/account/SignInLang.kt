package com.jaltenex.store.account

/** Page language. */
enum class SignInLang(val wire: String) { FA(""), EN("") }
