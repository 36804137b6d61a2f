/*
 * Delegates directly to ApiClient.getMe without switching dispatchers.
 */
package com.melbetro.app

import android.content.Context

suspend fun fetchMe(context: Context): MeResponse = ApiClient.getMe(context)
