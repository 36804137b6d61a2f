/*
 * Immutable record holding a count, four Double sums and a list of job strings.
 */
package com.melbetro.app

data class ReportResponse(
    val count: Int,
    val total: Double,
    val totalSum: Double,
    val tipSum: Double,
    val withoutTipSum: Double,
    val jobs: List<String>
)
