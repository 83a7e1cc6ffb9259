/*
 * Tests the AppUpdate plugin: the Play calls, which report that they are unsupported, downloading
 * an APK with checksum, version and package checks, and installing it. serveApk builds a real APK
 * with the aapt tool and has the stub serve it at URL. A download is saved in the cache directory
 * as updates/update-17.apk, and install reads it from there. Install moves from MISSING, to asking
 * for the unknown-sources permission, to starting the installer.
 */
package com.fenvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String URL = "https://www.app.example/app/android/app.apk";
  private Host host;
  private File downloaded;

  @Before
  public void start() throws Exception {
    host = new Host();
    // Where a download of versionCode 17 is expected to land.
    downloaded = new File(host.app.getCacheDir(), "updates/update-17.apk");
  }

  /** An APK as aapt makes it, served by the stub at URL; returns its sha256. */
  private static String serveApk(String pkg) throws Exception {
    // Writes a minimal manifest with the given package and versionCode 17 and packages it; aapt
    // and the framework resources must exist on the machine at these paths.
    File dir = Files.createTempDirectory("apk").toFile();
    Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
      + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\"17\"/>");
    Process aapt = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml",
      "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/app.apk").inheritIO().start();
    // A nonzero exit from aapt fails the test before anything is served.
    assertEquals(0, aapt.waitFor());
    byte[] apk = Files.readAllBytes(new File(dir, "app.apk").toPath());
    Host.serve("apk/app.apk", apk);
    // Returns the lowercase hex SHA-256 of the served bytes, 64 characters long.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
  }

  private JSONObject call(String method, String options) throws Exception {
    return host.call("AppUpdate", method, options);
  }

  private JSONObject download(String sha256, int versionCode) throws Exception {
    return call("download", new JSONObject().put("url", URL).put("sha256", sha256).put("versionCode", versionCode).toString());
  }

  private String error(JSONObject answer) throws Exception {
    // Joins the error code and message with a space, for example "BUSY A download is already
    // running".
    return answer.getJSONObject("error").getString("code") + " " + answer.getJSONObject("error").getString("message");
  }

  @Test
  public void playStatusIsUnsupported() throws Exception {
    assertFalse(call("playStatus", "{}").getJSONObject("data").getBoolean("supported"));
  }

  @Test
  public void playUpdateIsUnavailable() throws Exception {
    assertEquals("UNAVAILABLE This build updates from the website", error(call("playUpdate", "{}")));
  }

  @Test
  public void downloadStreamsVerifiesAndReportsProgress() throws Exception {
    String sha256 = serveApk("com.fenvezo.app");
    // Registers a downloadProgress listener without waiting; progress events carry this callback
    // id.
    String listener = host.post("AppUpdate", "addListener", "{eventName: 'downloadProgress'}");
    // The checksum is sent in upper case and is still accepted; the answer echoes versionCode 17.
    assertEquals(17, download(sha256.toUpperCase(), 17).getJSONObject("data").getInt("versionCode"));
    assertTrue(downloaded.isFile());
    List<JSONObject> answers = host.answers();
    // The last payload is the download's answer, so the one before it is the last progress event,
    // where received and total both equal the file's size.
    JSONObject last = answers.get(answers.size() - 2);
    assertEquals(listener, last.getString("callbackId"));
    assertEquals(downloaded.length(), last.getJSONObject("data").getLong("received"));
    assertEquals(downloaded.length(), last.getJSONObject("data").getLong("total"));
    // A second download finds the same bytes in place and asks the host for nothing.
    new File(Host.SITE, "apk/app.apk").delete();
    assertTrue(download(sha256, 17).getBoolean("success"));
  }

  @Test
  public void downloadRejectsInvalidRequests() throws Exception {
    // A well-formed checksum of 64 hex characters.
    String sha256 = "ab".repeat(32);
    // Each entry overrides one field of otherwise valid options: plain http, a ".." path segment,
    // a query string, a short checksum, versionCode 0 and a null versionCode. Every one must be
    // rejected as INVALID.
    String[] invalid = {
      "{url: 'http://www.app.example/app/android/app.apk'}", "{url: 'https://www.app.example/app/android/../app.apk'}",
      "{url: '" + URL + "?x=1'}", "{sha256: 'abc'}", "{versionCode: 0}", "{versionCode: null}",
    };
    for (String change : invalid) {
      JSONObject options = new JSONObject().put("url", URL).put("sha256", sha256).put("versionCode", 17);
      JSONObject changed = new JSONObject(change);
      for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
        String key = keys.next();
        options.put(key, changed.get(key));
      }
      // The change string is the assertion message, naming the override that was not rejected.
      assertEquals(change, "INVALID Invalid update", error(call("download", options.toString())));
    }
  }

  @Test
  public void downloadFailsOnBusyDamagedOrWrongPackage() throws Exception {
    String sha256 = serveApk("com.other.app");
    String options = new JSONObject().put("url", URL).put("sha256", sha256).put("versionCode", 17).toString();
    // Posted without waiting, so this download is still running when the next call arrives and
    // gets BUSY.
    String first = host.post("AppUpdate", "download", options);
    assertEquals("BUSY A download is already running", error(call("download", options)));
    // The served APK declares com.other.app, so the first download fails the package check and
    // leaves no file behind.
    assertEquals("DOWNLOAD The download is not the expected app version", error(host.answer(first, "download")));
    assertFalse(downloaded.exists());
    // A checksum that does not match the served bytes is reported as damaged.
    assertEquals("DOWNLOAD The download is damaged (checksum mismatch)", error(download("00".repeat(32), 17)));
  }

  @Test
  public void installAsksForPermissionThenStartsTheInstaller() throws Exception {
    // Before any download the file is absent, so install answers MISSING.
    assertEquals("MISSING The update has not been downloaded", error(call("install", "{versionCode: 17}")));
    download(serveApk("com.fenvezo.app"), 17);
    // With askPermission false, install reports the missing permission but opens no settings page.
    assertEquals("permission", call("install", "{versionCode: 17, askPermission: false}").getJSONObject("data").getString("status"));
    assertNull(shadowOf(host.app).getNextStartedActivity());
    // By default install opens the unknown-sources settings page for this package.
    assertEquals("permission", call("install", "{versionCode: 17}").getJSONObject("data").getString("status"));
    Intent settings = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:com.fenvezo.app", settings.getAction() + " " + settings.getData());
    // Once installs are allowed, the installer gets a FileProvider content URI, the APK MIME type
    // and read permission on that URI.
    shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("started", call("install", "{versionCode: 17}").getJSONObject("data").getString("status"));
    Intent installer = shadowOf(host.app).getNextStartedActivity();
    assertEquals("content://com.fenvezo.app.fileprovider/updates/update-17.apk", installer.getDataString());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // With activity checking on and nothing resolving the installer intent, install answers
    // INSTALLER.
    shadowOf(host.app).checkActivities(true);
    assertEquals("INSTALLER No installer found", error(call("install", "{versionCode: 17}")));
  }
}
