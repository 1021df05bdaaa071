/*
 * Pairs a line of text with a boolean mine flag as one value.
 */
package ai.mimerel.app.ui.screens

/**
 * As a data class, lines with equal fields compare equal.
 */
data class CallLine(val mine: Boolean, val text: String)
