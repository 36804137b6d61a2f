/*
 * Turns the optional millisecond bounds into formatted dates, fetches the report on the IO
 * dispatcher and stores it in the caller's data state. Failures leave data unchanged and write the
 * exception message, or unknownErrorText, to error.
 */
package com.melbetro.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportLoad(
    start: Long?,
    end: Long?,
    context: Context,
    onLogout: () -> Unit,
    unknownErrorText: String,
    data: MutableState<ReportResponse?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        val startDate = millisToUtcLocalDate(start)
        val endDate = millisToUtcLocalDate(end)
        // Log the selected report date range before calling the API
        Log.d(
            "OrderControlReport",
            "loadReport startMillis=$start endMillis=$end startDate=$startDate endDate=$endDate"
        )
        val startText = formatReportDate(startDate)
        val endText = formatReportDate(endDate)
        data.value = withContext(Dispatchers.IO) {
            ApiClient.fetchReport(context, startText, endText)
        }
    } catch (ex: Exception) {
        // Unauthorized errors also run the logout handling before the message is stored.
        if (ex is UnauthorizedException) handleUnauthorized(context, onLogout)
        error.value = ex.message ?: unknownErrorText
    } finally {
        loading.value = false
    }
}
