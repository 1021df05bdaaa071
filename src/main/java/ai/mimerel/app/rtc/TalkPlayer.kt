/*
 * Plays streamed 24 kHz 16-bit mono PCM through a lazily created AudioTrack and manages the
 * phone's call audio mode and output route. write() creates the track on first use via ensure()
 * and loops until each chunk is queued or an error is reported; flush() discards queued audio, and
 * release() tears the track down for good. startCall() must come before selectRoute(), which
 * returns early unless inCall is set, and endCall() undoes the mode, the route and the device
 * watcher. Route changes from the device watcher and the delayed probes run on the main-looper
 * handler, and both endCall() and release() cancel all pending ones.
 */
package ai.mimerel.app.rtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * 播放 24kHz 16bit mono PCM 小包。
 *
 * 用 USAGE_VOICE_COMMUNICATION（而非 USAGE_MEDIA），播放走通话音频通道。
 *
 * 通话路由：
 *  - 有蓝牙 SCO 设备 → 蓝牙；
 *  - 否则 → 听筒，可手动切到扬声器。
 */
class TalkPlayer {
    /**
     * Null until the first write and again after release(); released then keeps it from being
     * recreated.
     */
    private var track: AudioTrack? = null
    @Volatile private var released = false
    /**
     * Gates selectRoute(), reapplyRoute() and the delayed probes; true only between startCall()
     * and endCall().
     */
    private var inCall = false

    // Synchronized with release(), so a track made on the socket thread is never left behind a release.
    @Synchronized
    fun ensure() {
        // A player that is already built or released returns at once, so calling this on every
        // write costs only this check.
        if (released || track != null) return
        val min = AudioTrack.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(24000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // With 2 bytes per sample, 24000 * 2 * 2 = 96000 bytes is two seconds of audio; min * 8
        // wins only if the platform minimum exceeds 12000 bytes.
        track = AudioTrack(
            attrs, format,
            maxOf(min * 8, 24000 * 2 * 2), // 约 2 秒缓冲，抗抖
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        ).also { it.play() }
    }

    fun write(pcm: ByteArray) {
        // Checked before ensure() so a write after release() neither plays nor rebuilds the track.
        if (released) return
        ensure()
        var offset = 0
        while (offset < pcm.size) {
            val t = track ?: return
            // A stream-mode write can accept only part of the array, so the loop advances by the
            // count written; a zero or negative result (an error code) drops the rest of the
            // chunk.
            val wrote = t.write(pcm, offset, pcm.size - offset)
            if (wrote <= 0) return
            offset += wrote
        }
    }

    /** 暂停即清空缓冲（下一句即刻出声）；恢复再 play */
    fun flush() {
        try {
            // AudioTrack.flush() only discards data while the track is paused or stopped, hence
            // the pause first and play again afterward.
            track?.pause()
            track?.flush()
            track?.play()
        } catch (_: Exception) {}
    }

    /** 是否有蓝牙 SCO 输出设备 */
    fun hasBluetooth(ctx: Context): Boolean = btScoDevice(ctx) != null

    /** 取输出设备列表里的蓝牙 SCO 设备 */
    private fun btScoDevice(ctx: Context): AudioDeviceInfo? {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return try {
            // Returns the first SCO output found; any exception from the query is treated as no
            // Bluetooth.
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        } catch (_: Exception) { null }
    }

    /**
     * 进入开麦通话：开 MODE_IN_COMMUNICATION。
     * 有蓝牙则走蓝牙，无蓝牙则走听筒；并注册设备监听，
     * 用户中途接上蓝牙时自动切到蓝牙，拔出则回落听筒。
     */
    fun startCall(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // inCall is set before routing because selectRoute() ignores calls until then; the
            // watcher is registered once and stays until endCall().
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            inCall = true
            watchDevices(ctx, am)
            if (hasBluetooth(ctx)) {
                selectRoute(ctx, CallRoute.BLUETOOTH)
            } else {
                selectRoute(ctx, CallRoute.EARPIECE)
                // 1.5 秒后再探测一次蓝牙，探到就切过去
                // endCall removes this pending probe, and inCall and route are checked again when
                // it runs.
                mainHandler.postDelayed({
                    if (inCall && route != CallRoute.BLUETOOTH && hasBluetooth(ctx)) {
                        selectRoute(ctx, CallRoute.BLUETOOTH)
                    }
                }, 1500)
            }
        } catch (_: Exception) {}
    }

    /** 当前通话路由 */
    @Volatile var route: CallRoute = CallRoute.EARPIECE
        private set
    var onRouteChange: ((CallRoute) -> Unit)? = null
    /**
     * Used only below Android 12, so SCO is started and stopped once per switch rather than on
     * every call.
     */
    private var scoStarted = false
    /**
     * Non-null means a watcher is registered, and watchDevices() then returns early.
     */
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Main-looper handler for the delayed probes and the watcher's reroutes; endCall() and
     * release() clear all of its messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 手动选路由（仅 inCall 后有效） */
    fun selectRoute(ctx: Context, target: CallRoute) {
        if (!inCall) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            when {
                // 选蓝牙却没连蓝牙 → 不改路由
                target == CallRoute.BLUETOOTH && btScoDevice(ctx) == null -> return
                // Android 12 and later pin the call to a specific output with
                // setCommunicationDevice; older versions use the speakerphone flag and Bluetooth
                // SCO instead.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    if (target == CallRoute.BLUETOOTH) {
                        am.clearCommunicationDevice()
                        btScoDevice(ctx)?.let { try { am.setCommunicationDevice(it) } catch (_: Exception) {} }
                        // 600ms 后核对系统实际通话设备，不是蓝牙就再设一次
                        mainHandler.postDelayed({ verifyBtPin(ctx) }, 600)
                    } else {
                        am.clearCommunicationDevice()
                        // speaker = 扬声器（免提）；earpiece = 听筒（TYPE_BUILTIN_EARPIECE）
                        val type = if (target == CallRoute.SPEAKER) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                            else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        // With no matching built-in device, the communication device stays cleared
                        // and the system picks the output.
                        val dev = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == type }
                        dev?.let { am.setCommunicationDevice(it) }
                    }
                }
                target == CallRoute.BLUETOOTH -> {
                    am.isSpeakerphoneOn = false
                    // Switching later to earpiece or speaker stops SCO again in the branch below.
                    if (!scoStarted) { am.startBluetoothSco(); scoStarted = true }
                }
                else -> {
                    if (scoStarted) { try { am.stopBluetoothSco() } catch (_: Exception) {}; scoStarted = false }
                    am.isSpeakerphoneOn = target == CallRoute.SPEAKER
                }
            }
            // Reached only if no step threw; an exception leaves route unchanged and skips
            // onRouteChange.
            route = target
            onRouteChange?.invoke(target)
        } catch (_: Exception) {}
    }

    /** 按当前路由重新套用一次 */
    fun reapplyRoute(ctx: Context) { if (inCall) selectRoute(ctx, route) }

    /** 路由是蓝牙但系统通话设备不是蓝牙 SCO 时，重新把通话设备设回蓝牙（仅 Android 12+） */
    private fun verifyBtPin(ctx: Context) {
        // Skips the check if the call ended or the user moved off Bluetooth during the 600 ms
        // wait.
        if (!inCall || route != CallRoute.BLUETOOTH) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val cur = am.communicationDevice
            // A null communication device also counts as not Bluetooth and triggers the re-pin.
            val healthy = cur?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            if (!healthy) {
                btScoDevice(ctx)?.let { try { am.setCommunicationDevice(it) } catch (_: Exception) {} }
            }
        } catch (_: Exception) {}
    }

    /** 监听蓝牙 SCO 设备接入/移除：接入切蓝牙，移除且正用蓝牙时回落听筒 */
    private fun watchDevices(ctx: Context, am: AudioManager) {
        if (deviceCallback != null) return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                // The reroute is posted rather than run inline, so it happens after this callback
                // returns.
                if (addedDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    && route != CallRoute.BLUETOOTH) {
                    // 用户接上蓝牙 → 切蓝牙
                    mainHandler.post { selectRoute(ctx, CallRoute.BLUETOOTH) }
                }
            }
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                // Falls back to the earpiece, not the speaker, and only when Bluetooth was the
                // active route.
                if (removedDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    && route == CallRoute.BLUETOOTH) {
                    mainHandler.post { selectRoute(ctx, CallRoute.EARPIECE) }
                }
            }
        }
        deviceCallback = cb
        // Passing mainHandler delivers device events on the main thread, alongside the delayed
        // probes.
        try { am.registerAudioDeviceCallback(cb, mainHandler) } catch (_: Exception) {}
    }

    /** 退出开麦通话：还原模式 + 释放蓝牙 SCO + 清空选路 + 取消设备监听 */
    fun endCall(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            deviceCallback?.let { try { am.unregisterAudioDeviceCallback(it) } catch (_: Exception) {} }
            deviceCallback = null
            // Cancels the Bluetooth probe, a pending verifyBtPin and any posted reroute, so none
            // of them can apply a route after the call ends.
            mainHandler.removeCallbacksAndMessages(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                if (scoStarted) { try { am.stopBluetoothSco() } catch (_: Exception) {}; scoStarted = false }
                am.isSpeakerphoneOn = false
            }
            am.mode = AudioManager.MODE_NORMAL
            inCall = false
            // Reset silently: onRouteChange is not invoked, and the next call starts from earpiece
            // until routing runs.
            route = CallRoute.EARPIECE
        } catch (_: Exception) {}
    }

    @Synchronized
    fun release() {
        // Set first so a concurrent write() sees it and stops; ensure() shares this method's lock,
        // so it cannot build a track midway through release.
        released = true
        mainHandler.removeCallbacksAndMessages(null)
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        track = null
    }
}
