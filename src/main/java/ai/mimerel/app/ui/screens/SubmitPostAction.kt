/*
 * Bundles the composer's state holders and context into a no-argument callback whose invoke hands
 * them to onSubmitPost and returns whatever that returns.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Post
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SubmitPostAction(
    val scope: CoroutineScope,
    val input: MutableState<String>,
    val posting: MutableState<Boolean>,
    val photoUri: MutableState<Uri?>,
    val list: SnapshotStateList<Post>,
    val ctx: Context,
) : () -> Any? {
    override fun invoke(): Any? {
        return onSubmitPost(scope, input, posting, photoUri, list, ctx)
    }
}
