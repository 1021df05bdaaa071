// Stand-in for androidx.activity's ActivityResultContract and ActivityResultContracts.RequestPermission /
// GetContent. Without a system dialog or picker, a contract answers from the app's side:
//  - RequestPermission: whether the permission is granted to the app's context (a test or the device starter
//    grants it with Robolectric's shadowOf(application).grantPermissions, which is the user tapping "Allow").
//  - GetContent: the content the "user" picked: GetContent.pick, set beforehand (e.g. Uri.fromFile(file) by a
//    test or the device starter's `pick FILE`); one launch takes it and clears it; null means cancelled.
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

abstract class ActivityResultContract<I, O> {
    /** The result of one launch with [input] (in place of createIntent + parseResult). */
    abstract fun resultFor(context: Context, input: I): O
}

class ActivityResultContracts private constructor() {
    /** Input: a permission name (android.Manifest.permission.*); result: granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun resultFor(context: Context, input: String): Boolean =
            ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED
    }

    /** Input: the MIME type filter given to launch(); result: the picked Uri, or null when the user cancelled. */
    class GetContent : ActivityResultContract<String, Uri?>() {
        override fun resultFor(context: Context, input: String): Uri? = synchronized(GetContent) {
            pick.also { pick = null }
        }

        companion object {
            /** What the next launch delivers (then cleared); null = the user cancels the picker. */
            @Volatile
            @JvmStatic
            var pick: Uri? = null
        }
    }
}
