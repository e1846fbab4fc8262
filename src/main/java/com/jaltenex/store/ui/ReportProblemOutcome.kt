package com.jaltenex.store.ui

import com.jaltenex.store.data.CatalogueApp
import com.jaltenex.store.data.ProblemKind
import com.jaltenex.store.data.ReportOutcome

/**
 * Sends a problem report about [a] and returns what became of it.
 */
internal suspend fun StoreViewModel.reportProblemOutcome(
    a: CatalogueApp,
    kind: ProblemKind,
    detail: String,
): ReportOutcome = hub.listings.reportProblem(a.packageId, kind, detail)
