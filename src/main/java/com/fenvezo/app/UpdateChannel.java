/*
 * Serves the JS update calls. playStatus and playUpdate report that store updates are not used
 * here. download checks the request and runs fetch on one background thread while progress events
 * go to JS. install passes the saved file to the system installer. fetch either reuses a matching
 * file or streams into a .part file, verifies it, renames it to update-<versionCode>.apk and
 * checks the package. install finds that same name by versionCode, so both calls must pass the
 * same versionCode. The downloading flag is shared by the calling thread and the worker, and the
 * worker clears it in finally.
 */
package com.fenvezo.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads and installs app updates by hand. Three security rules:
//
//   1. HTTPS, pinned host+path, file names restricted to *.apk under
//      /app/android/.
//   2. The bytes are hashed as they stream in and must match the given
//      sha256 before the file is renamed into place.
//   3. The package must carry this app's id and the expected versionCode.
final class UpdateChannel {

    /**
     * Every URL must start with this exact string; together with the ".." check in download it
     * keeps requests on this host and path.
     */
    private static final String ALLOWED_PREFIX = "https://www.app.example/app/android/";
    /**
     * 150 MiB, which is 157,286,400 bytes; fetch enforces it against both the declared length and
     * the running byte count.
     */
    private static final long MAX_BYTES = 150L * 1024 * 1024;

    private final AppUpdatePlugin plugin;
    // One download at a time; a second call while busy is turned away.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so that the worker thread's reset in finally is seen by later download calls made
     * on another thread.
     */
    private volatile boolean downloading;

    UpdateChannel(AppUpdatePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always reports supported as false, so callers take the website download path.
     */
    void playStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("supported", false);
        call.resolve(out);
    }

    void playUpdate(PluginCall call) {
        call.unavailable("This build updates from the website");
    }

    void download(PluginCall call) {
        String url = call.getString("url", "");
        // Missing arguments default to "", which fails the checks below instead of throwing;
        // lowercasing lets an uppercase digest still match the lowercase output of hex().
        String sha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
        Integer versionCode = call.getInt("versionCode");

        // Any failed condition rejects with INVALID before a thread is used; e.g.
        // ".../app/android/x.apk" with a 64-char hex hash and versionCode 42 passes, but the same
        // URL ending ".apk?x=1" does not.
        if (
            url == null ||
            !url.startsWith(ALLOWED_PREFIX) ||
            url.contains("..") ||
            !url.endsWith(".apk") ||
            !sha256.matches("[0-9a-f]{64}") ||
            versionCode == null ||
            versionCode <= 0
        ) {
            call.reject("Invalid update", "INVALID");
            return;
        }
        if (downloading) {
            call.reject("A download is already running", "BUSY");
            return;
        }
        // Set before the hand-off, so a second call that arrives before the worker starts is
        // turned away as BUSY.
        downloading = true;
        executor.execute(() -> {
            try {
                fetch(url, sha256, versionCode);
                JSObject out = new JSObject();
                out.put("versionCode", versionCode);
                call.resolve(out);
            } catch (Exception error) {
                // Every failure from fetch, including a checksum or package mismatch, reaches JS
                // as a DOWNLOAD rejection with the exception's message.
                call.reject(
                    error.getMessage() != null ? error.getMessage() : "Download failed",
                    "DOWNLOAD"
                );
            } finally {
                downloading = false;
            }
        });
    }

    void install(PluginCall call) {
        Integer versionCode = call.getInt("versionCode");
        // The file is found only by versionCode, so install must receive the versionCode that
        // download resolved with.
        File file = versionCode == null ? null : apkFile(versionCode);
        if (file == null || !file.isFile()) {
            call.reject("The update has not been downloaded", "MISSING");
            return;
        }
        Context context = plugin.getContext();
        JSObject out = new JSObject();

        // Installing packages needs the user's explicit, per-app opt-in on
        // Android 8+.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.getPackageManager().canRequestPackageInstalls()
        ) {
            // askPermission defaults to true; passing false lets the caller learn the permission
            // state without opening settings.
            boolean ask = Boolean.TRUE.equals(call.getBoolean("askPermission", true));
            if (!ask) {
                out.put("status", "permission");
                call.resolve(out);
                return;
            }
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())
            );
            try {
                // Resolves with status "permission" once the settings screen opens; the caller
                // must call install again after the user grants access.
                plugin.startActivityFrom(settings);
                out.put("status", "permission");
                call.resolve(out);
                return;
            } catch (ActivityNotFoundException ignored) {
                // No per-app settings screen; fall through to the plain
                // installer.
            }
        }

        // Share the package through the FileProvider, not a raw file: URI.
        Uri uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            file
        );
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/vnd.android.package-archive");
        // Without this flag the installer could not read the content URI.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            plugin.startActivityFrom(view);
        } catch (ActivityNotFoundException error) {
            call.reject("No installer found", "INSTALLER");
            return;
        }
        // "started" only means the installer screen was launched, not that installation finished.
        out.put("status", "started");
        call.resolve(out);
    }

    private File dir() {
        File cache = new File(plugin.getContext().getCacheDir(), "updates");
        // If the subdirectory cannot be created, the cache root is used instead, so the files then
        // sit beside other cache files.
        if (!cache.isDirectory() && !cache.mkdirs()) {
            return plugin.getContext().getCacheDir();
        }
        return cache;
    }

    private File apkFile(int versionCode) {
        // e.g. versionCode 42 gives updates/update-42.apk.
        return new File(dir(), "update-" + versionCode + ".apk");
    }

    private void fetch(String url, String sha256, int versionCode) throws Exception {
        File target = apkFile(versionCode);

        // Drop packages from older builds, keeping the current one.
        File[] olds = dir().listFiles();
        if (olds != null) {
            for (File old : olds) {
                // This also removes leftover .part files, because their names differ from the
                // target's.
                if (!old.getName().equals(target.getName())) old.delete();
            }
        }
        // A previous run may already have the right bytes.
        if (target.isFile() && sha256.equals(hashOf(target))) {
            checkPackage(target, versionCode);
            progress(target.length(), target.length());
            return;
        }
        // A file with wrong bytes is removed so the rename below can succeed.
        target.delete();

        File part = new File(dir(), target.getName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check instead of
        // leaving the pinned prefix.
        connection.setInstanceFollowRedirects(false);
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            // This is -1 when the server sends no length; then only the running count in the loop
            // limits the size, and progress events carry a total of -1.
            long total = connection.getContentLengthLong();
            if (total > MAX_BYTES) throw new IOException("The file is too large");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            long lastEmit = 0;
            try (
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(part)
            ) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Hashing each chunk as it is written means the digest covers exactly the
                    // bytes in the part file, with no second read.
                    digest.update(buffer, 0, read);
                    received += read;
                    if (received > MAX_BYTES) throw new IOException("The file is too large");
                    long now = SystemClock.uptimeMillis();
                    // Limits events to one per 250 ms of uptime; the first chunk emits because
                    // lastEmit starts at 0.
                    if (now - lastEmit > 250) {
                        lastEmit = now;
                        progress(received, total);
                    }
                }
            }
            if (!sha256.equals(hex(digest.digest()))) {
                throw new IOException("The download is damaged (checksum mismatch)");
            }
            // The rename happens only after the hash matches, so the target name never holds
            // unverified bytes; checkPackage still deletes it if the package is wrong.
            if (!part.renameTo(target)) throw new IOException("Cannot save the download");
            checkPackage(target, versionCode);
            // A final event with total equal to received marks completion, even when the server
            // sent no length.
            progress(received, received);
        } finally {
            connection.disconnect();
            // Runs on every path; after a successful rename the part file no longer exists, so
            // this only cleans up after failures.
            part.delete();
        }
    }

    private void checkPackage(File file, int versionCode) throws IOException {
        Context context = plugin.getContext();
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        // On API 28+ the long version code is read, and older devices read the int field. -1 marks
        // an unreadable archive and can never equal the positive versionCode.
        long got =
            info == null
                ? -1
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        if (
            info == null ||
            !context.getPackageName().equals(info.packageName) ||
            got != versionCode
        ) {
            // Deleting here keeps a mismatched file from being reused by the cached-hash path on a
            // later run.
            file.delete();
            throw new IOException("The download is not the expected app version");
        }
    }

    private void progress(long bytesReceived, long bytesTotal) {
        JSObject event = new JSObject();
        event.put("received", bytesReceived);
        event.put("total", bytesTotal);
        // Reaches JS listeners as downloadProgress with received and total.
        plugin.emit("downloadProgress", event);
    }

    private static String hashOf(File file) throws Exception {
        // Same chunked read as in fetch, used only to check a file already on disk.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // %02x formats each byte's unsigned value as two lowercase digits, e.g. -1 gives "ff" and
        // 10 gives "0a", so 32 bytes give the 64 characters that download checks for.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
