/*
 * Submits the trimmed email to ApiClient.forgotPassword on the IO dispatcher and, on success, sets
 * message to the fixed info text. Any exception's message, or unknownErrorText when it has none,
 * goes to error; loading is cleared either way.
 */
package com.melbetro.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun forgotPassword(
    forgotInfoText: String,
    unknownErrorText: String,
    email: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            ApiClient.forgotPassword(email.value.trim())
        }
        message.value = forgotInfoText
    } catch (e: Exception) {
        error.value = e.message ?: unknownErrorText
    } finally {
        loading.value = false
    }
}
