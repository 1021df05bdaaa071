/*
 * Raises the flag that shows the trial-limit dialog; nothing here clears it.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 弹出试用限制对话框。
 */
internal suspend fun showTrialLimitDialog(showTrialLimitDialogDelegate: MutableState<Boolean>) {
    showTrialLimitDialogDelegate.value = true
}
