package ai.mimerel.app.rtc

/** 通话音频输出路由 */
enum class CallRoute { EARPIECE, SPEAKER, BLUETOOTH }
