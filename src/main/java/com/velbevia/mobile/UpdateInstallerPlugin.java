/*
 * Exposes a single plugin call that checks a cache file name, wraps the file in a content URI and
 * passes it to an ACTION_VIEW intent; the call resolves once the intent starts, not when
 * installation finishes.
 */
package com.velbevia.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Installs a downloaded APK via Android's package installer intent. The APK
 * must already exist in the app's cache directory under the given {@code fileName}.
 */
@CapacitorPlugin(name = "UpdateInstaller")
public class UpdateInstallerPlugin extends Plugin {

  @PluginMethod
  public void install(PluginCall call) {
    String fileName = call.getString("fileName");
    if (fileName == null || fileName.isEmpty()) {
      call.reject("Missing 'fileName' parameter");
      return;
    }

    Context ctx = getContext();
    File cacheDir = ctx.getCacheDir();
    File apkFile = new File(cacheDir, fileName);
    // Canonical paths resolve '..' and symlinks, so a name such as '../x.apk' lands outside the
    // cache and is refused before the existence check.
    if (!isInsideDirectory(cacheDir, apkFile)) {
      call.reject("Invalid 'fileName' parameter");
      return;
    }
    if (!apkFile.exists()) {
      call.reject("APK file not found: " + apkFile.getAbsolutePath());
      return;
    }

    try {
      // The authority is the package name plus '.fileprovider'; getUriForFile throws if no
      // provider with that authority covers the file, and the catch below turns that into a
      // rejection.
      Uri apkUri = FileProvider.getUriForFile(
        ctx,
        ctx.getPackageName() + ".fileprovider",
        apkFile
      );

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      // NEW_TASK lets a non-activity context start the activity; the read grant lets the installer
      // open the content URI.
      intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
      ctx.startActivity(intent);

      JSObject ret = new JSObject();
      ret.put("started", true);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("Failed to launch install intent: " + e.getMessage(), e);
    }
  }

  private static boolean isInsideDirectory(File dir, File file) {
    try {
      String base = dir.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The trailing separator keeps a sibling such as '/cache2/a.apk' from matching base
      // '/cache'; a name that resolves to the directory itself also fails.
      return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }
}
