/*
 * Renders chosen pages of a PDF file into image files on the IO dispatcher and returns file info
 * for each image written. pdfToImages makes sure the PDFBox resource loader is ready, loads the
 * document, takes a per-page scale from getPdfScale, renders each page to a bitmap and hands it to
 * imageResize under a page-numbered path. The document is closed, and each rendered bitmap
 * recycled, whether or not the work succeeds.
 */
package com.evbetra.m4kiosk.helpers

import android.graphics.Bitmap
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.ImageType
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.rendering.RenderDestination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val logger = getLogger("pdf")

/**
 * Fits the media box inside wMax by hMax, then lets the minimum bounds win, so the result meets
 * both wMin and hMin even if it then exceeds a maximum. Example: a 612x792 page with max 1200x1200
 * gives min(1.96, 1.52) = 1.52, and with wMin = hMin = 0 the minimum scale is 0, so 1.52 stands.
 */
private fun getPdfScale(pdfDoc: PDDocument, pageIndex: Int, options: ImageResizeOptions): Float {
    val logger = getLogger("calculatePdfScale")
    val page = pdfDoc.getPage(pageIndex)
    val rect = page.mediaBox
    val docWidth = rect.width
    val docHeight = rect.height
    logger.debug("Original PDF size: width=$docWidth height=$docHeight")

    val scaleToWMax = options.wMax / docWidth
    val scaleToHMax = options.hMax / docHeight
    val scaleToMax = minOf(scaleToWMax, scaleToHMax)
    logger.debug("scaleToWMax=$scaleToWMax scaleToHMax=$scaleToHMax scaleToMax=$scaleToMax")

    val scaleToWMin = options.wMin / docWidth
    val scaleToHMin = options.hMin / docHeight
    val scaleToMin = maxOf(scaleToWMin, scaleToHMin)
    logger.debug("scaleToWMin=$scaleToWMin scaleToHMin=$scaleToHMin scaleToMin=$scaleToMin")

    return maxOf(scaleToMax, scaleToMin)
}

suspend fun waitPDFBoxReady() {
    logger.debug("waitPDFBoxReady")
    // Returns at once if already ready; otherwise starts init and polls up to ten times, one
    // second apart, before throwing.
    if (PDFBoxResourceLoader.isReady()) return
    PDFBoxResourceLoader.init(getContext())
    for (i in 0 until 10) {
        if (PDFBoxResourceLoader.isReady()) break
        logger.debug("waitPDFBoxReady waiting ${i + 1}/10")
        delay(1000)
    }
    if (!PDFBoxResourceLoader.isReady()) {
        logger.warn("waitPDFBoxReady not ready")
        throw Exception("PDFBox not ready")
    }
}

suspend fun pdfToImages(path: String, pages: List<String>?, options: ImageResizeOptions): Array<FileInfo> = withContext(Dispatchers.IO) {
    logger.debug("pdfToImages $path $pages $options")
    var pdfDoc: PDDocument? = null
    try {
        val pdfFile = getFile(path)
        // A missing file, like any failure outside the per-page try, is caught by the outer catch
        // and rethrown as IllegalStateException.
        require(pdfFile.exists()) { "PDF file doesn't exist" }

        waitPDFBoxReady()
        val outputDir = options.dest?.let { getFile(it) } ?: pdfFile.parentFile
        logger.debug("pdfToImages outputDir=$outputDir")
        outputDir.mkdirs()

        pdfDoc = PDDocument.load(pdfFile)

        // Page numbers arrive as 1-based strings, so "3" becomes index 2. Out-of-range numbers are
        // dropped, duplicates stay and render again, and a non-numeric entry makes toInt throw and
        // aborts the whole conversion. Null or empty renders every page.
        val pagesToProcess = if (!pages.isNullOrEmpty()) {
            pages.map { it.toInt() - 1 }
                .filter { it >= 0 && it < pdfDoc.numberOfPages }
        } else {
            (0 until pdfDoc.numberOfPages).toList()
        }
        logger.debug("pdfToImages pagesToProcess=$pagesToProcess")

        val results = mutableListOf<FileInfo>()
        val destPath = options.getDest(path)
        val destExt = options.getExtension(destPath)
        logger.debug("pdfToImages destPath=$destPath destExt=$destExt")

        val pdfRenderer = PDFRenderer(pdfDoc)
        for (pageIndex in pagesToProcess) {
            val pageNumber = pageIndex + 1
            logger.debug("pdfToImages render pageNumber=$pageNumber")
            var pageBitmap: Bitmap? = null
            try {
                val scale = getPdfScale(pdfDoc, pageIndex, options)
                logger.debug("pdfToImages scale=$scale")
                // Puts the 1-based page number before the last extension: destPath "out/doc.png"
                // with ext png becomes "out/doc.3.png" for page 3.
                val pagePath = "${destPath.substringBeforeLast('.')}.$pageNumber.$destExt"
                logger.debug("pdfToImages pagePath=$pagePath")
                pageBitmap = pdfRenderer.renderImage(pageIndex, scale, ImageType.RGB, RenderDestination.VIEW)
                val bitmap = pageBitmap!!
                val pageOptions = options.copy(dest = pagePath, extension = destExt)
                val resultPath = imageResize(pagePath, bitmap, pageOptions)
                logger.debug("pdfToImages resultPath=$resultPath")
                val pageInfo = getFileInfo(resultPath)
                logger.debug("pdfToImages pageInfo=$pageInfo")
                results.add(pageInfo)
            } catch (e: Exception) {
                logger.error("PDF render failed pageIndex=$pageIndex ${e.message}")
            } finally {
                pageBitmap?.recycle()
            }
        }

        results.toTypedArray()
    } catch (e: Exception) {
        logger.error("PDF conversion failed", e)
        throw IllegalStateException("PDF conversion failed: ${e.message}", e)
    } finally {
        // Always close the PDF document to release resources
        logger.debug("pdfToImages close")
        pdfDoc?.close()
    }
}
