package com.jaltenex.store.ui

/** The store's top-level destinations. */
enum class Tab {
    /**
     * Declaration order is the tab order that visibleTabs keeps, so reordering entries reorders
     * the tabs.
     */
    HOME,
    SEARCH,
    UPDATES,
    SAVED,
}
