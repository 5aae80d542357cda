/*
 * Maps short path strings onto device directories and runs file, archive, HTTP and asset
 * operations on them. Every string overload passes through getFile first, which picks a base
 * directory from the first path segment; the File overload of each operation then does the work on
 * the IO dispatcher. Assets and HTTP URLs become pseudo paths under "/@assets", "/@http" and
 * "/@https", and only read turns these back into asset or network reads; other operations treat
 * them as plain absolute paths. copyAssets and unzip reuse getFile and mkdir to build their output
 * trees.
 */
package com.evbetra.m4kiosk.helpers

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun getFile(path :String) :File {
    val logger = getLogger("getFile")
    logger.debug("path="+path)
    // With limit 2 only the first '/' splits, so "www/a/b.png" gives zone "www" and rest
    // "a/b.png", and a string with no slash, such as "notes", leaves rest null and the result is
    // the base directory itself.
    val parts = path.split('/', limit = 2)
    val zone = parts.get(0)
    val rest = parts.getOrNull(1)
    val dir =
        when (zone) {
            ".", "www" -> if (zone == ".") 
                getRelativeDir() 
            else
                File(getRelativeDir(),"www")
             
            "@data" -> Environment.getDataDirectory()
            "@assets" -> File("/@assets")
            "@storage" -> Environment.getExternalStorageDirectory()
            "@cache" -> getCacheDir()
            "@root" -> Environment.getRootDirectory()
            "@boot" -> File("/storage/emulated/0/init.d")
            "http:" -> File("/@http")
            "https:" -> File("/@https")
            "" -> File("/")
           else -> File(getRelativeDir(), zone)
        }
   
   return if ( rest == null) dir else  File(dir, rest)
    
}


/**
 * Throws when getExternalFilesDir returns null, so every relative or "www" path fails with
 * "no-relative-dir" rather than resolving somewhere else.
 */
private fun getRelativeDir() :File {
    val dir  = context.getExternalFilesDir(null)
    if (dir == null) throw Exception("no-relative-dir")
    if (!dir.exists()) dir.mkdirs()
    return dir
}

private fun getCacheDir() :File {
    val dir = context.getCacheDir()
    if (!dir.exists()) dir.mkdirs()
    return dir
}

suspend fun getFileInfo(file: String): FileInfo   {
    return getFileInfo(getFile(file))
}

/**
 * A missing path returns a sentinel with empty type and mime, size -1 and zero times, instead of
 * throwing. Times are epoch milliseconds from the file system's basic attributes.
 */
suspend fun getFileInfo(file: File): FileInfo = withContext(Dispatchers.IO) {
    var mimeType = "application/octet-stream"
    val logger = getLogger("getFileInfo")
    logger.debug("file="+file.absolutePath)
    val file_path = file.absolutePath
    
    if (file.exists()) {
        val type = if (file.isFile) "file" else "dir"
       
        val path = file.toPath()
        val attribs = Files.readAttributes(path, BasicFileAttributes::class.java)
        val size =  attribs.size()
        val atimeMs = attribs.lastAccessTime().toMillis()
        val mtimeMs = attribs.lastModifiedTime().toMillis()
        val ctimeMs = attribs.creationTime().toMillis()

        if (file.isFile) {
            try {
                val file_ext = file.extension.lowercase()
                // Unknown extensions make the lookup return null, so the default
                // "application/octet-stream" is kept.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file_ext) ?: mimeType
            } catch (e: Exception) {
                logger.warn("getFileInfo mimeType ${file.absolutePath}: ${e.message}")
            }
        } else {
            mimeType = "directory"
        }
        var width: Int? = null
        var height: Int? = null
        if (mimeType.startsWith("image/")) {
            try {
                val opts = BitmapFactory.Options()
                // Only the image header is parsed, so width and height are read without allocating
                // the bitmap.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.absolutePath, opts)
                width = opts.outWidth
                height = opts.outHeight
            } catch (e: Exception) {
                logger.warn("getFileInfo image size ${file.absolutePath}: ${e.message}")
            }
        }
        FileInfo(type, file_path, mimeType, size, atimeMs, mtimeMs, ctimeMs, width, height)
    } else {
        FileInfo("", file_path, "", -1, 0L, 0L, 0L, null, null)
    }
}


suspend fun mkdir(file: String): Boolean?  {
    return mkdir(getFile(file))
}
    
/**
 * Returns the mkdirs result (true or false) when the path is missing, null when it is already a
 * directory, and throws when it exists as a non-directory.
 */
suspend fun mkdir(file: File): Boolean? = withContext(Dispatchers.IO) {
    val logger = getLogger("mkdir")
    logger.debug("file="+file.path)
    if (!file.exists()) file.mkdirs()
    else { 
        if (!file.isDirectory) throw  Exception("${file} is not a directory")
        else null
    }
}

suspend fun ls(dir: String,  recursive: Boolean = false): List<String> {
    return ls(getFile(dir), recursive)
}

/**
 * Recursive mode walks breadth first and returns paths relative to dir, sorted. For example, a/
 * holding b.txt gives "a" and "a/b.txt". Non-recursive mode returns bare names in listFiles order,
 * unsorted.
 */
suspend fun ls(dir: File,  recursive: Boolean = false): List<String> = withContext(Dispatchers.IO) {
    val logger = getLogger("ls")
    logger.debug("dir=${dir.path} recursive=${recursive}")
    if (!dir.isDirectory) throw FileNotFoundException("${dir} is not a directory")
    if (recursive) {
        val paths = ArrayList<String>()
        val queue = ArrayDeque<File>()
        queue.add(dir)

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // listFiles returns null for an unreadable directory, which is then skipped without
            // failing the walk.
            current.listFiles()?.forEach { f: File ->
                val p :String = f.toRelativeString(dir)
                paths.add(p)
                if (f.isDirectory) queue.add(f)
            }
        }
        paths.sorted()
    } else {
        dir.listFiles()?.map { f : File -> f.name } ?: emptyList()
    }
}

suspend fun cp(from: String, to: String): Boolean {
    return cp(getFile(from), getFile(to))

}

suspend fun cp(from: File, to: File): Boolean = withContext(Dispatchers.IO) {
    val logger = getLogger("cp")
    logger.debug("from=${from.path} to=${to.path}")
    // Overwrites existing targets. The default error handler rethrows, so failures surface as
    // exceptions and a normal return is true.
    from.copyRecursively( to, true)
}

suspend fun mv(from: String, to: String): Boolean {
    return mv(getFile(from), getFile(to))
}

suspend fun mv(from: File, to: File): Boolean = withContext(Dispatchers.IO) {
    val logger = getLogger("mv")
    logger.debug("from=${from.path} to=${to.path}")
    // renameTo reports failure by returning false rather than throwing.
    from.renameTo(to)
}



suspend fun rm(path: String): Boolean {
    return rm(getFile(path))
}

suspend fun rm(file: File): Boolean = withContext(Dispatchers.IO) {
    val logger = getLogger("rm")
    logger.debug("file="+file.path)
    // Keeps deleting past a failed entry and returns false if anything remained.
    file.deleteRecursively()
}



suspend fun download(url: String, dest: String): Long  {
    return download(url, getFile(dest))
}


/**
 * Returns the byte count from copyTo, because a try/finally yields the try block's last value. The
 * destination's parent must already exist. An HTTP error status makes conn.inputStream throw
 * before dest is opened.
 */
suspend fun download(url: String, dest: File): Long = withContext(Dispatchers.IO) {
    val logger = getLogger("download")
    logger.debug("url=${url} dest=${dest}")
    val conn = URL(url).openConnection() as HttpURLConnection
    var input: InputStream? = null
    var output: OutputStream? = null
    try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        // A 15 s connect timeout and a 300 s read timeout apply per blocking read, not to the
        // whole transfer.
        conn.readTimeout = 300000
        input = conn.inputStream
        output = FileOutputStream(dest)

        input.copyTo(output) // output scritto in streaming
    } finally {
        // close input and output
        input?.close()
        output?.close()
        conn.disconnect()
    }
}

/**
 * Blocks the calling thread. read calls it from inside its IO-dispatcher block. The body is
 * decoded as UTF-8, the default of Kotlin's bufferedReader.
 */
@Throws(IOException::class)
fun readHttp(url: String): String {
    val logger = getLogger("readHttp")
    logger.debug("url="+url)
    val conn = URL(url).openConnection() as HttpURLConnection
    var input: InputStream? = null
    return try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        input = conn.inputStream

        val r = input.bufferedReader().readText()
        logger.debug("readHttp ${url} length=${r.length}")
        r
    } finally {
        input?.close()
        conn.disconnect()
    }
}

// Read a file content
suspend fun read(path: String, encoding: String = "utf8"): String? {
    return read(getFile(path), encoding)
}

/**
 * Returns null for a missing regular file. For pseudo paths the encoding argument is ignored and
 * assets and HTTP bodies are always returned as text.
 */
suspend fun read(file: File, encoding: String = "utf8"): String? = withContext(Dispatchers.IO) {
    
    val logger = getLogger("read")
    logger.debug("file="+file.path+" encoding="+encoding)
    if (file.path.startsWith("/@")) {
        // Dropping the leading '/' turns "/@https/host/p" into zone "@https" and rest "host/p". A
        // bare "/@assets" has no second part, so the destructuring throws.
        val (zone, rest) = file.path.slice(1..file.path.length-1).split("/", limit=2)
        logger.debug("read @ ${zone} ${rest}")
        when (zone) {
            "@assets" -> readAsset(rest)
            "@http" -> readHttp("http://${rest}")
            "@https" -> readHttp("https://${rest}")
            else -> throw Exception("unknown \"${zone}\" \"${rest}\"")
        }
    } else {
        if (file.exists()) {
            val path = file.toPath()
            val bytes = Files.readAllBytes(path)
            // The check is case-insensitive. Any value other than "base64" falls back to UTF-8.
            if (encoding.lowercase() == "base64") {
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } else {
                String(bytes, Charsets.UTF_8)
            }
        } else  null
    }
}

// Write to a file
suspend fun write(file: String, content: String, encoding: String = "utf8", append: Boolean = false, isLog: Boolean = true): Long {
    return write(getFile(file), content, encoding, append, isLog)
    
}

/**
 * Returns the file's total length after the write, not the bytes written. Appending 5 bytes to a
 * 10-byte file returns 15. Any failure, including invalid base64, is logged when isLog is set and
 * rethrown unchanged.
 */
suspend fun write(
    file: File,
    content: String,
    encoding: String = "utf8",
    append: Boolean = false,
     isLog: Boolean = true
): Long = withContext(Dispatchers.IO) {
    val logger = getLogger("write")
    if (isLog) logger.debug("file="+file+" content="+content.length+" encoding="+encoding+" append="+append)
    val path = file.toPath()
    try {
        if (isLog) logger.debug("write path " + path)
        val parent = file.parentFile
        // Missing parent directories are created so that Files.write can open the path.
        parent?.mkdirs()

        val bytes: ByteArray = if (encoding.lowercase() == "base64") {
            Base64.decode(content, Base64.NO_WRAP)
        } else {
            content.toByteArray(Charsets.UTF_8)
        }
       
        if (append) {
            if (isLog) logger.debug("write append " + path)
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } else {
            if (isLog) logger.debug("write replace " + path)
            // TRUNCATE_EXISTING together with CREATE replaces old content, so a shorter write
            // leaves no trailing bytes.
            Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        }

        if (isLog) logger.debug("write ended " + path)
        val size = if (file.exists()) file.length() else 0L
        if (isLog) logger.debug("write ${path} size ${size}")
        size
    } catch (e: Exception) {
        if (isLog) logger.error("write error " + file.path, e)
        throw (e)
    }
}

suspend fun zip(sourceDir: String, zipFile: String? = null, uncompressed: Boolean = false) {
    val sourceDir_ = getFile(sourceDir)
    val zipFile_ = if (zipFile != null) getFile(zipFile) else null
    zip(sourceDir_, zipFile_, uncompressed)
}
/**
 * Source checks throw Error, which the catch(Exception) does not wrap. Other failures are rethrown
 * as a new Exception carrying only the message.
 */
suspend fun zip(sourceDir: File, zipFile: File? = null, uncompressed: Boolean = false) = withContext(Dispatchers.IO) {
    val logger = getLogger("zip")
    try {
        logger.debug("sourceDir=" + sourceDir.absolutePath + " zipFile=" + (zipFile?.absolutePath) + " uncompressed=" + uncompressed)
        if (!sourceDir.isDirectory) throw Error("source must be a directory")
        zipFile?.parentFile?.mkdirs()

        // Without zipFile the archive goes inside the source directory. "/x/photos" gives
        // "/x/photos/photos.zip". The absolute path has an empty first segment, so getFile keeps
        // it as it is.
        val output = zipFile ?: getFile(sourceDir.absoluteFile.toString()+"/"+sourceDir.name+".zip")
        logger.debug("zip outputFile=" + output.absolutePath)

        ZipOutputStream(FileOutputStream(output)).use { zos ->
            if (uncompressed) zos.setLevel(Deflater.NO_COMPRESSION)
            sourceDir.walkTopDown().forEach { file ->
                if (file == sourceDir || file == output) return@forEach
                val relativePath = file.relativeTo(sourceDir).path
                // Directory entries get a trailing "/" and carry no data. walkTopDown yields each
                // directory before its contents.
                val entryName = relativePath + if (file.isDirectory) "/" else ""
                val entry = ZipEntry(entryName)
                if (uncompressed && file.isFile) {
                    // STORED entries need size and CRC-32 set before writing
                    val crc = CRC32()

                    // This first pass only computes the CRC. The file is read again below to write
                    // the data.
                    FileInputStream(file).use { fis ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        var len: Int
                        while (fis.read(buf).also { len = it } != -1) {
                            crc.update(buf, 0, len)
                        }
                    }

                    entry.size = file.length()
                    entry.crc = crc.value
                    entry.method = ZipEntry.STORED
                }
                zos.putNextEntry(entry)

                if (file.isFile) {
                    FileInputStream(file).use { fis ->
                        fis.copyTo(zos)
                    }
                }

                zos.closeEntry()
            }
        }
    } catch (e: Exception) {
        logger.error("Error zip", e)
        throw(Exception("zip error: "+e.message))
    }
}


suspend fun unzip(zipFile: String, extractDir: String? = null) {
    val zipFile_ = getFile(zipFile)
    val extractDir_ = if (extractDir != null) getFile(extractDir) else null
    unzip(zipFile_, extractDir_)
}

/**
 * Defaults to extracting beside the archive. Existing files are overwritten. If destDir exists as
 * a plain file, mkdir throws and the error is wrapped.
 */
suspend fun unzip(zipFile: File, extractDir: File? = null) = withContext(Dispatchers.IO) {
    val logger = getLogger("unzip")
    try {
        logger.debug("zipFile=" +  zipFile.absolutePath + " extractDir=" + extractDir?.absolutePath)
        if (!zipFile.isFile) throw Error("no zip file")
        val destDir = extractDir ?: zipFile.parentFile
        logger.debug("unzip dir=" + destDir.absolutePath)
        mkdir(destDir)

        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                val outFile = File(destDir, entry.name)
                // skip entries that would land outside the target directory
                if (!outFile.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Archives may omit directory entries, so each file's parent is created before
                    // writing.
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fos ->
                        zis.copyTo(fos)
                    }
                }
                entry = zis.nextEntry
            }
        }
    } catch (e: Exception) {
        logger.error("Error unzip", e)
        throw(Exception("unzip error: "+e.message))
    }
}

/**
 * Recurses through the APK asset tree and mirrors it through getFile. Asset "www/index.html" lands
 * in the external files directory under www/index.html. Each level catches its own errors, so one
 * failing subtree is logged and its siblings still copy.
 */
suspend fun copyAssets(path: String = "") {
   val logger = getLogger("copyAssets")
   try {
        val assetManager = context.getAssets()
        logger.debug("copyAssets to " + path)
        val list = assetManager.list(path)

        // se lista vuota → file
        if (list == null || list.isNotEmpty()) {
            // The root call with "" creates no directory because the destination root is not one
            // of the asset paths.
            if (path!="") {
                val file = getFile(path)
                mkdir(file)
            }
            list?.forEach { file ->
                val fullPath = if (path.isEmpty()) file else "$path/$file"
                copyAssets(fullPath)
            }
        } else {
            copyAssetFile(assetManager, path)
        }
    } catch (e: Exception) {
        logger.error("Error copying path: " + path, e)
    }
}

/**
 * Relies on copyAssets having created the parent directory before recursing into it. An existing
 * output file is overwritten, and errors are logged, not thrown.
 */
private  fun copyAssetFile(assetManager: AssetManager, filename: String) {
   val logger = getLogger("copyAssetFile")
   try {
        logger.debug("assetManager=" + assetManager + " filename=" + filename)
        val outFile = getFile(filename)
        assetManager.open(filename).use { inStream ->
            FileOutputStream(outFile).use { outStream ->
                inStream.copyTo(outStream) 
            }
        }
    } catch (e: Exception) {
        logger.error("Error copying file: " + filename, e)
    }
}

/**
 * Lines are rejoined with "\n", so CRLF becomes LF and a trailing newline is dropped. A missing
 * asset returns "" rather than null, unlike read on a missing regular file.
 */
fun readAsset(fileName: String): String {
    val logger = getLogger("readAsset")
    logger.debug("fileName="+fileName)
    return try {
        context.assets.open(fileName)
            .use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    reader.lineSequence().joinToString("\n")
                }
            }
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
