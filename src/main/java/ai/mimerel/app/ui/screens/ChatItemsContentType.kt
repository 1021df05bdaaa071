package ai.mimerel.app.ui.screens

/**
 * itemsIndexed 的 contentType 适配：按索引访问条目，contentType 始终为 null。
 */
internal class ChatItemsContentType(
    private val messages: List<UiMsg>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index; every item gets content type null.
        messages[index]
        return null
    }
}
