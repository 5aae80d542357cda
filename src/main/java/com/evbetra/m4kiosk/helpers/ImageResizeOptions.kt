package com.evbetra.m4kiosk.helpers

import kotlinx.serialization.Serializable

@Serializable
data class ImageResizeOptions(
    val dest: String? = null,
    val format: String? = null,
    val extension: String? = null,
    val quality: Int = 90,
    val wMin: Int = 0,
    val hMin: Int = 0,
    val wMax: Int = 1920,
    val hMax: Int = 1920,
) {
    /**
     * The largest scale that fits wMax by hMax, unless reaching wMin by hMin needs more.
     */
    fun calculateScale(w: Int, h: Int): Float {
        val scaleToMax = minOf(wMax.toFloat() / w, hMax.toFloat() / h)
        val scaleToMin = maxOf(wMin.toFloat() / w, hMin.toFloat() / h)
        return maxOf(scaleToMax, scaleToMin)
    }

    /**
     * With a dest folder, the path's file name inside it; else the path itself.
     */
    fun getDest(path: String): String = dest?.let { "$it/${path.substringAfterLast('/')}" } ?: path

    fun getExtension(path: String): String = if (isPng(format ?: extension ?: path)) "png" else "jpg"
}
