/*
 * Orders items by their Float value, smallest first, keeping input order on ties.
 */
package ai.mimerel.app.ui.screens

internal fun <A> sortForestLayer(items: List<Pair<A, Float>>): List<Pair<A, Float>> =
    items.sortedBy { it.second }
