// Stand-in for ui-graphics-android's Bitmap.asImageBitmap(): Compose Desktop draws Skia bitmaps, so the
// android.graphics.Bitmap's pixels (real ones under Robolectric's native graphics) are copied into a Skia
// bitmap. A copy, not a view: later changes to the Android bitmap are not seen.
@file:JvmName("AndroidImageBitmap_stubKt")
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.Bitmap as SkiaBitmap

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val argb = IntArray(width * height)
    getPixels(argb, 0, width, 0, 0, width, height)  // non-premultiplied 0xAARRGGBB
    // an 0xAARRGGBB int stored little-endian is the byte sequence B, G, R, A
    val bytes = ByteBuffer.allocate(argb.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(argb)
    val skia = SkiaBitmap()
    skia.installPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes.array(), width * 4)
    skia.setImmutable()
    return skia.asComposeImageBitmap()
}
