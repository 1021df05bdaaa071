package ai.mimerel.app.ui.screens

/**
 * Being a data class, providers with equal fields compare equal.
 */
data class LlmProvider(val id: String, val name: String, val baseUrl: String, val model: String)
