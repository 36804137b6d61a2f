/*
 * Requests an invite on the IO dispatcher, stores its URL and raises showInvite. Any failure sets
 * the invite error text.
 */
package com.melbetro.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun profileInvite(
    context: Context,
    onLogout: () -> Unit,
    inviteErrorText: String,
    inviteUrl: MutableState<String>,
    showInvite: MutableState<Boolean>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val inv = withContext(Dispatchers.IO) { ApiClient.createInvite(context) }
        inviteUrl.value = inv.url
        // Set after inviteUrl, so the URL is already in place when the flag flips.
        showInvite.value = true
    } catch (e: Exception) {
        // Unauthorized errors also go to handleUnauthorized with onLogout; the error text is still
        // set below.
        if (e is UnauthorizedException) {
            handleUnauthorized(context, onLogout)
        }
        error.value = inviteErrorText
    } finally {
        loading.value = false
    }
}
