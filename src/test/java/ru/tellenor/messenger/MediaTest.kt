package ru.tellenor.messenger

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.tellenor.messenger.ScreenViews.laidOut
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ru.tellenor.messenger.media.Documents
import ru.tellenor.messenger.media.ImageCompress
import ru.tellenor.messenger.net.Api
import ru.tellenor.messenger.ui.ChatActivity
import ru.tellenor.messenger.ui.MessageAdapter
import ru.tellenor.messenger.ui.ViewerActivity
import ru.tellenor.messenger.ui.VoicePlayerView
import ru.tellenor.messenger.ui.ZoomImageView
import stubs.AttachmentRec
import stubs.MessageRec

/** Attachments, stickers and GIFs, voice messages, video notes and the media viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest : AppTest() {

    /**
     * Grants gallery, camera and microphone permissions before the activity is built, so the chat
     * never stops to ask for them.
     */
    private fun openChat(): ChatActivity {
        login()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, 1, null, null)).setup().get()
    }

    /** A PNG picture [w]x[h] in the cache, as a camera or a gallery would hand it over. */
    private fun picture(name: String, w: Int, h: Int) = File(app.cacheDir, name).apply {
        // Fills the bitmap with one solid colour and writes it as PNG, so every picture is a real
        // decodable image of exactly w by h.
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2F6FED.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Another app's files: the gallery's recent photos (one, id 7) and picked documents, named by the uri's last segment. */
    class Picker : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a one-row cursor: 7 when the first requested column is the image _ID, matching
         * the gallery uri registered in the first attachment test, and otherwise the uri's last
         * segment, which then serves as the document's name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf(if (p!![0] == MediaStore.Images.Media._ID) 7 else uri.lastPathSegment)) }
        /**
         * Every uri of this provider reports text/plain, the mime the document test expects on the
         * server.
         */
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** A content:// uri of that app, giving [bytes] each time it is read. */
    private fun picked(uri: String, bytes: ByteArray): Uri = Uri.parse(uri).also {
        // Binds Picker to the uri's authority, so queries on it reach the provider above.
        Robolectric.setupContentProvider(Picker::class.java, it.authority)
        // The supplier builds a new stream on each read, so the app can open the uri more than
        // once and still get every byte.
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() }
    }

    /** Taps a button of the sheet the chat opened last. */
    private fun sheetButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /** The picker/camera the chat started, answered with [data]. */
    private fun answer(chat: ChatActivity, data: (Intent) -> Intent?) {
        // Takes the latest intent started for a result and answers it with RESULT_OK; data may
        // return null when the answer lies in a file, as with the camera.
        val request = shadowOf(chat).nextStartedActivityForResult.intent
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, data(request))
    }

    /**
     * Walks the messages in the map's iteration order and keeps the last one in chat 1 whose id is
     * above the snapshot, or null while none has arrived.
     */
    private fun newMessage(after: Long): MessageRec? = server.state.locked { server.state.messages.values.lastOrNull { it.id > after && it.chatId == 1 } }
    /**
     * keys.max() throws on an empty map, so the server state must already hold a message when a
     * test takes its snapshot.
     */
    private fun lastId() = server.state.locked { server.state.messages.keys.max() }
    /**
     * Each attachment id of the message must be present in the server's attachment map, or the !!
     * throws.
     */
    private fun files(m: MessageRec): List<AttachmentRec> = server.state.locked { m.attachments.map { server.state.attachments[it]!! } }


    /**
     * Forces a layout first; findViewHolderForItemId gives null while the row is not bound, and
     * the cast then throws, which is why callers retry it inside runCatching.
     */
    private fun bubble(chat: ChatActivity, id: Long) =
        chat.findViewById<RecyclerView>(R.id.rvMessages).laidOut().findViewHolderForItemId(id) as MessageAdapter.VH

    /**
     * Depth-first search: the view itself is checked first, then each child in order, and the
     * first match wins.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }
    private inline fun <reified T : View> View.find(): T? = find(T::class.java)

    @Test fun attachmentsAreCompressedUploadedAndSent() {
        val chat = openChat()
        /** Runs [step] and gives the message it sent in chat 1 with its files, as the server has them. */
        fun sent(step: () -> Unit): Pair<MessageRec, List<AttachmentRec>> {
            val before = lastId()
            step()
            waitFor("message on the server") { newMessage(before) != null }
            // the app clears its draft once the reply is in; the next file goes to a new message
            waitFor("strip cleared") { chat.findViewById<View>(R.id.attachStrip).visibility == View.GONE }
            return newMessage(before)!!.let { it to files(it) }
        }
        // the sheet's recent photos: one is selected and sent with the typed text
        chat.findViewById<EditText>(R.id.etMessage).setText("Смета и фото")
        // Registers gallery item 7 with a 1200x900 picture's bytes, the item the attach sheet
        // shows as its one recent photo.
        picked("content://media/external/images/media/7", picture("recent.png", 1200, 900).readBytes())
        val (withText, recent) = sent {
            chat.findViewById<View>(R.id.btnAttach).performClick()
            val sheet = ShadowDialog.getLatestDialog()
            // The sheet's first recent tile is the one photo; a tap selects it, and the counter
            // line below confirms one selection.
            sheet.findViewById<RecyclerView>(R.id.rvRecent).laidOut().getChildAt(0).performClick()
            assertEquals("Выбрано: 1", sheet.findViewById<TextView>(R.id.tvSelected).text)
            sheet.findViewById<View>(R.id.btnSendSelected).performClick()
        }
        assertEquals("Смета и фото", withText.body)
        // camera: the shot is written where the camera was told to
        val shot = sent {
            chat.findViewById<View>(R.id.btnAttach).performClick()
            sheetButton(R.id.btnCamera)
            answer(chat) { request ->
                picture("shot.png", 640, 480).renameTo(File(app.cacheDir, request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
                null
            }
        }.second.single()
        // a recorded video, from the plain menu that a long press offers
        val video = sent {
            chat.findViewById<View>(R.id.btnAttach).performLongClick()
            ScreenViews.tap("Видео")
            // A four-byte file is written at the video request's output path, again with no result
            // data.
            answer(chat) { request -> File(app.cacheDir, request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(byteArrayOf(0, 0, 0, 24)); null }
        }.second.single()
        // a document goes to the cache under its own name
        val file = sent {
            chat.findViewById<View>(R.id.btnAttach).performClick()
            sheetButton(R.id.btnFile)
            // The file name Смета.txt reaches the app through Picker.query, which answers with the
            // uri's last segment.
            answer(chat) { Intent().setData(picked("content://picker/Смета.txt", "итого: 42".toByteArray())) }
        }.second.single()
        assertEquals(listOf("photo", "photo", "video", "file"), listOf(recent.single().kind, shot.kind, video.kind, file.kind))
        // Both photos keep their size: 1200x900 and 640x480 have long sides under 2560, the limit
        // the compression test shows.
        assertEquals(listOf(1200, 900, 640, 480), listOf(recent.single().width, recent.single().height, shot.width, shot.height))
        // photos are sent as JPEG with a thumbnail
        assertEquals("image/jpeg", shot.mime)
        // FF D8 opens every JPEG stream, so the camera's PNG was re-encoded before upload.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), shot.data[0] to shot.data[1])
        assertTrue(shot.thumb!!.isNotEmpty())
        assertEquals(listOf("Смета.txt", "text/plain", "итого: 42"), listOf(file.name, file.mime, String(file.data)))
    }

    @Test fun failedUploadShowsTheServersErrorAndDoesNotBlockSending() {
        val chat = openChat()
        val before = lastId()
        // an empty document: the server refuses it
        chat.findViewById<View>(R.id.btnAttach).performClick()
        sheetButton(R.id.btnFile)
        // A zero-byte document is uploaded; the server's refusal reaches the user as the toast
        // text awaited next.
        answer(chat) { Intent().setData(picked("content://picker/empty.txt", ByteArray(0))) }
        waitFor("error") { ShadowToast.getTextOfLatestToast() == "Нет файла" }
        // The failed file leaves no attachment in the draft, so the plain text after it is sent
        // alone.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.attachStrip).visibility)
        chat.findViewById<EditText>(R.id.etMessage).setText("Без вложения")
        chat.findViewById<View>(R.id.btnSend).performClick()
        waitFor("text sent") { newMessage(before)?.body == "Без вложения" }
    }

    @Test fun imageCompressShrinksTurnsByExifAndRefusesNonImages() = runBlocking {
        // the long side is brought to 2560, the thumbnail to 320
        val big = ImageCompress.fromFile(app, picture("big.png", 5200, 1300))!!
        // Worked case: the long side 5200 becomes 2560, a factor of about 0.492, so 1300 becomes
        // 640; the thumbnail's long side of 320 makes the short side 80.
        assertEquals(2560 to 640, big.width to big.height)
        val thumb = big.thumb.inputStream().use(BitmapFactory::decodeStream)
        assertEquals(320 to 80, thumb.width to thumb.height)
        // a photo taken sideways comes back upright
        val sideways = File(app.cacheDir, "sideways.jpg").apply {
            outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Marks the 400x200 JPEG as turned 90 degrees, so the upright result must come back as
        // 200x400.
        ExifInterface(sideways).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        assertEquals(200 to 400, ImageCompress.fromFile(app, sideways)!!.let { it.width to it.height })
        // text, and an uri with no stream, are no pictures
        assertNull(ImageCompress.fromFile(app, File(app.cacheDir, "note.txt").apply { writeText("не картинка") }))
        // A file uri with no file behind it yields null rather than an exception.
        assertNull(ImageCompress.fromUri(app, Uri.fromFile(File(app.cacheDir, "missing.png"))))
    }

    @Test fun documentsAreCopiedUnderSafeNames() {
        val src = picked("content://picker/src.bin", "данные".toByteArray())
        val copy = Documents.copyToCache(app, src, "a/b?.pdf")
        // Only the ending is checked: '/' and '?' each become '_', after a prefix the test leaves
        // open.
        assertTrue(copy.name.endsWith("_a_b_.pdf"))
        assertEquals(File(app.cacheDir, "outbox"), copy.parentFile)
        assertEquals("данные", copy.readText())
        // a name that would mean the parent folder falls back to "file"; two copies never collide
        val other = Documents.copyToCache(app, src, " .. ")
        assertTrue(other.name.endsWith("_file"))
        assertNotEquals(other, Documents.copyToCache(app, src, " .. "))
    }

    @Test fun pickedGifIsSentAsStickerAndShownWithoutFrame() {
        val chat = openChat()
        val before = lastId()
        chat.findViewById<View>(R.id.btnStickers).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val grid = sheet.findViewById<RecyclerView>(R.id.rvStickers)
        // The sticker tab lists three items; switching to GIFs lists two, and the grid is laid out
        // again so its children exist before the tap.
        assertEquals(3, grid.adapter!!.itemCount)
        sheet.findViewById<View>(R.id.tabGif).performClick()
        grid.laidOut()
        assertEquals(2, grid.adapter!!.itemCount)
        grid.getChildAt(0).performClick()
        waitFor("sticker on the server") { newMessage(before) != null }
        val sticker = files(newMessage(before)!!).single()
        // The GIF is sent as a photo named with a sticker_ prefix and image/gif mime, with the
        // asset's bytes unchanged.
        assertEquals(listOf("photo", "sticker_blink.gif", "image/gif"), listOf(sticker.kind, sticker.name, sticker.mime))
        assertArrayEquals(app.assets.open("gifs/blink.gif").readBytes(), sticker.data)
        val id = newMessage(before)!!.id
        waitFor("bubble") { runCatching { bubble(chat, id) }.isSuccess }
        // Colour 0 is fully transparent, so the sticker's bubble draws no frame.
        assertEquals(0, (bubble(chat, id).binding.bubble.background as ColorDrawable).color)
    }

    /**
     * Both the down time and the event time are now, at point (10, 10) in the view.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /** Holds the mic until recording starts; the microphone then fills the recorder's file with [sound]. */
    private fun holdMic(chat: ChatActivity, sound: ByteArray): File {
        touch(chat.findViewById(R.id.btnMic), MotionEvent.ACTION_DOWN)
        // Runs 400 ms of main-looper time, so the delayed hold callback fires and recording
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Reads the chat's private recordFile by reflection and writes the sound into it, so the
        // later upload has known bytes to compare.
        return (ChatActivity::class.java.getDeclaredField("recordFile").apply { isAccessible = true }.get(chat) as File).apply { writeBytes(sound) }
    }

    @Test fun heldMicRecordsVoiceThatIsSentAndPlays() {
        val chat = openChat()
        val before = lastId()
        val recorded = ByteArray(2048) { it.toByte() }
        holdMic(chat, recorded)
        // Real time passes here, and the sent duration must be at least these 700 ms.
        Thread.sleep(700)
        touch(chat.findViewById(R.id.btnMic), MotionEvent.ACTION_UP)
        waitFor("voice on the server") { newMessage(before) != null }
        val voice = files(newMessage(before)!!).single()
        assertEquals("voice" to "audio/mp4", voice.kind to voice.mime)
        assertTrue(voice.durationMs!! >= 700)
        assertArrayEquals(recorded, voice.data)
        // the bubble's player downloads it and plays
        val id = newMessage(before)!!.id
        waitFor("bubble") { runCatching { bubble(chat, id) }.isSuccess }
        val player = bubble(chat, id).itemView.find<VoicePlayerView>()!!
        // Registers a 5000 ms clip for the path the bubble downloads to, so the player's label can
        // read 0:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(app.cacheDir, "voice_${voice.id}.m4a").path), ShadowMediaPlayer.MediaInfo(5000, 0))
        player.getChildAt(0).performClick()
        waitFor("playing") { player.find<TextView>()!!.text == "0:00 / 0:05" }
        // The download wrote exactly the recorded bytes to voice_<id>.m4a.
        assertArrayEquals(recorded, File(app.cacheDir, "voice_${voice.id}.m4a").readBytes())
    }

    @Test fun voiceShorterThanAMomentOrCancelledIsDropped() {
        val chat = openChat()
        val before = lastId()
        // The first recording is released at once, the second is held 700 ms and then cancelled;
        // neither may leave a file, a message or a voice attachment.
        val short = holdMic(chat, ByteArray(512))
        touch(chat.findViewById(R.id.btnMic), MotionEvent.ACTION_UP)
        val cancelled = holdMic(chat, ByteArray(512))
        Thread.sleep(700)
        touch(chat.findViewById(R.id.btnMic), MotionEvent.ACTION_CANCEL)
        idle()
        assertFalse(short.exists() || cancelled.exists())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.recordBar).visibility)
        assertEquals(before, lastId())
        assertTrue(server.state.locked { server.state.attachments.values.none { it.kind == "voice" } })
    }

    @Test fun videoNoteResultIsUploadedAndSent() {
        val chat = openChat()
        val before = lastId()
        val mic = chat.findViewById<View>(R.id.btnMic)
        // a tap switches the mic to video notes, a hold opens the recorder
        touch(mic, MotionEvent.ACTION_DOWN); touch(mic, MotionEvent.ACTION_UP)
        assertEquals("Режим: видеокружок", ShadowToast.getTextOfLatestToast())
        // A 400 ms hold in that mode starts VideoNoteActivity instead of audio recording.
        touch(mic, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        touch(mic, MotionEvent.ACTION_UP)
        val clip = File(app.cacheDir, "video_note_1.mp4").apply { writeBytes(ByteArray(4096) { 7 }) }
        val request = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals("ru.tellenor.messenger.ui.VideoNoteActivity", request.component!!.className)
        // The recorder's answer carries the clip's path and a 4200 ms duration, which the server
        // record must repeat.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("path", clip.path).putExtra("duration", 4200))
        waitFor("video note on the server") { newMessage(before) != null }
        val note = files(newMessage(before)!!).single()
        assertEquals(listOf("video_note", "video/mp4", 4200), listOf(note.kind, note.mime, note.durationMs))
        assertEquals(4096, note.data.size)
    }

    @Test fun photosArePagedWithCounterAndZoomAndVideoIsDownloadedAndPlayed() {
        login()
        val video = ByteArray(3000) { 3 }
        runBlocking {
            val ids = listOf(
                Api.upload(1, picture("p1.png", 300, 200), "photo", "image/png", null, 300, 200, null)!!.id,
                Api.upload(1, File(app.cacheDir, "clip.mp4").apply { writeBytes(video) }, "video", "video/mp4", null, null, null, 2000)!!.id,
                Api.upload(1, picture("p2.png", 200, 300), "photo", "image/png", null, 200, 300, null)!!.id,
            )
            Api.sendMessage(1, "Фото с объекта", "uuid-media", null, null, null, ids)
        }
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.intent(app, 1, null, null)).setup().get()
        val id = lastId()
        waitFor("bubble") { runCatching { bubble(chat, id) }.isSuccess }
        val tiles = bubble(chat, id).itemView.find<GridLayout>()!!
        // the second photo (third tile) opens the photos only, at its place
        tiles.getChildAt(2).performClick()
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val counter = viewer.findViewById<TextView>(R.id.tvCounter)
        // The viewer pages through photos only, so the second photo shows as 2 of 2.
        assertEquals("2 / 2", counter.text)
        val pager = viewer.findViewById<ViewPager2>(R.id.pager)
        pager.currentItem = 0
        idle()
        assertEquals("1 / 2", counter.text)
        // a double tap zooms in and stops paging, another fits the picture back
        val photo = pager.laidOut().find<ZoomImageView>()!!
        // Down at 0, up at 50, down at 150, up at 200 ms: the second tap falls well inside the
        // usual double-tap timeout.
        fun doubleTap(at: Long) = listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
            .forEach { (t, a) -> photo.dispatchTouchEvent(MotionEvent.obtain(at, at + t, a, 500f, 500f, 0)) }
        doubleTap(SystemClock.uptimeMillis())
        assertFalse(pager.isUserInputEnabled)
        // Starting a second later keeps this pair from chaining onto the first one.
        doubleTap(SystemClock.uptimeMillis() + 1000)
        assertTrue(pager.isUserInputEnabled)
        // the video tile downloads the clip and plays it
        tiles.getChildAt(1).performClick()
        val player = Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val vv = player.findViewById<View>(R.id.root).find<VideoView>()!!
        waitFor("downloaded") { shadowOf(vv).videoPath != null }
        assertArrayEquals(video, File(shadowOf(vv).videoPath).readBytes())
        // The shadow VideoView never prepares on its own, so the test fires onPrepared, which
        // starts playback.
        shadowOf(vv).onPreparedListener.onPrepared(android.media.MediaPlayer())
        assertTrue(vv.isPlaying)
    }
}
