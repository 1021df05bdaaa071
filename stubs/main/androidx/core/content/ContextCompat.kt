// Stand-in for androidx.core's ContextCompat (an AAR on Google's Maven only): the one member the app calls.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process, as Context.checkPermission says. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
