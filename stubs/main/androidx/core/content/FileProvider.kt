// Stand-in for androidx.core's FileProvider (an AAR on Google's Maven only): a ContentProvider, since the
// manifest declares it and Robolectric instantiates it. getUriForFile turns a file under one of the roots of
// the provider's <meta-data android:name="android.support.FILE_PROVIDER_PATHS"> XML (cache-path, files-path)
// into content://AUTHORITY/NAME/RELATIVE/PATH; openFile serves such a Uri back, read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only "r" opens here; androidx's FileProvider also opens files for writing.
        if (mode != "r") throw SecurityException("read-only: $mode")
        val file = fileForUri(context!!, uri)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * A short fixed table here; androidx looks the extension up in MimeTypeMap.
     */
    override fun getType(uri: Uri): String = when (uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()) {
        "txt" -> "text/plain"
        "apk" -> "application/vnd.android.package-archive"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    /**
     * Null here; androidx gives a cursor with the display name and size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    /**
     * Always 0 here; androidx deletes the file and gives 1 when it did.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { (_, dir) -> path == dir.path || path.startsWith(dir.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?.let { it.key to it.value }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rel = path.removePrefix(root.path).trimStart(File.separatorChar)
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .apply { rel.split(File.separatorChar).filter { it.isNotEmpty() }.forEach { appendPath(it) } }
                .build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context, uri.authority!!)[segments.firstOrNull()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            if (!file.path.startsWith(root.path + File.separator)) throw SecurityException("Resolved path jumped beyond configured root")
            if (!file.isFile) throw FileNotFoundException(file.path)
            return file
        }

        /** name -> canonical directory, read from the provider's paths XML. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xmlId = info.metaData?.getInt(META_DATA_FILE_PROVIDER_PATHS, 0) ?: 0
            require(xmlId != 0) { "Missing $META_DATA_FILE_PROVIDER_PATHS meta-data" }
            val roots = LinkedHashMap<String, File>()
            context.resources.getXml(xmlId).use { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    // Only these two tags count here; androidx also reads the external and root
                    // path tags.
                    val base = when (parser.name) {
                        "cache-path" -> context.cacheDir
                        "files-path" -> context.filesDir
                        else -> continue
                    }
                    val name = parser.getAttributeValue(null, "name") ?: continue
                    val path = parser.getAttributeValue(null, "path").orEmpty()
                    roots[name] = File(base, path).canonicalFile
                }
            }
            return roots
        }
    }
}
