package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
fun FarmScreen(characters: List<Character>, onLogin: () -> Unit, onCreate: () -> Unit): Unit = TODO("Farm tab and farm news")

@Composable
fun FarmNewsScreen(npcName: String, npcPortrait: String, onClose: () -> Unit): Unit = TODO("Farm tab and farm news")

@Composable
internal fun FarmPlotSheet(plot: FarmPlotInfo, farm: FarmState, cropById: Map<String, FarmCropInfo>, nowSec: Long, busy: Boolean,
                           onClose: () -> Unit, onSeed: (String) -> Unit, onWater: () -> Unit, onFert: () -> Unit, onHarvest: () -> Unit): Unit =
    TODO("Farm tab and farm news")

internal fun act(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, needLogin: MutableState<Boolean>,
                 stateHolder: MutableState<FarmState?>, toast: MutableState<String?>, block: suspend (String) -> FarmState): Unit =
    TODO("Farm tab and farm news")

internal suspend fun farmPlant(token: String, plot: Int, seedId: String): FarmState = TODO("Farm tab and farm news")
internal suspend fun farmWater(token: String, plot: Int): FarmState = TODO("Farm tab and farm news")
internal suspend fun farmFert(token: String, plot: Int): FarmState = TODO("Farm tab and farm news")
internal suspend fun farmHarvest(token: String, plot: Int): FarmState = TODO("Farm tab and farm news")
