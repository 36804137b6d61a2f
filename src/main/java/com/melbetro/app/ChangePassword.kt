/*
 * Sends the current and new password to ApiClient off the main thread. On success it shows a
 * toast, clears all three password fields and calls onBack. Failures either go to
 * handleUnauthorized or become a localized text in error. loading is set to false on every path,
 * including the early return for unauthorized errors.
 */
package com.melbetro.app

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changePassword(
    context: Context,
    changePasswordDoneText: String,
    onBack: () -> Unit,
    onUnauthorized: () -> Unit,
    invalidCurrentPasswordText: String,
    changePasswordMinLenText: String,
    changePasswordFailedText: String,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        // Only the network call moves to the IO dispatcher; the toast and state writes after it
        // run back on the calling context.
        withContext(Dispatchers.IO) {
            ApiClient.changePassword(
                context,
                currentPassword.value,
                newPassword.value
            )
        }
        Toast.makeText(context, changePasswordDoneText, Toast.LENGTH_SHORT).show()
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        onBack()
    } catch (e: Exception) {
        if (e is UnauthorizedException) {
            handleUnauthorized(context, onUnauthorized)
            return
        }
        // A null message becomes an empty string, which matches no case and yields
        // changePasswordFailedText.
        val msg = e.message.orEmpty()
        // Known server messages map to localized texts; messages already about the password are shown as is.
        error.value = when {
            msg.contains("Invalid current password", ignoreCase = true) -> invalidCurrentPasswordText
            msg.contains("at least 8", ignoreCase = true) -> changePasswordMinLenText
            msg.contains("\u043f\u0430\u0440\u043e\u043b", ignoreCase = true) -> msg
            else -> changePasswordFailedText
        }
    } finally {
        loading.value = false
    }
}
