/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package ai.mimerel.app.ui.screens

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
