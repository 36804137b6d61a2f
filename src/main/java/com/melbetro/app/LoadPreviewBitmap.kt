package com.melbetro.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

suspend fun loadPreviewBitmap(context: Context, uri: Uri): Bitmap? {
    // Null when the resolver gives no stream or the data can't be decoded.
    return context.contentResolver.openInputStream(uri)?.use { input ->
        // Decode at a reduced resolution, enough for a preview.
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
            // Each side shrinks eightfold: 4000x3000 decodes to 500x375.
            inSampleSize = 8
        })
    }
}
