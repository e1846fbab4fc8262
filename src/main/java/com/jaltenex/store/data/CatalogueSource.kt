/*
 * Declares the catalogue operations implementations answer: paged listing with optional query,
 * cursor and category filters, per-package lookups, and problem reports.
 */
package com.jaltenex.store.data

interface CatalogueSource {
    fun list(query: String?, cursor: String?, category: String? = null): CataloguePage
    fun categories(): List<CatalogueCategory>
    /**
     * The nullable result lets an implementation give no detail for a package id.
     */
    fun detail(packageId: String): AppDetail?
    fun similar(packageId: String): List<CatalogueApp>
    fun featured(): List<CatalogueApp>
    fun evidence(packageId: String): Evidence

    fun reportProblem(
        packageId: String,
        kind: ProblemKind,
        detail: String?,
    ): ReportOutcome
}
