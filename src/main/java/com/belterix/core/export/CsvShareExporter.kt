package com.belterix.core.export

import android.content.Context
import java.io.File

/** Saves a CSV export in the app's cache and shares it. */
class CsvShareExporter {
    fun exportAndShare(context: Context, fileName: String, bytes: ByteArray): File =
        shareCacheFile(context, fileName, bytes, "text/csv")
}
