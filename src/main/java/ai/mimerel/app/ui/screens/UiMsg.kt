/*
 * Holds one chat message for display; ts defaults to creation time.
 */
package ai.mimerel.app.ui.screens

data class UiMsg(val mine: Boolean, val text: String, val speaker: String = "", val voice: String = "", val dur: Int = 0, val ts: Long = System.currentTimeMillis())
