/*
 * Registers an account on the IO dispatcher. A response completes a login through the setters and
 * onLoggedIn; no response sends the user back. Failures become a message in the shared error
 * state.
 */
package com.melbetro.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerSubmit(
    context: Context,
    onLoggedIn: (String) -> Unit,
    accountCreatedText: String,
    onBack: () -> Unit,
    registerFailedText: String,
    inviteInvalidText: String,
    email: MutableState<String>,
    password: MutableState<String>,
    inviteCode: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        // Email and invite code are trimmed, but the password is sent exactly as typed, so its
        // spaces count.
        val response = withContext(Dispatchers.IO) {
            ApiClient.register(
                email.value.trim(),
                password.value,
                inviteCode.value.trim()
            )
        }
        if (response != null) {
            setUserEmail(context, response.email)
            setIsAdmin(context, response.isAdmin)
            setAdminEmail(context, response.adminEmail)
            onLoggedIn(response.token)
        } else {
            // Account created without a session: tell the user and go back
            Toast.makeText(context, accountCreatedText, Toast.LENGTH_SHORT).show()
            onBack()
        }
    } catch (e: Exception) {
        // A message mentioning invite in any case becomes inviteInvalidText, so "Invite code
        // expired" is replaced and "Email taken" is kept. A null message falls back to
        // registerFailedText, which is checked in the same way.
        error.value = (e.message ?: registerFailedText).let { msg ->
            if (msg.contains("invite", ignoreCase = true)) inviteInvalidText else msg
        }
    } finally {
        loading.value = false
    }
}
