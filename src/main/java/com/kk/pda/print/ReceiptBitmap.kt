/*
 * Renders receipt HTML into a bitmap by attaching an off-screen WebView to an Activity's decor
 * view, then polling until the page height settles. Once it has settled, the content is drawn into
 * a white ARGB bitmap, checked for dark pixels and scaled to the requested width. The tick loop,
 * the timeout, the page-finished callback and cancellation all share the same local state
 * (finished, pageFinished, lastContentH, stableRounds). The `finished` flag makes sure the
 * continuation is resumed only once. The WebView is attached, measured and laid out, and the tick
 * and timeout are posted, all before the HTML starts loading.
 */
package com.kk.pda.print

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.kk.pda.KkPdaApp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt

/**
 * 用系统 WebView 把小票 HTML 排成位图，再交给热敏打印。
 *
 * 做法：WebView 挂在 decor 左侧外（不可见）→ view.draw → 校验有墨 → 缩放到 [targetDots] 宽。
 */
object ReceiptBitmap {

    private const val TAG = "KkReceipt"
    /**
     * Caps width times height of the raw capture. For example, a 1152 px wide view allows at most
     * 2_500_000 / 1152 = 2170 px of height.
     */
    private const val MAX_BITMAP_PIXELS = 2_500_000L

    /**
     * @param targetDots 成品位图宽度（像素），至少取 8
     * @param context 没有前台 Activity 时，从它向上找 Activity，把 WebView 贴到 decor 上
     */
    suspend fun render(context: Context, html: String, cssWidth: Int, targetDots: Int): Bitmap =
        withContext(Dispatchers.Main) {
            // Everything inside runs on the main thread (withContext(Dispatchers.Main)), including
            // every handler callback, so the shared vars below are never touched concurrently.
            suspendCancellableCoroutine { cont ->
                val act = resolveActivity(context)
                // Without an Activity there is no window to attach the WebView to, so the call
                // fails at once.
                if (act == null) {
                    cont.resumeWithException(IOException("当前没有前台页面，无法排版小票"))
                    return@suspendCancellableCoroutine
                }
                // Density is clamped to at least 1, so viewW is never narrower than cssWidth. For
                // example, cssWidth 384 at density 2.75 gives viewW 1056.
                val density = act.resources.displayMetrics.density.coerceAtLeast(1f)
                val viewW = (cssWidth * density).roundToInt().coerceAtLeast(1)

                try {
                    // Asks the WebView to draw the whole document, not just the visible part. It
                    // is called before the WebView below is created, and any throw is ignored.
                    WebView.enableSlowWholeDocumentDraw()
                } catch (_: Throwable) {}

                val root = act.window.decorView as ViewGroup
                val wv = WebView(act).apply {
                    // A software layer makes view.draw paint into the bitmap-backed Canvas used by
                    // tryCapture.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    setBackgroundColor(Color.WHITE)
                    settings.apply {
                        javaScriptEnabled = false
                        textZoom = 100
                        minimumFontSize = 1
                        loadWithOverviewMode = false
                        useWideViewPort = true
                        builtInZoomControls = false
                        displayZoomControls = false
                        blockNetworkImage = false
                        loadsImagesAutomatically = true
                    }
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                }
                // 整个 WebView 放在 decor 左缘之外，挂上窗口但不显示
                root.addView(
                    wv,
                    FrameLayout.LayoutParams(viewW, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        // Puts the right edge 8 px left of the decor. For example, viewW 1056
                        // gives leftMargin -1064.
                        leftMargin = -viewW - 8
                        topMargin = 0
                    },
                )

                // Shared between tick, timeout, onPageFinished and cancellation. Once finished is
                // true, every later path returns without acting.
                var finished = false
                var pageFinished = false
                var lastContentH = 0
                var stableRounds = 0
                val handler = Handler(Looper.getMainLooper())

                fun cleanup() {
                    try { root.removeView(wv) } catch (_: Throwable) {}
                    try {
                        wv.stopLoading()
                        wv.destroy()
                    } catch (_: Throwable) {}
                }

                // If the result is already settled or the coroutine was cancelled, a late bitmap
                // is recycled instead of being handed out a second time.
                fun finishOk(bitmap: Bitmap) {
                    if (finished || !cont.isActive) {
                        bitmap.recycle()
                        return
                    }
                    finished = true
                    // Drops the pending tick, the timeout and any delayed page-finished capture
                    // before the WebView is destroyed.
                    handler.removeCallbacksAndMessages(null)
                    cleanup()
                    cont.resume(bitmap)
                }

                fun finishErr(e: Throwable) {
                    if (finished || !cont.isActive) return
                    finished = true
                    handler.removeCallbacksAndMessages(null)
                    cleanup()
                    cont.resumeWithException(e)
                }

                // Returns true when it has settled the continuation with a bitmap or an error.
                // Returns false when the content is still too short or blank, leaving callers free
                // to retry.
                fun tryCapture(): Boolean {
                    wv.measure(
                        View.MeasureSpec.makeMeasureSpec(viewW, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    )
                    // A contentHeight below half of viewW is multiplied by density; larger values
                    // are used as they are. For example, with viewW 1056 and density 2.75, a
                    // height of 400 becomes 1100, while 600 stays 600.
                    val viewH = wv.contentHeight.let { h ->
                        if (h <= 0) 0
                        else if (h < viewW / 2) (h * density).roundToInt() else h
                    }
                    val h = maxOf(wv.measuredHeight, viewH)
                    // Heights under 48 px count as not yet laid out, so this is a retry rather
                    // than an error.
                    if (h < 48) return false

                    // maxH never falls below 48, so a very wide view still passes the check above.
                    val maxH = maxOf((MAX_BITMAP_PIXELS / viewW).toInt(), 48)
                    if (h > maxH) {
                        Log.w(TAG, "小票高度 ${h}px 超出预算（上限 ${maxH}px），放弃渲染")
                        finishErr(IOException("小票太长，无法排版"))
                        return true
                    }
                    // Lays the view out at full content height so draw covers the whole receipt.
                    wv.layout(0, 0, viewW, h)

                    val bmp = try {
                        Bitmap.createBitmap(viewW, h, Bitmap.Config.ARGB_8888)
                    } catch (oom: OutOfMemoryError) {
                        Log.e(TAG, "分配小票位图失败：${viewW}x$h", oom)
                        finishErr(IOException("内存不足，小票排版失败"))
                        return true
                    }
                    val canvas = Canvas(bmp)
                    canvas.drawColor(Color.WHITE)
                    wv.draw(canvas)
                    // A capture with no dark pixels is discarded and retried on a later attempt.
                    if (!hasInk(bmp)) {
                        bmp.recycle()
                        return false
                    }
                    // For example, a 1056×1100 capture scaled to 576 wide gives ratio ≈ 0.545 and
                    // newH = 600.
                    val targetW = maxOf(targetDots, 8)
                    val out = if (bmp.width != targetW) {
                        val ratio = targetW.toFloat() / bmp.width
                        val newH = maxOf(1, (bmp.height * ratio).roundToInt())
                        val scaled = try {
                            Bitmap.createScaledBitmap(bmp, targetW, newH, true)
                        } catch (oom: OutOfMemoryError) {
                            Log.e(TAG, "缩放小票位图失败：${bmp.width}x${bmp.height} → ${targetW}x$newH", oom)
                            bmp.recycle()
                            finishErr(IOException("内存不足，小票排版失败"))
                            return true
                        }
                        // createScaledBitmap may return the same instance, and that instance must
                        // not be recycled.
                        if (scaled !== bmp) bmp.recycle()
                        scaled
                    } else bmp
                    finishOk(out)
                    return true
                }

                // Polls every 120 ms. Only heights above 40 are counted: each repeat of the same
                // height adds a stable round, and any change resets the count.
                val tick = object : Runnable {
                    override fun run() {
                        if (finished || !cont.isActive) return
                        val h = maxOf(wv.contentHeight, wv.measuredHeight)
                        if (h > 40) {
                            if (h == lastContentH) stableRounds++ else {
                                stableRounds = 0
                                lastContentH = h
                            }
                        }
                        // Since && binds tighter than ||, this captures after 2 stable rounds once
                        // the page has finished, or after 3 stable rounds above 80 px even without
                        // onPageFinished. A false result from tryCapture keeps the polling going.
                        if (pageFinished && stableRounds >= 2 || h > 80 && stableRounds >= 3) {
                            if (tryCapture()) return
                        }
                        handler.postDelayed(this, 120)
                    }
                }

                // Fires after 12 s as one last capture attempt. If that attempt does not settle
                // the result, the call fails with a timeout error.
                val timeout = Runnable {
                    if (!tryCapture()) finishErr(IOException("小票排版超时"))
                }

                wv.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        pageFinished = true
                        // A capture attempt 280 ms after load. If it returns false, the tick loop
                        // continues.
                        handler.postDelayed({ if (!finished) tryCapture() }, 280)
                    }
                }

                // Cancellation marks the call finished and tears down the WebView without
                // resuming.
                cont.invokeOnCancellation {
                    finished = true
                    handler.removeCallbacksAndMessages(null)
                    cleanup()
                }

                // 先量好尺寸，再加载 HTML
                wv.measure(
                    View.MeasureSpec.makeMeasureSpec(viewW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                )
                // The initial layout uses a height of at most 800 and at least 1, so the view has
                // nonzero bounds while it loads.
                wv.layout(0, 0, viewW, maxOf(wv.measuredHeight, 1))
                handler.post(tick)
                handler.postDelayed(timeout, 12_000)
                // Loading starts only after the tick and timeout are queued, so callbacks that
                // follow the load find them already in place.
                wv.loadDataWithBaseURL("https://receipt.example/", html, "text/html", "utf-8", null)
            }
        }

    /**
     * Prefers the app's foreground Activity. Otherwise it unwraps the ContextWrapper chain until
     * it finds an Activity, and returns null when there is none.
     */
    internal fun resolveActivity(context: Context): Activity? =
        KkPdaApp.foregroundActivity()
            ?: run {
                var ctx: Context? = context
                while (ctx is ContextWrapper) {
                    if (ctx is Activity) return ctx
                    ctx = ctx.baseContext
                }
                null
            }

    /** 稀疏采样位图，看有没有不透明的深色像素。 */
    internal fun hasInk(bmp: Bitmap): Boolean {
        // Samples a grid of about 24 × 32 points. For example, a width of 576 gives stepX 24.
        val stepX = maxOf(1, bmp.width / 24)
        val stepY = maxOf(1, bmp.height / 32)
        var y = 0
        while (y < bmp.height) {
            var x = 0
            while (x < bmp.width) {
                val c = bmp.getPixel(x, y)
                // Pixels with alpha under 32 are skipped as nearly transparent.
                val a = c ushr 24 and 0xFF
                if (a >= 32) {
                    val r = c shr 16 and 0xFF
                    val g = c shr 8 and 0xFF
                    val b = c and 0xFF
                    // Luminance is a weighted average with weights of 30, 59 and 11 percent. Black
                    // gives 0 and gray 128 gives 128, which both count as ink; white gives 255,
                    // which does not.
                    val lum = (r * 30 + g * 59 + b * 11) / 100
                    if (lum < 200) return true
                }
                x += stepX
            }
            y += stepY
        }
        return false
    }
}
