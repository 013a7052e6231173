package com.belterix.core.export

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Writes the bytes to the app's cache under fileName, then offers the file to other apps through
 * the app's FileProvider, the same way the invoice PDF is shared. Returns the written file.
 */
internal fun shareCacheFile(context: Context, fileName: String, bytes: ByteArray, mimeType: String): File {
    val file = File(context.cacheDir, fileName)
    file.writeBytes(bytes)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, fileName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(shareIntent, fileName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return file
}
