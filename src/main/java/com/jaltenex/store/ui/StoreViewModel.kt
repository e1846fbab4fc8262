package com.jaltenex.store.ui

/** The tabs to show, in declaration order; Saved only while the account is open. */
fun visibleTabs(accountOpen: Boolean): List<Tab> =
    if (accountOpen) Tab.entries else Tab.entries - Tab.SAVED
