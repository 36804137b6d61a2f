/*
 * Runs ApiClient.getMe on the IO dispatcher and returns its result.
 */
package com.melbetro.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMe(context: Context) = withContext(Dispatchers.IO) { ApiClient.getMe(context) }
