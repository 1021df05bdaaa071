/*
 * A content-type function that returns null for every item, null included.
 */
package ai.mimerel.app.ui.screens

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
