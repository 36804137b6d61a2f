/*
 * Turns the optional millisecond bounds into formatted report dates, saves the report spreadsheet
 * on the IO dispatcher and shows the returned file name in a toast. Any exception ends up as text
 * in the caller's error state, falling back to downloadErrorText when it has no message.
 */
package com.melbetro.app

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportDownload(
    start: Long?,
    end: Long?,
    context: Context,
    onLogout: () -> Unit,
    downloadErrorText: String,
    error: MutableState<String?>,
    downloading: MutableState<Boolean>
) {
    try {
        val startDate = millisToUtcLocalDate(start)
        val endDate = millisToUtcLocalDate(end)
        // Log the selected report date range before saving the file
        Log.d(
            "OrderControlReport",
            "downloadExcel startMillis=$start endMillis=$end startDate=$startDate endDate=$endDate"
        )
        val startText = formatReportDate(startDate)
        val endText = formatReportDate(endDate)
        val fileName = withContext(Dispatchers.IO) {
            saveReportExcelToDownloads(context, startText, endText)
        }
        Toast.makeText(context, context.getString(R.string.saved_toast_format, fileName), Toast.LENGTH_SHORT).show()
    } catch (ex: Exception) {
        if (ex is UnauthorizedException) handleUnauthorized(context, onLogout)
        error.value = ex.message ?: downloadErrorText
    } finally {
        // Runs on success and on failure, so the downloading flag never stays set after this
        // returns.
        downloading.value = false
    }
}
