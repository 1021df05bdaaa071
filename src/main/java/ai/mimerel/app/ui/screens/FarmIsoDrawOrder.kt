package ai.mimerel.app.ui.screens

/** 3 列网格下标按 行 + 列 升序排列 */
internal fun isoDrawOrder(indices: List<Int>): List<Int> =
    indices.sortedBy { it / 3 + it % 3 }
