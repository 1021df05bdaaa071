/*
 * Renders one selectable chip per entry in LLM_PROVIDERS inside a flow row, highlighting the chip
 * whose id matches the shared provider state. Tapping a chip writes the provider, base URL and
 * model states and persists them through Api.saveLlm. The "custom" entry only records the provider
 * and leaves URL and model as they were.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.ui.theme.pinkPrimary
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LlmProviderChips(
    private val context: Context,
    private val llmProvider: androidx.compose.runtime.MutableState<String>,
    private val llmBaseUrl: androidx.compose.runtime.MutableState<String>,
    private val llmModel: androidx.compose.runtime.MutableState<String>
) {
    /**
     * Declared as a FlowRowScope extension, so it can only be called inside a FlowRow block.
     */
    @Composable
    fun FlowRowScope.Content() {
        LLM_PROVIDERS.forEach {
            p ->
            Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(if(llmProvider.value == p.id) pinkPrimary else pinkSoft.copy(alpha = 0.5f))
                        .clickable {
                            // The selection is set first, so chip colours update for custom as
                            // well.
                            llmProvider.value = p.id
                            // Picking a preset copies its baseUrl and model into the editable
                            // states, while picking custom keeps whatever the user already typed.
                            if(p.id != "custom") {
                                llmBaseUrl.value = p.baseUrl
                                llmModel.value = p.model
                                Api.saveLlm(context, provider = p.id, baseUrl = p.baseUrl, model = p.model)
                            } else {
                            // 自定义：只保存提供方，地址和模型由用户自行填写
                                Api.saveLlm(context, provider = p.id)
                            }
                        }.padding(vertical = 8.dp, horizontal = 14.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(p.name, color = if(llmProvider.value == p.id) Color.White else textWarm, fontSize = 13.sp)
            }
        }
    }
}
