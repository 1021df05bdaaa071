// Stand-in for activity-compose's rememberLauncherForActivityResult and ManagedActivityResultLauncher.
// There is no system UI to start here: launch(input) asks the contract for its result in the app's context
// (see ActivityResultContracts) and hands it to the callback later on the main looper, as Android delivers
// activity results (never inside launch()).
package androidx.activity.compose

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(context) { ManagedActivityResultLauncher(context, currentContract, currentOnResult) }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: State<ActivityResultContract<I, O>>,
    private val onResult: State<(O) -> Unit>,
) {
    fun launch(input: I) {
        val result = contract.value.resultFor(context, input)
        Handler(Looper.getMainLooper()).post { onResult.value(result) }
    }
}
