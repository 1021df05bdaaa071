/*
 * Reads the whole content behind a Uri into memory through the content resolver, as a suspend call
 * that ignores its scope.
 */
package ai.mimerel.app.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** 读图动作：把 Uri 指向的内容读成字节，打不开时返回 null。 */
internal class ReadImageBytesAction(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        // A null stream gives null; use closes the stream even if reading throws.
        return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
}
