package org.velrenex.proxy;

import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;

import io.reactivex.Completable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for files.
 */
public final class FileUtils {

  // Public download directory of the device.
  public static final String DOWNLOAD_DIRECTORY =
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

  /**
   * Checks whether the given path, or its nearest existing parent directory, is writable.
   * @param path String path to check.
   * @return boolean True if directory is writable.
   */
  public static boolean isWritableDirectory(String path) {
    // First make sure some path is specified.
    if (path == null || path.isEmpty()) {
      return false;
    }

    path = normalizePath(path);

    // Check if exists.
    String dir = "/";
    String temp = path;
    // Each pass climbs one directory, because the path always ends in '/'. For example, "/a/b/"
    // becomes "/a/b", then "/a", then "/a/" after normalizing.
    while (temp != null && !temp.isEmpty()) {
      temp = normalizePath(temp);
      File d = new File(temp);
      if (d.isDirectory()) {
        dir = temp;
        break;
      }
      // We go up to the next directory.
      int index = temp.lastIndexOf('/');
      if (index > 0) {
        temp = temp.substring(0, index);
      }
      else {
        // Once the path is down to "/x", the search stops and dir stays "/".
        break;
      }
      index = temp.lastIndexOf('/');
      if (index > 0) {
        temp = temp.substring(0, index);
      }
      else {
        break;
      }
    }

    // Check if writable.
    File f = new File(dir + "test" + ".txt");
    // The first probe is "test.txt", then "test-0.txt" through "test-99.txt". Only a name that
    // does not exist yet is created and then deleted.
    for (int i = 0; i < 100; i++) {
      if (!f.exists()) {
        try {
          if (f.createNewFile()) {
            f.delete();
          }
          // A false result from createNewFile still counts as writable. Only an IOException means
          // the directory is not writable.
          return true;
        }
        catch (IOException e) {
          return false;
        }
      }
      f = new File(dir + "test-" + i + ".txt");
    }
    // If every name is already taken, the answer comes from canWrite on "test-99.txt".
    return f.canWrite();
  }

  /**
   * Receiving a path and making sure it begins and ends with a slash.
   * @param path String path to check.
   * @return String Normalized path with slashes at the beginning and end.
   */
  public static String normalizePath(String path) {
    // Null or empty input becomes "/". For example, "a/b" becomes "/a/b/".
    if (path == null || path.length() == 0) {
      path = "/";
    }
    if (path.charAt(path.length()-1) != '/') {
      path += "/";
    }
    if (path.charAt(0) != '/') {
      path = "/" + path;
    }
    return path;
  }

  public static void deleteFile(Application application, String fileName) {
    final File file = new File(application.getFilesDir(), fileName);
    if (file.exists()) {
      file.delete();
    }
  }

  public static long megabytesToBytes(long megabytes) {
    // For example, 5 becomes 5,242,880. Inputs above 2^43 - 1 overflow a long.
    return megabytes * 1024L /* 1 Kilobyte */ * 1024L /* 1 Megabyte */;
  }

  public static Bundle readBundle(Application application, String fileName) {
    final File file = new File(application.getFilesDir(), fileName);
    FileInputStream fileInputStream = null;

    try {
      fileInputStream = new FileInputStream(file);
      final Parcel parcel = Parcel.obtain();
      // The file size is cast to int, so this assumes files under 2 GB.
      final int filesize = (int)fileInputStream.getChannel().size();
      final byte[] data = new byte[filesize];
      fileInputStream.read(data, 0, filesize);
      parcel.unmarshall(data, 0, filesize);
      parcel.setDataPosition(0);
      final Bundle bundle = parcel.readBundle(ClassLoader.getSystemClassLoader());
      bundle.putAll(bundle);
      parcel.recycle();
      return bundle;
    } catch (FileNotFoundException e) {
      Log.e("FileUtils", "Unable to read bundle from storage");
    } catch (IOException e) {
      Log.e("FileUtils", "Unable to read bundle from storage", e);
    } finally {
      // The file is deleted on success and on failure alike, so a stored bundle can be read only
      // once.
      file.delete();
      StreamUtils.closeQuietly(fileInputStream);
    }

    // Callers must handle null, which is returned when the file is missing or unreadable.
    return null;
  }

  public static Completable writeBundle(Application application, Bundle bundle, String fileName) {
    return Completable.fromAction(() -> {
      final File file = new File(application.getFilesDir(), fileName);
      FileOutputStream fileOutputStream = null;
      Parcel parcel = null;

      try {
        // Any existing file with this name is overwritten.
        fileOutputStream = new FileOutputStream(file);
        parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        fileOutputStream.write(parcel.marshall());
        fileOutputStream.flush();
        parcel.recycle();
      } catch (IOException e) {
        // Write errors are only logged and are never passed to the caller.
        Log.e("FileUtils", "Unable to write bundle to storage");
      } finally {
        StreamUtils.closeQuietly(fileOutputStream);
      }
    });
  }
}
