/*
 * Signs in on the IO dispatcher, records the response's user details, then passes its token to
 * onLoggedIn. Any failure is written to the shared error state and shown as a toast.
 */
package com.melbetro.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginSubmit(
    context: Context,
    onLoggedIn: (String) -> Unit,
    unknownErrorText: String,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) { login(email, password) }
        setUserEmail(context, response.email)
        setIsAdmin(context, response.isAdmin)
        setAdminEmail(context, response.adminEmail)
        // Runs after the three setters, so any work the callback starts follows them.
        onLoggedIn(response.token)
    } catch (e: Exception) {
        error.value = e.message ?: unknownErrorText
        Toast.makeText(context, error.value, Toast.LENGTH_SHORT).show()
    } finally {
        // Clears loading on every outcome; setting it true is left to the caller.
        loading.value = false
    }
}
