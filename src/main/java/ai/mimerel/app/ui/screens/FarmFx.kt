/*
 * Value pairing an effect kind string with a plot index.
 */
package ai.mimerel.app.ui.screens

internal data class FarmFx(val kind: String, val plot: Int)
