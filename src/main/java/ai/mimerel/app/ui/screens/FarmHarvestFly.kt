/*
 * Value holding a plot index, crop string and yield count.
 */
package ai.mimerel.app.ui.screens

internal data class FarmHarvestFly(val plot: Int, val crop: String, val yield: Int)
