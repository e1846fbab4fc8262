package com.jaltenex.store.data

import java.io.IOException

internal class ListingSources(private val real: CatalogueSource, val standIn: CatalogueStandIn?) {
  /**
   * Routing rests on owns; with no standIn every package goes to real.
   */
  fun isStandIn(packageId: String): Boolean = standIn != null && standIn.owns(packageId)

  // Packages the stand-in owns are served by it; everything else goes to the real source.
  private fun of(packageId: String): CatalogueSource = if (isStandIn(packageId)) standIn!! else real

  /**
   * Search and categories always come from real.
   */
  fun list(query: String?, cursor: String?, category: String?): CataloguePage = real.list(query, cursor, category)
  fun categories(): List<CatalogueCategory> = real.categories()

  fun standInRows(query: String?, category: String?, shown: Set<String>): List<CatalogueApp> {
    val s = standIn ?: return emptyList()
    return try {
      // Only the first page is read; rows already shown or not owned are skipped, and an
      // IOException yields no extra rows.
      s.list(query, null, category).items.filter { s.owns(it.packageId) && it.packageId !in shown }
    } catch (e: IOException) {
      emptyList()
    }
  }

  /**
   * IOException is not caught here and reaches the caller.
   */
  fun detail(packageId: String): AppDetail = of(packageId).detail(packageId) ?: throw IOException("no detail for $packageId")
  fun similar(packageId: String): List<CatalogueApp> = of(packageId).similar(packageId)
  fun evidence(packageId: String): Evidence = of(packageId).evidence(packageId)
  fun reportProblem(packageId: String, kind: ProblemKind, detail: String?): ReportOutcome =
    of(packageId).reportProblem(packageId, kind, detail)

  fun featured(): List<CatalogueApp> =
    (try { real.featured() } catch (e: IOException) { emptyList() }).ifEmpty {
      standIn?.let { s ->
        try { s.featured().filter { s.owns(it.packageId) } } catch (e: IOException) { emptyList() }
      }.orEmpty()
    }
}
