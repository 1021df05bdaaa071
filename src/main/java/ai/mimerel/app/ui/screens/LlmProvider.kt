package ai.mimerel.app.ui.screens

/**
 * Being a data class, providers with equal fields compare equal.
 */
data class LlmProvider(val id: String, val name: String, val baseUrl: String, val model: String)

/** 可选的大模型服务商；"custom" 为自填 Base URL 与模型 */
val LLM_PROVIDERS: List<LlmProvider> = listOf(LlmProvider("custom", "自定义", "", ""))
