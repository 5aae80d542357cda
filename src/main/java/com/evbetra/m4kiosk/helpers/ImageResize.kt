/*
 * Resizes an image and writes it to disk as PNG or JPEG, returning the absolute path of the
 * written file. The path-based overload decodes the file into a bitmap and passes it to the bitmap
 * overload. That overload picks the output format and destination, checks the ranges, scales the
 * bitmap and compresses it to the file. Both run on the IO dispatcher and recycle the bitmap they
 * created in finally.
 */
package com.evbetra.m4kiosk.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun imageResize(path: String, options: ImageResizeOptions): String = withContext(Dispatchers.IO) {
  val logger = getLogger("imageResize")
  logger.debug("resize $path $options")
  var bitmap: Bitmap? = null;
  try
  {
    val file = getFile(path)
    if (!file.exists()) throw IllegalArgumentException("path file doesn't exist")
    bitmap = BitmapFactory.decodeFile(file.absolutePath)
    // decodeFile returns null for a file it cannot decode, so the !! then throws and the catch
    // below wraps it.
    return@withContext imageResize(file.absolutePath, bitmap!!, options)
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Exception){
    // Every failure but a cancellation, including argument checks, surfaces as
    // IllegalStateException with the cause kept.
    throw IllegalStateException("Image resize failed: ${e.message}", e)
  }
  finally {
    if (bitmap != null) {
      bitmap.recycle()
    }
  }
}

suspend fun imageResize(inputPath: String, inputBitmap: Bitmap, options: ImageResizeOptions): String = withContext(Dispatchers.IO) {
  val logger = getLogger("imageResize")
  logger.debug("resize ${inputBitmap.width}x${inputBitmap.height} $options")
  var destBitmap: Bitmap? = null;
  try {
    // Only the extension decides the format, taken from options.format, else options.dest, else
    // the input path; with format null and dest "out.PNG" the output is PNG.
    val realFormat = options.format ?: options.dest ?: inputPath
    val isPng = isPng(realFormat)
    val destPath = options.dest ?: inputPath
    var realPath = destPath;
    // Make the destination extension match the chosen output format
    if (isPng(realPath) != isPng){
      // For "photo.jpeg" with PNG chosen, the stem "photo" gives "photo.png"; a name with no dot
      // keeps the whole name as its stem.
      val stem = realPath.substringBeforeLast('.');
      realPath = if (isPng) "$stem.png" else "$stem.jpg"
    }
    val destFile = getFile(realPath)
    val quality = options.quality
    logger.debug("resize isPng=$isPng destPath=$realPath quality=$quality")
    val compressFormat = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    require(quality in 0..100) {"quality must be between 0 and 100"}

    val wInput: Int = inputBitmap.width
    val hInput: Int = inputBitmap.height
    logger.debug("resize wInput=$wInput hInput=$hInput")
    require(wInput > 0 && hInput > 0) {"Failed to detect input image dimensions"}

    val scale = options.calculateScale(wInput, hInput)
    logger.debug("resize scale=$scale")
    require(scale in 0.0f..9999.0f) {"scale must be between 0 and 9999"}

    // toInt truncates, so a 4000x3000 input at scale 0.25 gives 1000x750, while a very small scale
    // can give 0 and fail the checks below.
    val wDest = (wInput * scale).toInt()
    val hDest = (hInput * scale).toInt()
    logger.debug("resize wDest=$wDest hDest=$hDest")
    require(wDest in 1..9999) { "output width must be between 0 and 9999" }
    require(hDest in 1..9999) { "output height must be between 0 and 9999" }

    destBitmap = Bitmap.createScaledBitmap(inputBitmap, wDest, hDest, true)

    delay(200)

    FileOutputStream(destFile).use { fos ->
      delay(200)
      if (!destBitmap.compress(compressFormat, quality, fos)) {
        throw IOException("Failed to save resized image")
      }
      delay(200)
      fos.flush()
      delay(500)
    }
    logger.debug("resize destFile=${destFile.path}")

    destFile.absolutePath
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    throw IllegalStateException("Image resize failed: ${e.message}", e)
  }
  finally {
    if (destBitmap != null) {
      destBitmap.recycle()
    }
  }
}

fun isPng(name: String): Boolean {
  // The check ignores case, and a name with no dot is compared whole.
  return name.substringAfterLast('.').lowercase() == "png"
}
