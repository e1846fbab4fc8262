/*
 * Three fixed constants, compared by identity, whose ordinals follow declaration order.
 */
package com.jaltenex.store.ui

enum class EmptyFindings { INCOMPLETE, REPORTED, NO_RESULT }
