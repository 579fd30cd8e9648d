package com.taptap.sdk.kit.internal.time

import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {
    @Test
    fun clockGoesIntoHtmlOnlyAndServesItsScript() {
        TapTime.syncServerTime(System.currentTimeMillis() + 60_000)
        val html = TapWebClock.injectIntoResponse(null, WebResourceResponse("text/html", "utf-8", "<html><head><title>t</title></head></html>".byteInputStream()))!!
            .data.readBytes().decodeToString()
        assertTrue(html.startsWith("<html><head><script>(function(){var o=") && html.endsWith("</script><title>t</title></head></html>"))
        assertTrue(Regex("var o=(\\d+);").find(html)!!.groupValues[1].toLong() in 59_000..60_000)
        assertNull(TapWebClock.injectIntoResponse(null, WebResourceResponse("image/png", null, "x".byteInputStream())))
        assertNull(TapWebClock.injectIntoResponse(null, null))
        assertEquals("application/javascript", TapWebClock.intercept(null, "https://game.example" + TapWebClock.CLOCK_PATH)!!.mimeType)
        assertNull(TapWebClock.intercept(null, "https://game.example/app.js"))
    }
}
