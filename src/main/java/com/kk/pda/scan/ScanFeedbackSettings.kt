package com.kk.pda.scan

// 扫码反馈：提示音大小 / 闪光 / 震动。
data class ScanFeedbackSettings(
    val sound: SoundLevel = SoundLevel.DEFAULT,
    val flash: Boolean = true,
    val vibrate: Boolean = true,
)
