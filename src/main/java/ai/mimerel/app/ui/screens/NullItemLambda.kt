package ai.mimerel.app.ui.screens

/**
 * Returns null for every argument, and one shared instance serves all callers.
 */
object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
