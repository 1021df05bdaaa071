/*
 * Shows a full-screen dialog that decodes the image at the given Uri in the background, then lets
 * the user drag and pinch it inside a circular frame. The offsets, zoom and frame size live in
 * Compose state shared by three parts: the gesture handler, which clamps them through clampOffset;
 * the on-screen Image, which draws from them; and cropToJpeg, which repeats the same geometry at
 * 1024 px output. The crop can only start after the bitmap has decoded and the frame has been
 * measured. The resulting JPEG bytes go to onDone, while a decode failure or the cancel button
 * calls onCancel.
 */
package ai.mimerel.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 头像裁剪 —— 全屏 Dialog，圆形取景框 + 双指/拖动裁切。
 *
 * 拖动平移图片、双指缩放，圆内即最终裁切区。
 * 确认后按取景区裁成 1024×1024 方图、压成 JPEG，回传给 [onDone]。
 */
@Composable
fun AvatarCropDialog(
    uri: Uri,
    onDone: (ByteArray) -> Unit,
    onCancel: () -> Unit,
) {
    // Turning off the platform default width lets the dialog cover the whole screen, and a system
    // dismiss such as back is routed to the same onCancel as the button.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        // The bitmap stays null while decoding, and that null both disables the confirm button and
        // shows the spinner placeholder.
        var bitmap by remember { mutableStateOf<Bitmap?>(null) }
        var busy by remember { mutableStateOf(false) }
        // Offsets are in frame pixels and are applied after scaling, so they are not multiplied by
        // zoom. Zoom is a factor on top of the base scale that makes the short edge fill the
        // frame.
        var offsetX by remember { mutableStateOf(0f) }
        var offsetY by remember { mutableStateOf(0f) }
        var zoom by remember { mutableStateOf(1f) }
        // This value is written during composition by the BoxWithConstraints below, so it always
        // tracks the current layout size.
        var frameSize by remember { mutableStateOf(0f) }   // 取景框边长(px)；0 = 尚未布局

        // uri 一到就异步解码（downsample，避免大原图吃内存）；解码失败则直接取消
        LaunchedEffect(uri) {
            // The bitmap is decoded on IO with a 1600 px cap on its longest edge, so a 4000×3000
            // photo comes back at about 1000×750.
            val decoded = withContext(Dispatchers.IO) { decodeSampled(context, uri, 1600) }
            // A failed decode calls onCancel, so the dialog never shows an empty frame with
            // nothing to crop.
            if (decoded == null) onCancel() else bitmap = decoded
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 顶栏：取消 / 标题 / 完成
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    TextButton(onClick = onCancel) {
                        Text("取消", color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    Text("裁剪头像", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    // The button is enabled only when a bitmap exists and no crop is running,
                    // which prevents a second crop from being launched while one is in flight.
                    TextButton(
                        enabled = bitmap != null && !busy,
                        onClick = {
                            val bm = bitmap ?: return@TextButton
                            busy = true
                            scope.launch {
                                // The crop runs on the Default dispatcher and uses the offset,
                                // zoom and frame size values as read when this block executes.
                                val bytes = withContext(Dispatchers.Default) {
                                    cropToJpeg(bm, frameSize, offsetX, offsetY, zoom)
                                }
                                // busy is cleared even when the crop returns null; in that case
                                // onDone is not called, and the dialog stays open with the button
                                // enabled again.
                                busy = false
                                if (bytes != null) onDone(bytes)
                            }
                        },
                    ) {
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color(0xFFF08A64),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                "完成",
                                color = Color(0xFFF08A64),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // 取景区：居中圆框，手势作用于它
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    val density = LocalDensity.current
                    val boxW = with(density) { maxWidth.toPx() }
                    val boxH = with(density) { maxHeight.toPx() }
                    // The frame is the smaller box dimension minus 48 dp, so a 1080×1600 px area
                    // at density 3 gives 1080 − 144 = 936 px.
                    frameSize = minOf(boxW, boxH) - with(density) { 48.dp.toPx() }

                    // This box is 32 dp taller than the frame and takes the gestures, so touches
                    // just outside the circle still move the image.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(with(density) { frameSize.toDp() + 32.dp })
                            .pointerInput(Unit) {
                                // Only the pan and the zoom factor of each gesture event are used;
                                // the centroid and rotation are ignored, so zooming always happens
                                // around the frame centre.
                                detectTransformGestures { _, pan, gZoom, _ ->
                                    // Not below 1, so the image always covers the frame.
                                    zoom = (zoom * gZoom).coerceAtLeast(1f)
                                    offsetX += pan.x
                                    offsetY += pan.y
                                    // Clamping uses the zoom just updated, so pinching back in
                                    // also pulls any offset that has gone past the new limits back
                                    // into range.
                                    clampOffset(frameSize, bitmap, zoom, offsetX, offsetY) { ox, oy ->
                                        offsetX = ox; offsetY = oy
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The bitmap is laid out so its short edge equals the frame, and
                        // wrapContentSize(unbounded) lets it overflow the frame-sized box, which
                        // the circle clip then trims. For example, 1000×750 px in a 936 px frame
                        // becomes 1248×936.
                        bitmap?.let { bm ->
                            Image(
                                bitmap = bm.asImageBitmap(),
                                contentDescription = "待裁切头像",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    // 方形盒 = 取景框边长(px)，裁成圆；其中整张图按短边铺满取景框、居中，再按当前平移/缩放变换
                                    .size(with(density) { frameSize.toDp() }, with(density) { frameSize.toDp() })
                                    .clip(CircleShape)
                                    .wrapContentSize(unbounded = true)
                                    .requiredSize(with(density) { (bm.width * frameSize / min(bm.width, bm.height)).toDp() },
                                        with(density) { (bm.height * frameSize / min(bm.width, bm.height)).toDp() })
                                    .graphicsLayer {
                                        // graphicsLayer scales about the image centre and adds the
                                        // translation unscaled. cropToJpeg reproduces exactly
                                        // this: it centres the scaled bitmap and then adds the
                                        // offset.
                                        translationX = offsetX
                                        translationY = offsetY
                                        scaleX = zoom
                                        scaleY = zoom
                                    },
                            )
                        } ?: run {
                            // 解码中占位
                            CircularProgressIndicator(
                                modifier = Modifier.size(36.dp),
                                color = Color(0xFFF08A64),
                                strokeWidth = 2.dp,
                            )
                        }
                        // 白色描边环
                        if (frameSize > 0f) {
                            // The ring radius is reduced by the stroke width, so the centred
                            // stroke stays fully inside the frame-sized box.
                            val ringColor = Color.White.copy(alpha = 0.9f)
                            Box(
                                modifier = Modifier
                                    .size(with(density) { frameSize.toDp() }, with(density) { frameSize.toDp() })
                                    .drawBehind {
                                        drawCircle(
                                            color = ringColor,
                                            radius = frameSize / 2f - 1.5f.dp.toPx(),
                                            style = Stroke(width = 1.5f.dp.toPx()),
                                        )
                                    },
                            )
                        }
                    }
                }

                Text(
                    "拖动调整位置 · 双指缩放",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                )
            }
        }
    }
}

/** 解码并按 [maxEdge] 降采样（inSampleSize 取 2 的幂），失败返回 null。 */
private fun decodeSampled(context: Context, uri: Uri, maxEdge: Int): Bitmap? = try {
    // The first pass only reads the image size, so the sample factor can be chosen before any
    // pixels are allocated.
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
    var sample = 1
    val maxDim = maxOf(opt.outWidth, opt.outHeight)
    // The factor doubles until the longest edge fits within maxEdge. For a 4000 px edge and a 1600
    // px cap, the steps are 1 → 2 (2000 px, still too large) → 4 (1000 px, fits). A non-positive
    // size skips the loop entirely.
    while (maxDim / sample > maxEdge) sample *= 2
    val finalOpt = BitmapFactory.Options().apply { inSampleSize = sample }
    // The stream is opened a second time because the bounds pass consumed the first one. A null
    // stream or a failed decode yields null, and any exception is also turned into null.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, finalOpt) }
} catch (_: Exception) { null }

/**
 * 用同步 Canvas 按当前「平移/缩放」把取景框内区域画成 1024×1024 方图 → JPEG 字节（质量 90）。
 *
 * 几何：显示图 = 源图按 (取景框边长/源图短边)*zoom 缩放，中心对齐取景框中心，再平移 (offX,offY)。
 * 输出倍率 kOut = DIM/framePx，缩放与平移都乘上它。
 */
private fun cropToJpeg(bRaw: Bitmap, framePx: Float, offX: Float, offY: Float, zoom: Float): ByteArray? {
    // A zero frame means layout has not happened yet. Without this check, kOut would divide by
    // zero.
    if (framePx <= 0f) return null
    return try {
        val outputEdge = 1024
        val out = Bitmap.createBitmap(outputEdge, outputEdge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // For a 936 px frame, kOut = 1024 / 936 ≈ 1.094.
        val kOut = outputEdge.toFloat() / framePx
        // This scale is the display scale multiplied by kOut. A 1000×750 bitmap at zoom 1 in a 936
        // px frame gives 936 / 750 × 1.094 ≈ 1.365, so the 750 px short edge fills the 1024 px
        // output exactly.
        val scale = framePx / min(bRaw.width, bRaw.height) * zoom * kOut
        val m = Matrix().apply {
            postScale(scale, scale)
            // The translation places the scaled bitmap's centre at the output centre, then adds
            // the offset. For the 1000 px width this gives x ≈ 512 − 682.7 = −170.7 at zero
            // offset, so about 171 px hangs off each side.
            postTranslate(
                offX * kOut + outputEdge / 2f - bRaw.width * scale / 2f,
                offY * kOut + outputEdge / 2f - bRaw.height * scale / 2f,
            )
        }
        // Bitmap filtering smooths the rescale, since the scale is rarely a whole number.
        canvas.drawBitmap(bRaw, m, Paint(Paint.FILTER_BITMAP_FLAG))
        val outStream = ByteArrayOutputStream()
        out.compress(Bitmap.CompressFormat.JPEG, 90, outStream)
        // The 1024 px canvas bitmap is recycled only after its JPEG bytes have been copied into
        // the stream, so the returned array does not depend on it.
        out.recycle()
        outStream.toByteArray()
    } catch (_: Exception) { null }
}

/** 把平移量钳在让图片始终盖住取景框的范围内（scale = framePx/短边 * zoom）。 */
private fun clampOffset(
    framePx: Float,
    bitmap: Bitmap?,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    set: (Float, Float) -> Unit,
) {
    // With no bitmap or an unmeasured frame, set is never called, and the caller's raw offsets
    // remain as they are.
    val bRaw = bitmap ?: return
    if (framePx <= 0f) return
    val scale = framePx / min(bRaw.width, bRaw.height) * zoom
    // Half the overhang on each side is the furthest the image can move before an edge enters the
    // frame. At zoom 1 the short edge has no overhang, so that offset is pinned to 0.
    val maxX = max(0f, (bRaw.width * scale - framePx) / 2f)
    // For a 1000×750 bitmap in a 936 px frame at zoom 1, scale is 1.248, so maxX = (1248 − 936) /
    // 2 = 156 and maxY = 0. At zoom 2, maxY becomes (1872 − 936) / 2 = 468.
    val maxY = max(0f, (bRaw.height * scale - framePx) / 2f)
    set(offsetX.coerceIn(-maxX, maxX), offsetY.coerceIn(-maxY, maxY))
}
