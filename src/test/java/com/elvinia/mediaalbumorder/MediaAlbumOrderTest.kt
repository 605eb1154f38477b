/*
 * Serves MediaAlbumOrder a fake media store and checks the album order it returns. Each bucket is
 * ranked by its newest item across images and video, with the camera bucket first.
 */
package com.elvinia.mediaalbumorder

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.elvinia.dragon.host
import com.elvinia.dragon.js
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The device's media store, holding the rows the test made. */
class MediaStoreProvider : ContentProvider() {
  /**
   * kind is compared with the queried URI's second path segment, images or video here.
   */
  private class Row(val kind: String, val bucket: String, val path: String, val modified: Long)

  private val rows = listOf(
    Row("images", "screens", "Pictures/Screenshots/", 300),
    Row("images", "camera", "DCIM/Camera/", 200),
    Row("images", "screens", "Pictures/Screenshots/", 100),
    Row("video", "movies", "Movies/", 250),
    Row("video", "camera", "DCIM/Camera/", 50),
  )

  /**
   * Returns bucket id and relative path for rows of the queried kind, newest first; projection,
   * selection and args are ignored.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    /**
     * The query fails unless the caller asks for newest-modified first, so the module's sort order
     * is checked too.
     */
    check(sortOrder == "${MediaStore.MediaColumns.DATE_MODIFIED} DESC")
    val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.RELATIVE_PATH))
    rows.filter { it.kind == uri.pathSegments[1] }.sortedByDescending { it.modified }
      .forEach { cursor.addRow(arrayOf(it.bucket, it.path)) }
    return cursor
  }

  override fun onCreate() = true

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaAlbumOrderTest {
  @Test
  fun bucketsComeNewestFirstWithTheCameraFirst() {
    // Registers the fake under MediaStore's authority so the module's queries land here; this is
    // done before host.start().
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    host.start()

    // The newest item in each bucket is screens 300, movies 250 and camera 200; camera still
    // leads, then screens and movies follow by recency.
    assertEquals(listOf("camera", "screens", "movies"), js("MediaAlbumOrder", "getAlbumOrder"))
  }
}
