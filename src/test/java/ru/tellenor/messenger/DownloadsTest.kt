/*
 * Checks the requests that Documents hands to the system DownloadManager, seen through
 * Robolectric's shadow. A relative file URL is resolved against the test server, the logged-in
 * session's cookie is attached, and the MIME type, title and destination are set. Destination
 * names are cleaned so they stay inside Download, and an attachment without a URL is refused with
 * nothing queued.
 */
package ru.tellenor.messenger

import android.app.DownloadManager
import android.util.Pair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.tellenor.messenger.data.Attachment
import ru.tellenor.messenger.media.Documents

/** Files handed to the system DownloadManager. */
class DownloadsTest : AppTest() {

    /**
     * Looks up the shadow afresh on every access.
     */
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * Takes the newest request; ids are indexed from zero here, so count - 1 is the last one.
     */
    private fun last() = shadowOf(dm.getRequest(dm.requestCount - 1L))

    @Test fun requestsCarryTheSessionCookie() {
        login()
        // Builds the expected header from user 1's token on the fake server, read under its lock.
        val cookie = Pair("Cookie", "sid=" + server.state.locked { server.state.sessions.values.single { it.userId == 1 }.token })
        assertTrue(Documents.saveToDownloads(app, Attachment(7, kind = "photo", url = "/api/files/7")))
        assertEquals(server.url + "/api/files/7", last().uri.toString())
        assertEquals(listOf(cookie), last().requestHeaders)
        assertEquals("image/jpeg", last().mimeType)
        // A photo with no name is saved as photo_<id>.jpg.
        assertTrue(last().destination.path!!.endsWith("/Download/photo_7.jpg"))
        Documents.download(app, "/api/files/1", "График отпусков.txt", "text/plain")
        assertEquals(2, dm.requestCount)
        assertEquals(server.url + "/api/files/1", last().uri.toString())
        assertEquals(listOf(cookie), last().requestHeaders)
        assertEquals("График отпусков.txt", last().title)
    }

    @Test fun namesStayInsideDownloadsAndFilesWithoutUrlAreRefused() {
        login()
        assertFalse(Documents.saveToDownloads(app, Attachment(8, kind = "file", name = "a.txt")))
        assertEquals(0, dm.requestCount)
        assertTrue(Documents.saveToDownloads(app, Attachment(9, kind = "file", name = "../a/b?.pdf", url = "/api/files/9")))
        // "/" and "?" become "_", so "../a/b?.pdf" turns into ".._a_b_.pdf" directly inside
        // Download.
        assertTrue(last().destination.path!!.endsWith("/Download/.._a_b_.pdf"))
        Documents.download(app, "/api/files/9", " .. ", null)
        // A name made only of spaces and dots falls back to "file".
        assertTrue(last().destination.path!!.endsWith("/Download/file"))
    }
}
