// Stand-in for Coil 2's coil.compose.AsyncImage (coil-compose is an Android AAR). Loads the model off the main
// thread: an http(s) URL (String or Uri) with OkHttp, any other Uri (content://, file://) through the
// ContentResolver, a File or a plain path from disk; decodes it with Skia and shows it with foundation's Image.
// Shows nothing (an empty Box with the modifier) while loading, for a null model or when loading fails.
// No cache, placeholder or crossfade.
package coil.compose

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.skia.Image as SkiaImage
import java.io.File
import java.io.IOException

@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    var bitmap by remember(model) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(model) {
        bitmap = withContext(Dispatchers.IO) {
            try {
                load(context, model)?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
            } catch (e: Exception) {
                null
            }
        }
    }
    val image = bitmap
    if (image == null) Box(modifier)
    else Image(image, contentDescription, modifier, contentScale = contentScale)
}

private val http by lazy { OkHttpClient() }

/** The encoded bytes of [model], or null for a null model. */
private fun load(context: Context, model: Any?): ByteArray? = when (model) {
    null -> null
    is File -> model.readBytes()
    is Uri -> when (model.scheme) {
        "http", "https" -> fetch(model.toString())
        null -> File(model.toString()).readBytes()
        else -> context.contentResolver.openInputStream(model)?.use { it.readBytes() }
            ?: throw IOException("cannot open $model")
    }
    is String -> load(context, if (model.startsWith("/")) File(model) else Uri.parse(model))
    else -> throw IllegalArgumentException("unsupported model ${model::class.java.name}")
}

private fun fetch(url: String): ByteArray =
    http.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
        response.body!!.bytes()
    }
