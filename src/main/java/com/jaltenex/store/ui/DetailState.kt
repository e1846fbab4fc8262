/*
 * Three states: Loading, Loaded holding an AppDetail, or Unavailable with a nullable code.
 */
package com.jaltenex.store.ui

import com.jaltenex.store.data.AppDetail

sealed interface DetailState {
    data object Loading : DetailState

    class Loaded(val detail: AppDetail) : DetailState

    data class Unavailable(val code: String?) : DetailState
}
