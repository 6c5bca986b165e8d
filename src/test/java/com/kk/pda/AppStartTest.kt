/*
 * Robolectric checks of app startup. The application must be KkPdaApp with a CrashReporter handler
 * installed. Every R field must map back to a resource of the same name and type. A crash saved to
 * disk must be uploaded and its file removed once ShopServer is running.
 */
package com.kk.pda

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun applicationInstallsTheCrashHandler() {
        assertTrue(app is KkPdaApp)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // startsWith rather than equals lets a nested or anonymous class inside CrashReporter
        // pass; the class name doubles as the failure message.
        assertTrue(handler.javaClass.name, handler.javaClass.name.startsWith(CrashReporter::class.java.name))
    }

    @Test
    fun everyIdOfRJavaResolvesToItsResource() {
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                // R field names use underscores where resource entry names may have dots, so dots
                // are replaced before comparing.
                assertEquals(field.name, app.resources.getResourceEntryName(id).replace('.', '_'))
                assertEquals(type.simpleName, app.resources.getResourceTypeName(id))
            }
        }
        assertFalse(app.getString(R.string.app_name).isBlank())
    }

    @Test
    fun aCrashIsSavedThenUploadedOnTheNextStart() {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        CrashReporter.install(app)
        // Calls the installed handler directly with an exception, then expects its message in
        // crash/last_crash.json under filesDir.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val saved = File(app.filesDir, "crash/last_crash.json")
        assertTrue(saved.readText().contains("boom"))

        stubs.ShopServer.start()
        try {
            CrashReporter.flushAsync(app)
            val end = System.currentTimeMillis() + 15_000
            // Polls every 100 ms for up to 15 s; the file disappearing is what counts as a
            // successful upload.
            while (saved.exists() && System.currentTimeMillis() < end) Thread.sleep(100)
            assertFalse("the crash was not uploaded", saved.exists())
        } finally {
            stubs.ShopServer.stop()
        }
    }
}
