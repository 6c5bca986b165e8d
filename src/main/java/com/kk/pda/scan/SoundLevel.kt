package com.kk.pda.scan

/**
 * 声音通知强度：关闭 / 默认 / 高。
 */
enum class SoundLevel {
    /** 不出声。 */
    OFF,
    /** 默认。 */
    DEFAULT,
    /** 高。 */
    HIGH,
}
