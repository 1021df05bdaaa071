/*
 * Shows the sheet for the selected farm plot and connects its plant, water, fertilise and harvest
 * buttons to server requests. Each button first sets `fx` to an effect that names the action and
 * the plot index. It then passes a token-taking request to `act`, along with the shared busy,
 * login, state and toast holders. Right after `act` returns it clears `selectedPlot`, which closes
 * the sheet. Harvest also sets `fly` to the plot's crop and yield.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * `AnimatedVisibility` content of the farm plot sheet. Renders the open plot
 * sheet, or nothing when no plot is selected.
 */
internal class FarmPlotSheetContent(
    private val farmState: FarmState,
    private val cropById: Map<String, FarmCropInfo>,
    private val nowSec: Long,
    private val scope: CoroutineScope,
    private val context: Context,
    private val selectedPlot: MutableState<FarmPlotInfo?>,
    private val busy: MutableState<Boolean>,
    private val fx: MutableState<FarmFx?>,
    private val needLogin: MutableState<Boolean>,
    private val stateHolder: MutableState<FarmState?>,
    private val toast: MutableState<String?>,
    private val fly: MutableState<FarmHarvestFly?>,
) {

    /**
     * Reading `selectedPlot.value` inside this composable makes it recompose whenever the
     * selection changes.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // With no plot selected nothing is drawn, so the sheet disappears once `onClose` or any
        // action resets the selection to null.
        val current = selectedPlot.value ?: return
        // The callbacks capture `current`, so they keep using this plot's index after the
        // selection is cleared. The harvest yield falls back to 1 when `cropById` has no entry for
        // the crop.
        FarmPlotSheet(
            plot = current,
            farm = farmState,
            cropById = cropById,
            nowSec = nowSec,
            busy = busy.value,
            onClose = { selectedPlot.value = null },
            onSeed = { seedId ->
                fx.value = FarmFx("plant", current.idx)
                act(scope, busy, context, needLogin, stateHolder, toast) { token ->
                    farmPlant(token, current.idx, seedId)
                }.also { selectedPlot.value = null }
            },
            onWater = {
                fx.value = FarmFx("water", current.idx)
                act(scope, busy, context, needLogin, stateHolder, toast) { token -> farmWater(token, current.idx) }
                    .also { selectedPlot.value = null }
            },
            onFert = {
                fx.value = FarmFx("fert", current.idx)
                act(scope, busy, context, needLogin, stateHolder, toast) { token -> farmFert(token, current.idx) }
                    .also { selectedPlot.value = null }
            },
            onHarvest = {
                fx.value = FarmFx("harvest", current.idx)
                fly.value = FarmHarvestFly(current.idx, current.crop, cropById[current.crop]?.yield ?: 1)
                act(scope, busy, context, needLogin, stateHolder, toast) { token -> farmHarvest(token, current.idx) }
                    .also { selectedPlot.value = null }
            },
        )
    }
}
