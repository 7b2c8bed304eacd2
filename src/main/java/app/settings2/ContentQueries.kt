/*
 * One column of the first row a content URI answers, or null (found by name: a provider may answer
 * more columns than asked for).
 */
package app.settings2

import android.content.Context
import android.net.Uri

fun queryString(context: Context, uri: Uri, column: String): String? =
    context.contentResolver.query(uri, arrayOf(column), null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
    }
