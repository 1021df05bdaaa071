/*
 * Draws the voices for the chosen gender as tappable chips inside a FlowRow and plays a preview
 * when one is tapped. Each chip's colours come from the selected id and the shared playingId
 * state. A tap reports the id through onPick, then hands the one shared MediaPlayer to playSample.
 * playSample resets the player first, so a new tap replaces any preview still sounding. It sets
 * playingId once playback is set up and clears it on completion, which recolours the icon.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Voice
import ai.mimerel.app.ui.theme.btnSkyA
import ai.mimerel.app.ui.theme.btnSkyB
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.skyDeep
import ai.mimerel.app.ui.theme.textWarm

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FlowRowScope.VoiceStepContent(
    voices: List<Voice>,
    cGender: String,
    cVoiceId: String,
    onPick: (String) -> Unit,
    player: MediaPlayer,
    context: Context,
    playingId: MutableState<String?>,
) {
    // Only voices whose gender equals cGender exactly are shown; if none match, nothing is drawn.
    val pool = voices.filter { it.gender == cGender }
    pool.forEach { v ->
        val selected = cVoiceId == v.id
        val bg = if (selected) {
            Brush.linearGradient(listOf(btnSkyA, btnSkyB))
        } else {
            SolidColor(pinkSoft.copy(alpha = 0.5f))
        }
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(bg)
                .clickable {
                    onPick(v.id)
                    playSample(player, context, playingId, v)
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A voice that is playing but not selected gets a white icon on the pink background
            // while its name stays textWarm.
            val tint = when {
                selected -> Color.White
                playingId.value == v.id -> Color.White
                else -> skyDeep
            }
            Icon(
                Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = tint,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                v.name,
                color = if (selected) Color.White else textWarm,
                fontSize = 14.sp,
            )
        }
    }
}

// 试听：优先播放内置音频，否则从网关拉取示例
internal fun playSample(player: MediaPlayer, context: Context, playingId: MutableState<String?>, v: Voice) {
    // Any exception from reset, setDataSource or prepare is swallowed. Because playingId is
    // assigned last, a failed preview leaves it unchanged.
    try {
        player.reset()
        // openFd throws for a missing asset; that becomes null so the gateway branch is taken.
        val afd = try { context.assets.openFd("voices/${v.id}.wav") } catch (e: Exception) { null }
        if (afd != null) {
            // Offset and length are passed because an asset descriptor can point into a larger
            // packaged file rather than a standalone one.
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor may be closed once setDataSource returns. The synchronous prepare
            // means start only runs after the local data is ready.
            afd.close(); player.prepare(); player.start()
        } else {
            // Leading slashes are trimmed from sample_url, so a gatewayUrl ending in "/" plus
            // "/s/a.wav" gives a single slash between them.
            player.setDataSource(Api.gatewayUrl + v.sample_url.trimStart('/'))
            // The async prepare keeps network loading off the calling thread, and start runs from
            // the prepared callback.
            player.setOnPreparedListener { player.start() }
            player.prepareAsync()
        }
        // Clearing playingId on completion turns the playing icon back to its normal tint.
        player.setOnCompletionListener { playingId.value = null }
        playingId.value = v.id
    } catch (e: Exception) {}
}
