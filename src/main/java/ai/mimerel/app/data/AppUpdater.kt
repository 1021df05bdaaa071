/*
 * Sends the user to the system page that lets this app install packages.
 */
package ai.mimerel.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** 应用内更新：安装包的安装权限 */
object AppUpdater {
    /** 打开系统「安装未知应用」设置页 */
    fun openInstallSourceSettings(context: Context) {
        // Any launch failure is swallowed, so the call does nothing where the page cannot open.
        try {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }
}
