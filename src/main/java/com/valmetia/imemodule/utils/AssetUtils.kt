/*
 * Mirrors an asset file or asset directory tree from the APK into a folder on disk. copyFileOrDir
 * lists the asset path. An empty listing means a file, which is handed to copyFile; otherwise it
 * creates the matching folder and recurses into each child. Each call catches and prints its own
 * errors, so one failed entry leaves its siblings copying.
 */
package com.valmetia.imemodule.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmStatic

object AssetUtils {
    @JvmStatic
    fun copyFileOrDir(context: Context, parent: String, path: String, destParent: String, overwrite: Boolean) {
        val assetManager = context.assets
        try {
            val assets = assetManager.list(File(parent, path).path)
            // A file asset has no listed children, so it takes this branch.
            if (assets.isNullOrEmpty()) {
                copyFile(context, parent, path, destParent, overwrite)
            } else {
                val dir = File(destParent, path)
                if (!dir.exists()) dir.mkdirs()
                assets.forEach { copyFileOrDir(context, parent, File(path, it).path,  destParent,overwrite) }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun copyFile(context: Context, parentAssetPath: String, filename: String, destParent: String, overwrite: Boolean) {
        val assetManager = context.assets
        try {
            assetManager.open(File(parentAssetPath, filename).path).use { inputStream ->
                val newFile = File(destParent, filename)
                // An existing file is kept unless overwrite is set, and the destination's parent
                // folder must already exist.
                if(!newFile.exists() || overwrite) {
                    FileOutputStream(newFile).use { out ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (inputStream.read(buffer).also { read = it } != -1) {
                            out.write(buffer, 0, read)
                        }
                        out.flush()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
