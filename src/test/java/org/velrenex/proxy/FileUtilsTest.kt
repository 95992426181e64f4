/*
 * Tests the FileUtils helpers on the Robolectric application's files directory, and the equality
 * of Some and None. The bundle test shows that writeBundle returns deferred work. Nothing is
 * written until it is awaited, and readBundle returns the bundle only once.
 */
package org.velrenex.proxy

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun writableCheckNormalisingDeleteAndMegabytes() {
        assertTrue(FileUtils.isWritableDirectory(app.filesDir.path))
        // A missing path is judged by its nearest existing parent.
        assertTrue(FileUtils.isWritableDirectory(app.filesDir.path + "/missing/deeper"))
        // An empty path is not a writable directory.
        assertFalse(FileUtils.isWritableDirectory(""))
        // A leading and a trailing slash are added; null gives "/".
        assertEquals("/a/b/", FileUtils.normalizePath("a/b"))
        assertEquals("/", FileUtils.normalizePath(null))

        val file = File(app.filesDir, "old")
        file.writeText("x")
        // Deletes by name inside the app's files directory.
        FileUtils.deleteFile(app, "old")
        assertFalse(file.exists())
        // 5 × 1024 × 1024 = 5 242 880.
        assertEquals(5_242_880L, FileUtils.megabytesToBytes(5))
    }

    @Test
    fun bundleIsWrittenWhenSubscribedAndReadBackOnce() {
        val bundle = Bundle()
        bundle.putString("url", "http://example.com")
        val write = FileUtils.writeBundle(app, bundle, "state")
        // Until blockingAwait subscribes, the file does not exist.
        assertFalse(File(app.filesDir, "state").exists())
        write.blockingAwait()

        assertEquals("http://example.com", FileUtils.readBundle(app, "state")!!.getString("url"))
        // The first read consumes the file, so a second read gives null.
        assertNull(FileUtils.readBundle(app, "state"))
    }

    @Test
    fun someAndNoneEquality() {
        assertEquals(Some("a"), Some("a"))
        assertEquals(Some("a").hashCode(), Some("a").hashCode())
        assertEquals(Some(null), Some(null))
        assertNotEquals(Some("a"), Some("b"))
        // Some(null) holds a null but is not None.
        assertNotEquals(Some(null), None.NONE)
    }
}
