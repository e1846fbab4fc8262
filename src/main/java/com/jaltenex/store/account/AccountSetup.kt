package com.jaltenex.store.account

/** The account area's parts. */
class AccountSetup(
    val model: AccountModel,
    val browser: SignInBrowser,
    /** Text for the dev notice, given a flag. */
    val devLabel: (Boolean) -> String,
)
