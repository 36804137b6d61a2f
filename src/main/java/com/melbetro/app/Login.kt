/*
 * Passes the trimmed email and the untrimmed password to ApiClient.login, without switching
 * dispatchers.
 */
package com.melbetro.app

import androidx.compose.runtime.MutableState

suspend fun login(email: MutableState<String>, password: MutableState<String>): AuthResponse =
    ApiClient.login(
        email.value.trim(),
        password.value
    )
