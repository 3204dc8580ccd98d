package com.valmetia.imemodule.utils

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * 解压ZIP文件到指定目录
 * @param destDir 目标目录
 * @return 目标目录下的文件列表
 */
fun ZipInputStream.extract(destDir: File): List<File> {
    var entry = nextEntry
    // Canonical paths resolve ".." and symlinks before the prefix check. The separator keeps a
    // sibling such as "/out2" from matching "/out".
    val canonicalDest = destDir.canonicalPath
    while (entry != null) {
        if (!entry.isDirectory) {
            val file = File(destDir, entry.name)
            val canonicalPath = file.canonicalPath
            // 防止条目路径逃逸出目标目录
            if (canonicalPath.startsWith(canonicalDest + File.separator)) {
                // An entry may come before its folder's own entry, or have none.
                file.parentFile?.mkdirs()
                // copyTo stops at the end of the current entry.
                FileOutputStream(file).use { copyTo(it) }
            } else {
                throw SecurityException()
            }
        } else {
            val dir = File(destDir, entry.name)
            dir.mkdirs()
        }
        entry = nextEntry
    }
    // Lists only top-level children. Returns an empty list if destDir is not a directory.
    return destDir.listFiles()?.toList() ?: emptyList()
}
