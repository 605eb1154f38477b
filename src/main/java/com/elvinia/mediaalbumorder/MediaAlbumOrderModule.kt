/*
 * Exposes an async "getAlbumOrder" function that returns media-store bucket ids, newest first,
 * with the camera bucket moved to the front. readAlbumOrder queries images and then videos,
 * collecting bucket ids into an insertion-ordered set. It also remembers the first row whose path
 * looks like the camera folder. A query that fails with a security or runtime error is logged and
 * skipped, so the result may cover one media type or be empty.
 */
package com.elvinia.mediaalbumorder

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class MediaAlbumOrderModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MediaAlbumOrder")

    AsyncFunction("getAlbumOrder") { ->
      val context = appContext.reactContext ?: throw IllegalStateException("MediaAlbumOrder: React context unavailable")
      readAlbumOrder(context)
    }
  }

  private fun readAlbumOrder(context: Context): List<String> {
    // The linked set keeps each id at its first position, so a bucket first met in the video query
    // is placed after all image buckets.
    val orderedBucketIds = linkedSetOf<String>()
    // Moved to the front at the end: set [A, C, B] with camera C returns [C, A, B]; if it stays
    // null, the set order is returned unchanged.
    var cameraBucketId: String? = null
    val perUriCandidates = listOf(
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    )
    // Before Android 10 the full file path from DATA is read in place of the relative path.
    val relativePathColumn =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH
      else MediaStore.MediaColumns.DATA
    val sortColumn =
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) MediaStore.MediaColumns.DATE_MODIFIED
      else MediaStore.MediaColumns.DATE_TAKEN

    perUriCandidates.forEach { uri ->
      try {
        val projection = arrayOf(MediaStore.MediaColumns.BUCKET_ID, relativePathColumn)
        val sortOrder = "$sortColumn DESC"

        context.contentResolver.query(
          uri,
          projection,
          null,
          null,
          sortOrder
        )?.use { cursor ->
          val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
          val relativePathColumnIndex = cursor.getColumnIndexOrThrow(relativePathColumn)

          while (cursor.moveToNext()) {
            // Rows without a bucket id are skipped and add nothing to the order or the camera
            // check.
            val bucketId = cursor.getString(bucketIdColumn) ?: continue
            orderedBucketIds.add(bucketId)

            val path = cursor.getString(relativePathColumnIndex)
            if (path != null) {
              val normalizedPath = path.replace('\\', '/')
              // Relative paths end like "DCIM/Camera/", so trimming the slash gives a suffix
              // match. Full DATA paths such as "/storage/emulated/0/DCIM/Camera/a.jpg" hold the
              // folder in the middle, so a contains test is used there.
              val isCameraBucket =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  normalizedPath.trimEnd('/').endsWith("DCIM/Camera", ignoreCase = true)
                } else {
                  normalizedPath.contains("/DCIM/Camera/", ignoreCase = true)
                }
              // Only the first match is kept, which is the newest camera row of the image query if
              // images have one.
              if (cameraBucketId == null && isCameraBucket) {
                cameraBucketId = bucketId
              }
            }
          }
        }
      } catch (error: SecurityException) {
        // Permission may be missing
        Log.w("MediaAlbumOrder", "media-query-permission-denied uri=$uri", error)
      } catch (error: RuntimeException) {
        // Any other runtime failure for this URI is logged, and the loop goes on to the next media
        // type.
        Log.w("MediaAlbumOrder", "media-query-failed uri=$uri", error)
      }
    }

    // Return ordered list with Camera first
    return listOfNotNull(cameraBucketId) + orderedBucketIds.filterNot { it == cameraBucketId }
  }

}
