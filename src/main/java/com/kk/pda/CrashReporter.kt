/*
 * Saves the latest uncaught exception of this process as one JSON file under the app's files
 * directory, and a later call uploads it. `install` wraps the default handler so that `persist`
 * runs on the crashing thread before the crash carries on. `updateScreen` and `updateMode` write
 * volatile fields that `persist` reads at crash time. `flushAsync` waits on a daemon thread, posts
 * the file with OkHttp and deletes it only on a 2xx reply. Only one crash is kept, because each
 * `persist` overwrites the same file.
 */
package com.kk.pda

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.kk.pda.data.AuthStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 崩溃上报通道。
 *
 *  - [install] 启动时安装 `Thread.uncaughtExceptionHandler`，把"崩溃现场"落盘；
 *  - 业务代码可调 [updateScreen] / [updateMode] 维护"最后一次屏幕 / 模式"；
 *  - [flushAsync] 延迟 4s 后异步调 `/public/tools/pda-app/crash` 上报。
 *
 * 失败兜底：
 *  - 落盘用 `filesDir/crash/last_crash.json`（覆盖写）；
 *  - 上报失败 / 网络抛错 → 保留文件留待下次再传；
 *  - 上报成功 → 删除本地文件。
 */
object CrashReporter {
    private const val TAG = "KkCrash"
    private const val CRASH_FILE = "last_crash.json"
    private const val CRASH_DIR = "crash"

    /**
     * Volatile because UI code writes this from its own thread and the crashing thread reads it,
     * which may be a different thread.
     */
    @Volatile
    private var lastScreen: String? = null

    @Volatile
    private var lastMode: String? = null

    fun updateScreen(screen: String) {
        lastScreen = screen
    }

    fun updateMode(mode: String?) {
        lastMode = mode
    }

    /**
     * `persist` and `flushAsync` share this path, so the upload finds exactly what the handler
     * wrote.
     */
    private fun crashFile(app: Application): File = File(File(app.filesDir, CRASH_DIR), CRASH_FILE)

    /**
     * 安装未捕获异常 handler；落盘后交给原 handler，没有原 handler 则直接结束进程。
     */
    fun install(app: Application) {
        // The previous handler is captured before it is replaced, so the new handler can hand the
        // crash on to it afterwards.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                persist(app, thread, ex)
            } catch (_: Throwable) {
                // 落盘失败也不能再抛——已处于崩溃途中，吞掉
            }
            // Passing the crash on keeps the system's normal crash handling. If there is no
            // previous handler, or it throws, the process is killed and exits with code 10 so it
            // does not keep running in a broken state.
            try {
                if (prev != null) {
                    prev.uncaughtException(thread, ex)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            } catch (_: Throwable) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    private fun persist(app: Application, thread: Thread, ex: Throwable) {
        // `as?` gives null instead of throwing. In that case `mi` keeps its defaults and the
        // memory fields are sent as 0.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mi = ActivityManager.MemoryInfo()
        try {
            am?.getMemoryInfo(mi)
        } catch (_: Throwable) {
            // 取不到内存信息时保留默认值
        }
        val stack = runCatching { Log.getStackTraceString(ex) }.getOrDefault("")
        // Memory is converted from bytes to whole MB by integer division. For example, 4294967296
        // bytes / 1048576 gives 4096. The message and stack are cut to their first 2000 and 20000
        // characters.
        val payload = CrashPayload(
            deviceId = runCatching { AuthStore.deviceId(app) }.getOrNull(),
            appVersion = BuildConfig.VERSION_NAME,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            device = Build.DEVICE,
            osVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            memoryTotalMb = (mi.totalMem / (1024L * 1024L)).toInt(),
            memoryAvailMb = (mi.availMem / (1024L * 1024L)).toInt(),
            lowMemory = mi.lowMemory,
            errorType = ex.javaClass.name,
            errorMessage = ex.message?.take(MAX_MESSAGE),
            stacktrace = stack.take(MAX_STACKTRACE),
            threadName = thread.name,
            screen = lastScreen,
            mode = lastMode,
            occurredAt = isoNow(),
        )
        val dir = File(app.filesDir, CRASH_DIR)
        // The result of `mkdirs` is not checked. If the directory is missing, `writeText` throws,
        // and the `try` in `install` absorbs the error.
        if (!dir.exists()) dir.mkdirs()
        val out = crashFile(app)
        // Any earlier crash that was not uploaded is replaced here.
        out.writeText(json.encodeToString(CrashPayload.serializer(), payload))
    }

    /**
     * 后台异步上报，**不阻塞 UI**。
     * 上报成功删除 [CRASH_FILE]，失败则保留。
     */
    fun flushAsync(app: Application) {
        // The thread is a daemon, so it never keeps the process alive. Any throwable, including an
        // interrupted sleep, ends the flush and leaves the file in place.
        Thread({
            try {
                // 延迟 4s 再上报
                Thread.sleep(4000)
                val f = crashFile(app)
                // `return@Thread` leaves only the lambda. With no file there is nothing to send.
                if (!f.exists()) return@Thread
                val body = f.readText()
                // A blank file is deleted without an upload.
                if (body.isBlank()) {
                    f.delete()
                    return@Thread
                }
                // Trailing slashes are trimmed from the base so the path is joined with exactly
                // one slash.
                val url = com.kk.pda.data.ApiClient.base(BuildConfig.API_BASE).trimEnd('/') + "/public/tools/pda-app/crash"
                val req = Request.Builder()
                    .url(url)
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // `use` closes the response. A non-2xx reply or a network exception keeps the file
                // for a later `flushAsync`.
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        f.delete()
                        Log.i(TAG, "崩溃上报成功")
                    } else {
                        Log.w(TAG, "崩溃上报失败 HTTP ${resp.code}，保留文件待下次再传")
                    }
                }
            } catch (_: Throwable) {
                // 静默吞掉
            }
        }, "kk-crash-flush").apply { isDaemon = true }.start()
    }

    /**
     * Uses device local time with no zone offset, to the second. `Locale.US` keeps the digits
     * ASCII whatever the device locale.
     */
    private fun isoNow(): String {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        return df.format(Date())
    }

    /**
     * `SerialName` gives the snake_case keys of the JSON body. Every field is nullable with a null
     * default.
     */
    @Serializable
    data class CrashPayload(
        @SerialName("device_id") val deviceId: String? = null,
        @SerialName("app_version") val appVersion: String? = null,
        val manufacturer: String? = null,
        val model: String? = null,
        val device: String? = null,
        @SerialName("os_version") val osVersion: String? = null,
        @SerialName("sdk_int") val sdkInt: Int? = null,
        @SerialName("memory_total_mb") val memoryTotalMb: Int? = null,
        @SerialName("memory_avail_mb") val memoryAvailMb: Int? = null,
        @SerialName("low_memory") val lowMemory: Boolean? = null,
        @SerialName("error_type") val errorType: String? = null,
        @SerialName("error_message") val errorMessage: String? = null,
        val stacktrace: String? = null,
        @SerialName("thread_name") val threadName: String? = null,
        val screen: String? = null,
        val mode: String? = null,
        @SerialName("occurred_at") val occurredAt: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    private const val MAX_MESSAGE = 2000
    private const val MAX_STACKTRACE = 20000
}
