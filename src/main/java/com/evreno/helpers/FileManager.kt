/*
 * Builds, copies, moves and deletes audio files in a "Ringtones/<app_name>" folder on external
 * storage, with a "tmp" subfolder for working copies. The copy helpers stream bytes into tmp from
 * either an app raw resource, opened through the ContentResolver, or an external file, and they
 * create the folders first. The move and rename methods use File.renameTo to shift results between
 * tmp and the main folder. They ignore its boolean result, so a failed move is silent. Every path
 * is rebuilt from Environment and the app_name string on each call, so no state is kept between
 * calls, and most errors are logged rather than thrown.
 */
package com.evreno.helpers

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.evreno.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream

class FileManager {
    companion object {
        /**
         * mkdirs also creates any missing parents, and its boolean result is ignored.
         */
        private fun createDir(context: Context) {
            val file =
                File(Environment.getExternalStorageDirectory(), File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name))
            if (!file.exists()) file.mkdirs()
        }

        /**
         * The tmp folder sits inside the folder that createDir makes.
         */
        private fun createTmpDir(context: Context) {
            createDir(context)
            val file = File(Environment.getExternalStorageDirectory(), File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) +
                    File.separator + "tmp")
            if (!file.exists()) file.mkdirs()
        }

        /**
         * This only builds a path in the main folder and creates nothing on disk.
         */
        private fun createFile(context: Context, name: String): File {
            return File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) +
                    File.separator + name)
        }

        private fun createTmpFile(context: Context, name: String): File {
            return File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) +
                    File.separator + "tmp" + File.separator + name)
        }

        /**
         * This resolves to the same tmp location as createTmpFile.
         */
        private fun createFileSet(context: Context, name: String): File {
            return File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) +
                    File.separator + "tmp" + File.separator + name)
        }

        /**
         * Spaces become underscores, so "my song" gives tmp/my_song_crop.wav.
         */
        private fun createFileCrop(context: Context, name: String): File {
            return File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) +
                    File.separator + "tmp" + File.separator + name.replace(" ", "_") + "_crop.wav")
        }

        /**
         * This copies in 1024-byte chunks until read returns -1. Any exception is logged and
         * swallowed, so the caller still receives its target file, which may be partial or
         * missing.
         */
        private fun copyRaw(assetFileDescriptor: AssetFileDescriptor, toFile: File) {
            try {
                val buf = ByteArray(1024)
                val inputStream = assetFileDescriptor.createInputStream()
                val out = FileOutputStream(toFile)
                var len = inputStream.read(buf)
                while (len != -1) {
                    out.write(buf, 0, len)
                    len = inputStream.read(buf)
                }
                out.close()
                inputStream.close()
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
            }
        }

        /**
         * The loop is the same as copyRaw's but reads from a plain file, with the same
         * logging-only error handling.
         */
        private fun copyExt(inputFile: File, outFile: File) {
            try {
                val buf = ByteArray(1024)
                val fileInputStream = FileInputStream(inputFile)
                val out = FileOutputStream(outFile)
                var len = fileInputStream.read(buf)
                while (len != -1) {
                    out.write(buf, 0, len)
                    len = fileInputStream.read(buf)
                }
                out.close()
                fileInputStream.close()
            } catch (e: Exception) {
                Log.e("exceptionnew", "ERROR: $e")
            }
        }

        // Deletes only the entries directly inside the directory; the directory itself is kept.
        private fun deleteRec(path: File) {
            // listFiles returns null on I/O errors, which is why it is checked. delete() fails on
            // non-empty subdirectories, so only files and empty subfolders are removed.
            if (path.isDirectory && path.listFiles() != null) {
                for (child in path.listFiles()) child.delete()
            }
        }

        /**
         * Both names get ".wav" and stay inside tmp. The target path is returned whether or not
         * the rename succeeded.
         */
        fun rename(context: Context, from: String, to: String): String {
            val pathFrom = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) + File.separator + "tmp"
            val fromFile = File(pathFrom, "$from.wav")
            Log.e("exceptionnew", "from: ${fromFile.absolutePath}")
            val toFile = File(pathFrom, "$to.wav")
            fromFile.renameTo(toFile)
            return toFile.absolutePath
        }

        /**
         * This works like rename, but in the main folder and with ".mp3" on both names.
         */
        fun renameSamePath(context: Context, from: String, to: String): String {
            val pathFrom = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name)
            val fromFile = File(pathFrom, "$from.mp3")
            Log.e("exceptionnew", "Rename Same Path From: " + fromFile.absolutePath)
            val toFile = File(pathFrom, "$to.mp3")
            Log.e("exceptionnew", "Rename Same Path To: " + toFile.absolutePath)
            fromFile.renameTo(toFile)
            return toFile.absolutePath
        }

        /**
         * This checks only the main folder for "<fileName>.mp3".
         */
        fun fileExist(context: Context, fileName: String): Boolean {
            return createFile(context, "$fileName.mp3").exists()
        }

        /**
         * The fixed name record.mp3 is used. File.delete returns false when the file is missing
         * rather than throwing.
         */
        fun deleteRecord(context: Context) {
            val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) + File.separator + "record.mp3"
            val file = File(path)
            try {
                file.delete()
            } catch (e: Exception) {
                Log.e("exceptionnew", "Error Delete")
            }
        }

        /**
         * This moves a file from any path into the main folder. The new name has its spaces
         * underscored and ".mp3" appended whatever the source format, so "Ring One" becomes
         * Ring_One.mp3.
         */
        fun moveCrop(context: Context, from: String, name: String) {
            try {
                File(from).renameTo(createFile(context, "${name.replace(" ", "_")}.mp3"))
            } catch (e: Exception) {
                Log.e("exceptionnew", e.toString())
            }
        }

        /**
         * This is the same move as moveCrop, but it returns the target File even when renameTo
         * failed, so callers may check exists().
         */
        fun moveCropMM(context: Context, from: String, name: String): File {
            val fromFile = File(from)
            val toFile = createFile(context, "${name.replace(" ", "_")}.mp3")
            try {
                fromFile.renameTo(toFile)
            } catch (e: Exception) {
                Log.e("exceptionnew", e.toString())
            }
            return toFile
        }

        /**
         * The target also gets the ".mp3" extension, the same as in moveCrop.
         */
        fun moveCropWav(context: Context, from: String, name: String) {
            try {
                val fromFile = File(from)
                val toFile = createFile(context, "${name.replace(" ", "_")}.mp3")
                fromFile.renameTo(toFile)
                Log.e("exceptionnew", "Path 01: ${fromFile.absolutePath}")
                Log.e("exceptionnew", "Path 02: ${toFile.absolutePath}")
            } catch (e: Exception) {
                Log.e("exceptionnew", e.toString())
            }
        }

        /**
         * "/a/b/c.mp3" gives "c.mp3". Without a separator, lastIndexOf returns -1, drop(0) runs,
         * and the whole string comes back.
         */
        fun getName(filePath: String): String {
            return filePath.drop(filePath.lastIndexOf(File.separator) + 1)
        }

        /**
         * This clears the direct entries of tmp and keeps the folder.
         */
        fun deleteTmp(context: Context) {
            val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "Ringtones" + File.separator + context.getString(R.string.app_name) + File.separator + "tmp"
            deleteRec(File(path))
        }

        fun deleteFile(fileName: String) {
            val file = File(fileName)
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * "/music/My Tune.mp3" becomes "My Tune.mp3", then dropLast(4) leaves "My Tune", which
         * gives tmp/My_Tune_crop.wav. The step assumes a four-character extension such as ".mp3".
         */
        fun prepareForCropFromFile(context: Context, name: String): File {
            createTmpDir(context)
            val toFile = createFileCrop(context, name.drop(name.lastIndexOf(File.separator) + 1).dropLast(4))
            copyExt(File(name), toFile)
            return toFile
        }

        /**
         * When path is true, name is a file path that gets copied. When it is false, name is a raw
         * resource entry name. openAssetFileDescriptor throws FileNotFoundException for a missing
         * resource, and !! throws if it returns null.
         */
        @Throws(FileNotFoundException::class)
        fun createFileForCrop(context: Context, name: String, path: Boolean): File {
            createTmpDir(context)
            val toFile =
                createFileCrop(context, if (path) name.drop(name.lastIndexOf(File.separator) + 1).dropLast(4) else name)
            if (path) copyExt(File(name), toFile)
            else {
                val uri = Uri.parse("android.resource://${context.packageName}/raw/$name")
                val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")!!
                copyRaw(assetFileDescriptor, toFile)
            }
            return toFile
        }

        /**
         * The raw resource is copied to tmp as "<name>.mp3".
         */
        fun copyFileFromRaw(context: Context, name: String): File {
            createTmpDir(context)
            val toFile = createFileSet(context, "$name.mp3")
            val uri = Uri.parse("android.resource://${context.packageName}/raw/$name")
            val assetFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")!!
            copyRaw(assetFileDescriptor, toFile)
            return toFile
        }

        /**
         * The copy in tmp keeps the source's file name, extension included.
         */
        fun copyFileFromExternal(context: Context, name: String): File {
            createTmpDir(context)
            val toFile = createFileSet(
                context,
                name.drop(name.lastIndexOf(File.separator) + 1)
            )
            copyExt(File(name), toFile)
            return toFile
        }

        /**
         * The tmp folder is created, but the returned path lies in the main folder as
         * "<name>.wav", and no file is written.
         */
        fun createWavFile(context: Context, name: String): String {
            createTmpDir(context)
            val toFile = createFile(context, "$name.wav")
            Log.e("exceptionnew", "Create Path: " + toFile.absolutePath)
            return toFile.absolutePath
        }

        /**
         * This behaves exactly like createWavFile and returns a main-folder ".wav" path.
         */
        fun createWavFileCrop(context: Context, name: String): String {
            createTmpDir(context)
            val toFile = createFile(context, "$name.wav")
            Log.e("exceptionnew", "Create Path: " + toFile.absolutePath)
            return toFile.absolutePath
        }
    }
}
