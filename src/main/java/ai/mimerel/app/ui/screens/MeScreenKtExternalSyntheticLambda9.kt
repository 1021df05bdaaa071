package ai.mimerel.app.ui.screens

import androidx.compose.runtime.Composer

class MeScreenKtExternalSyntheticLambda9(
    val items: List<Any?>,
    val onSelect: (Any?) -> Any?,
    val action2: () -> Any?,
    val action3: () -> Any?,
    val action4: () -> Any?,
    val action5: () -> Any?,
    val action6: () -> Any?,
    val action7: () -> Any?,
    val action8: () -> Any?,
    val action9: () -> Any?,
    val action10: () -> Any?,
    val action11: () -> Any?,
    val onChange: (Any?) -> Any?,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int,
) : Function2<Composer?, Int, Any?> /* = (Composer?, Int) -> Any? */ {
    override fun invoke(composer: Composer?, changedFlags: Int): Any? = MeScreenKt.`$r8$lambda$Ml872nMzdFRtZbhN_12bWvH8INs`(items, onSelect, action2, action3, action4, action5, action6, action7, action8, action9, action10, action11, onChange, changed, changed1, defaultMask, composer, changedFlags)
}
