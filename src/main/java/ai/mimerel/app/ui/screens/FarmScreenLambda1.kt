package ai.mimerel.app.ui.screens
