package ai.mimerel.app.ui.screens

/**
 * itemsIndexed 的 key 适配：按索引取出条目，连同索引交给 [key] 计算列表项 key。
 */
internal class ChatItemsKey(
    private val key: (Int, UiMsg) -> Any,
    private val messages: List<UiMsg>,
) : Function1<Int, Any> {
    /**
     * An index outside messages throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, messages[index])
}
