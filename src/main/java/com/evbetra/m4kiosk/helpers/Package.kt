/*
 * Wraps the Android PackageManager and Intent APIs to launch intents, list installed apps,
 * describe a package as JSON and pass an APK to the system installer. startIntent builds an Intent
 * from IntentOptions, turning flag names into bits through toFlags, which looks up Intent
 * constants by reflection. getPackageInfo builds a JSON object in which each optional section has
 * its own try, so a failing query only drops that key; findIntentFiltersForPackage fills its
 * intentFilters entry. installApk checks the archive, reads its package info, then hands a
 * FileProvider URI to an ACTION_VIEW activity.
 */
package com.evbetra.m4kiosk.helpers

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import com.evbetra.m4kiosk.kiosk.delayAutoRestart
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val logger = getLogger("package")


/**
 * Each name is turned from camelCase into upper snake case, then tried against Intent fields with
 * the prefixes FLAG_ACTIVITY_, FLAG_, FLAG_RECEIVER_ and FLAG_GRANT_, then with no prefix, and the
 * first field found wins. For example, "grantReadUriPermission" becomes GRANT_READ_URI_PERMISSION,
 * and the first match is FLAG_GRANT_READ_URI_PERMISSION. Unknown names are logged and skipped, so
 * an empty or all-unknown list returns 0.
 */
fun toFlags(flagNames: List<String>): Int {
  logger.debug("toFlags ${flagNames}")
  var result = 0
  for (flagName in flagNames) {
    // An underscore goes in only between a lowercase letter and an uppercase one, so a name
    // already written as NEW_TASK passes through unchanged.
    val flagSnakeCase = flagName
      .replace(Regex("([a-z])([A-Z])"), "$1_$2")
      .uppercase()
    var flagValue = tryGetFlag(flagName, "FLAG_ACTIVITY_$flagSnakeCase")
    if (flagValue == null) {
      flagValue = tryGetFlag(flagName, "FLAG_$flagSnakeCase")
      if (flagValue == null) {
        flagValue = tryGetFlag(flagName, "FLAG_RECEIVER_$flagSnakeCase")
        if (flagValue == null) {
          flagValue = tryGetFlag(flagName, "FLAG_GRANT_$flagSnakeCase")
          if (flagValue == null) {
            flagValue = tryGetFlag(flagName, flagSnakeCase)
          }
        }
      }
    }
    if (flagValue != null) {
      result = result or flagValue
    }
    else {
      logger.warn("toFlags not-found: ${flagName} (${flagSnakeCase})")
    }
  }
  logger.debug("toFlags result=${result}")
  return result
}

private fun tryGetFlag(flagName: String, fieldName: String): Int? {
  return try {
    // getField reads public fields only, and getInt(null) reads a static one; a missing field or a
    // non-int value throws, and the catch turns that into null.
    val value = Intent::class.java.getField(fieldName).getInt(null)
    logger.debug("toFlags add: ${flagName} (${fieldName}) -> ${value}")
    value
  } catch (ex: Exception) {
    null
  }
}


suspend fun startIntent(options: IntentOptions) {
  // Runs on the main dispatcher, and any exception, including "not-resolved", reaches the
  // suspended caller.
  withContext(Dispatchers.Main) {
    logger.debug("startIntent ${options.toJson()}")
    val intent = Intent(options.action)
    options.uri?.let {
      intent.setData(it)
    }
    // setDataAndType overwrites the data and the MIME type together, so a type given without a uri
    // leaves the intent with null data.
    options.type?.let {
      intent.setDataAndType(options.uri, it)
    }
    options.packageName?.let {
      intent.setPackage(it)
    }
    options.component?.let {
      intent.setComponent(it)
    }
    options.flagNames?.let {
      intent.setFlags(toFlags(it))
    }
    // setFlags replaces the whole value, so numeric flags, when present, discard the bits built
    // from flagNames.
    options.flags?.let {
      intent.setFlags(it)
    }
    options.categories?.let {
      for (category in it) {
        intent.addCategory(category)
      }
    }
    options.extras?.let {
      for ((key, value) in it) {
        // The listed types are cast to Serializable so one putExtra overload fits them all; Uri
        // and every other type are stored as their string form.
        intent.putExtra(key, when (value) {
          is String, is Int, is Long, is Float, is Double, is Boolean, is Array<*> -> value as Serializable
          is Uri -> value.toString()
          else -> value.toString()
        })
      }
    }
    val activity = getActivity()
    // A null result means no installed activity can handle the intent, so nothing is started and
    // the caller gets "not-resolved".
    if (intent.resolveActivity(activity.packageManager) != null) {
      activity.startActivity(intent)
    }
    else {
      logger.error("not resolved")
      throw Exception("not-resolved")
    }
  }
}


fun getInstalledPackages(): List<ApplicationInfo> {
  return getContext().packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
}


fun getInstalledPackageNames(): List<String> {
  return getInstalledPackages().map { it.packageName }
}


/**
 * Throws "not-found" only when the base application lookup fails; every later section swallows its
 * own error and leaves its key out.
 */
@Throws(Exception::class)
fun getPackageInfo(packageName: String): JsonObject {
  val pm = getContext().packageManager
  val ai = try {
    pm.getApplicationInfo(packageName, 0)
  } catch (ex: Exception) {
    throw Exception("not-found")
  }

  return buildJsonObject {
    put("packageName", packageName)
    put("appName", ai.loadLabel(pm).toString())
    put("category", ai.category)
    put("flags", ai.flags)
    put("dataDir", ai.dataDir)
    put("enabled", ai.enabled)
    try {
      val pi = pm.getPackageInfo(packageName, 0)
      put("versionName", pi.versionName)
      put("versionCode", pi.longVersionCode)
    }
    catch (ex: Exception) {}
    // Both flags come from a bit test on ai.flags; an updated system app has both bits set.
    put("isSystemApp", (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
    put("isUpdatedSystemApp", (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)

    try {
      val pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
      // Without GET_PERMISSIONS requestedPermissions is not filled in, so this third query is
      // needed; JsonNull marks an app that requests none.
      put("permissions", pi.requestedPermissions?.toJson() ?: JsonNull)
    }
    catch (ex: Exception) {}

    try {
      val pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      val activitiesPackageInfo = buildJsonArray {
        pi.activities?.forEach { activity ->
          val activityPackageInfo = buildJsonObject {
            put("package", activity.packageName)
            put("name", activity.name)
            put("exported", activity.exported)
          }
          add(activityPackageInfo)
        }
      }
      put("activities", activitiesPackageInfo)
    }
    catch (ex: Exception) {}

    try {
      val intent = Intent(Intent.ACTION_MAIN)
      intent.setPackage(packageName)
      // Lists the package's activities whose filters accept ACTION_MAIN, not only the one the
      // launcher shows.
      val mainActivities = pm.queryIntentActivities(intent, 0)
      val activitiesPackageInfo = buildJsonArray {
        mainActivities.forEach { activity ->
          val activityPackageInfo = buildJsonObject {
            put("package", activity.activityInfo.packageName)
            put("name", activity.activityInfo.name)
            put("exported", activity.activityInfo.exported)
          }
          add(activityPackageInfo)
        }
      }
      put("mainActivities", activitiesPackageInfo)
    }
    catch (ex: Exception) {}

    put("intentFilters", findIntentFiltersForPackage(packageName))
  }
}


/**
 * Returns one entry per activity with at least one matching filter; any failure in the outer query
 * yields an empty array, and a failure for one activity only empties that activity's filters.
 */
fun findIntentFiltersForPackage(packageName: String): JsonArray {
  return buildJsonArray {
    try {
      val pm = getContext().packageManager
      val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
      val intent = Intent(Intent.ACTION_MAIN)
      intent.setPackage(packageName)
      // Only filters that match ACTION_MAIN are returned, so filters for other actions on the same
      // activity are not reported. An explicit component would return no filter, so the package is
      // queried once and its matches are narrowed to each component.
      val resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
      packageInfo.activities?.forEach { activity ->
        // Create ComponentName for the activity
        val componentName = ComponentName(packageName, activity.name)
        val activityIntentFiltersArray = buildJsonArray {
          try {
            // Matches are paired to the activity by class name, so one activity can list several
            // filters.
            resolveInfos.filter { it.activityInfo.name == componentName.className }.forEach { resolveInfo ->
              resolveInfo.filter?.let { intentFilter ->
                val intentFilterInfo = buildJsonObject {
                  put("actions", intentFilter.actionsIterator()?.toJson() ?: JsonNull)
                  put("categories", intentFilter.categoriesIterator()?.toJson() ?: JsonNull)
                  put("schemes", intentFilter.schemesIterator()?.toJson() ?: JsonNull)
                  val authoritiesPackageFilter = buildJsonArray {
                    intentFilter.authoritiesIterator()?.let { authorities ->
                      authorities.forEach { authority ->
                        val authorityPackageFilter = buildJsonObject {
                          put("port", authority.port)
                          put("host", authority.host)
                        }
                        add(authorityPackageFilter)
                      }
                    }
                  }
                  put("authorities", authoritiesPackageFilter)
                  val pathsPackageFilter = buildJsonArray {
                    intentFilter.pathsIterator()?.let { paths ->
                      paths.forEach { path ->
                        add(path.path)
                      }
                    }
                  }
                  put("paths", pathsPackageFilter)
                }
                add(intentFilterInfo)
              }
            }
          }
          catch (ex: Exception) {}
        }

        // Only add activities with intent filters
        if (activityIntentFiltersArray.count() > 0) {
          val activityFilters = buildJsonObject {
            put("activity", activity.name)
            put("filters", activityIntentFiltersArray)
          }
          add(activityFilters)
        }
      }
    } catch (e: Exception) {
      // silent catch
    }
  }
}


@Throws(Exception::class)
fun installApk(apkPath: String) {
  logger.debug("installApk ${apkPath}")
  delayAutoRestart()
  val apkFile = getFile(apkPath)

  val activity = getActivity()
  val pm = activity.packageManager
  try {
    // Use ZipFile to check if the APK structure is valid
    java.util.zip.ZipFile(apkFile).use { zip ->
      val hasManifest = zip.getEntry("AndroidManifest.xml") != null
      val hasDex = zip.getEntry("classes.dex") != null
      if (!hasManifest) {
        throw Exception("no AndroidManifest.xml")
      }
      if (!hasDex) {
        throw Exception("no classes.dex")
      }
    }
    logger.debug("installApk zip ok")
  } catch (e: Exception) {
    logger.error("installApk error: ${e.message}", e)
    throw Exception("not-valid-apk: ${e.message}")
  }

  // getPackageArchiveInfo returns null when the system cannot parse the package, even if the zip
  // check passed.
  val packageInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, 0) ?:
    throw Exception("Invalid APK structure")

  logger.info("installApk packageName=${packageInfo.packageName} versionCode: ${packageInfo.longVersionCode}")

  val intent = Intent(Intent.ACTION_VIEW)
  // NEW_TASK allows the installer to start in its own task.
  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  val authority = "${activity.packageName}.fileprovider"
  // The authority must match a FileProvider this app declares, and the file must lie in one of its
  // configured paths, or getUriForFile throws.
  val uri = FileProvider.getUriForFile(activity, authority, apkFile)
  logger.debug("installApk startActivity uri=${uri}")
  intent.setDataAndType(uri, "application/vnd.android.package-archive")
  // Without this grant the installer could not read the content URI.
  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  activity.startActivity(intent)
}
