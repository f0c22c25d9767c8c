/*
 * Lets the app update itself from an APK, driven over a Flutter method channel and carried out
 * with Android's download manager and package installer. The constructor registers a handler for
 * permission, settings, version and download calls. A valid download call stores the expected
 * hash, size and version code in fields and starts a worker thread. The worker runs downloadApk,
 * which reuses or enqueues a download job tracked in a private preferences file, polls it each
 * second while reporting progress over the channel, and calls verifyApk before returning the file.
 * The installer is then opened on the UI thread, and the busy flag keeps downloads to one at a
 * time.
 */
package app.updater;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ApkUpdater {
    private final Activity activity;
    private final MethodChannel channel;
    /**
     * Claimed by compareAndSet in the download call and cleared either after the installer launch
     * attempt or when the worker fails.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Written on the platform thread before the worker starts and read by verifyApk. While busy is
     * held, a second download call cannot overwrite them.
     */
    private String expectedSha256;
    private long expectedSize;
    private long expectedVersionCode;

    public ApkUpdater(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
        // The outer catch turns any exception thrown here, such as a failed getPackageInfo lookup,
        // into a generic "update" error.
        channel.setMethodCallHandler((call, result) -> {
            try {
                switch (call.method) {
                    case "permission":
                        result.success(canInstallApks());
                        break;
                    case "openPermission":
                        // Below Android O there is no per-app install setting to open, but the
                        // call still replies with a null success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                        }
                        result.success(null);
                        break;
                    case "version": {
                        PackageInfo info = activity.getPackageManager().getPackageInfo(
                                activity.getPackageName(),
                                0
                        );
                        Map<String, Object> value = new HashMap<>();
                        // Uses getVersionCode, so on Android P and later the full long code is
                        // returned.
                        value.put("code", getVersionCode(info));
                        value.put("name", info.versionName);
                        result.success(value);
                        break;
                    }
                    case "download": {
                        String url = call.argument("url");
                        String sha256 = call.argument("sha256");
                        Number size = call.argument("bytes");
                        Number code = call.argument("code");
                        // Rejects the request unless the URL passes isTrustedUrl, the hash is
                        // exactly 64 hex digits, the size is at least 1024 bytes and a version
                        // code is present. For example, a size of 512 fails here.
                        if (!isTrustedUrl(url)
                                || sha256 == null
                                || !sha256.matches("[a-fA-F0-9]{64}")
                                || size == null
                                || size.longValue() < 1024
                                || code == null) {
                            result.error("release", "更新信息无效", null);
                            break;
                        }
                        // Checked before busy is claimed, so a missing install permission never
                        // leaves the flag set.
                        if (!canInstallApks()) {
                            result.success("needPermission");
                            break;
                        }
                        // The atomic claim means a second concurrent call gets "busy" and leaves
                        // the running download and its expected values untouched.
                        if (!busy.compareAndSet(false, true)) {
                            result.success("busy");
                            break;
                        }
                        expectedSha256 = sha256;
                        expectedSize = size.longValue();
                        expectedVersionCode = code.longValue();
                        // downloadApk blocks while it polls, so it runs off the platform thread.
                        // The caller gets "started" right away, and later stages arrive as
                        // "progress" calls.
                        new Thread(() -> {
                            try {
                                sendProgress("checking", 0, 0, expectedSize, null);
                                File apk = downloadApk(url);
                                // launchInstaller starts an activity, so it is posted to the UI
                                // thread. busy is released there, after the launch attempt.
                                activity.runOnUiThread(() -> {
                                    try {
                                        launchInstaller(apk);
                                        sendProgress(
                                                "installLaunched",
                                                100,
                                                apk.length(),
                                                apk.length(),
                                                null
                                        );
                                    } catch (Exception error) {
                                        sendProgress("error", 0, 0, 0, "无法打开系统安装，请重试");
                                    } finally {
                                        busy.set(false);
                                    }
                                });
                            } catch (Exception error) {
                                // Messages thrown by downloadApk and verifyApk are passed to Dart
                                // unchanged. A fallback text is used only when the message is
                                // null.
                                busy.set(false);
                                sendProgress(
                                        "error",
                                        0,
                                        0,
                                        0,
                                        error.getMessage() == null ? "更新失败，请重试" : error.getMessage()
                                );
                            }
                        }, "exampleapp-collaboration-update").start();
                        result.success("started");
                        break;
                    }
                    default:
                        result.notImplemented();
                }
            } catch (Exception error) {
                result.error("update", "更新服务暂不可用", null);
            }
        });
    }

    private boolean canInstallApks() {
        // Before Android O, installs from unknown sources are not a per-app grant, so this returns
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private File downloadApk(String url) throws Exception {
        // Returns null when shared storage is unavailable. DownloadManager writes into this same
        // app-specific directory.
        File root = activity.getExternalFilesDir(null);
        if (root == null) throw new Exception("更新存储不可用，请稍后重试");
        File directory = new File(root, "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new Exception("无法创建更新目录");
        }
        String fileName = Uri.parse(url).getLastPathSegment();
        if (fileName == null || !fileName.endsWith(".apk")) {
            throw new Exception("安装包地址无效");
        }
        // Any character outside letters, digits, dot, underscore and dash becomes an underscore.
        // For example, "a b.apk" becomes "a_b.apk".
        File file = new File(directory, fileName.replaceAll("[^a-zA-Z0-9._-]", "_"));
        // Holds the keys "url", "downloadId" and "length". "length" is written only after full
        // verification, so it marks a finished, checked download.
        SharedPreferences preferences = activity.getSharedPreferences(
                "apk-update-cache",
                Activity.MODE_PRIVATE
        );
        // Reuse a completed download of the same URL if it still matches this app.
        boolean verified = file.isFile()
                && file.length() == preferences.getLong("length", -1)
                && url.equals(preferences.getString("url", ""));
        // Even a cached file is checked again against the current hash, size and version.
        // verifyApk throws on a mismatch instead of falling through to a new download, and it
        // deletes the file when the hash differs.
        if (verified) {
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                    file.getAbsolutePath(),
                    0
            );
            if (info != null && activity.getPackageName().equals(info.packageName)) {
                verifyApk(file);
                return file;
            }
        }
        DownloadManager manager = (DownloadManager) activity.getSystemService(
                Activity.DOWNLOAD_SERVICE
        );
        if (manager == null) throw new Exception("系统下载服务不可用");
        // -1 means no job is recorded.
        long id = preferences.getLong("downloadId", -1);
        boolean reusable = false;
        // Any job for the same URL that has not failed is reattached to, whether it is pending,
        // running, paused or already successful.
        if (id != -1 && url.equals(preferences.getString("url", ""))) {
            try (Cursor query = manager.query(new Query().setFilterById(id))) {
                reusable = query != null && query.moveToFirst()
                        && query.getInt(query.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS
                )) != DownloadManager.STATUS_FAILED;
            }
        }
        // Otherwise the old job is removed, the records are cleared and the stale file is deleted,
        // so the new job writes to a fresh file at the same path. commit is synchronous, so the
        // records are cleared before enqueueing.
        if (!reusable) {
            if (id != -1) manager.remove(id);
            preferences.edit().clear().commit();
            if (file.exists() && !file.delete()) throw new Exception("无法清理旧安装包");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("应用更新")
                    .setDescription("正在下载新版安装包")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    .setAllowedOverMetered(true)
                    .setDestinationInExternalFilesDir(
                            activity,
                            null,
                            "updates/" + file.getName()
                    );
            request.addRequestHeader("User-Agent", "ExampleApp/Android");
            id = manager.enqueue(request);
            // The URL and job id are saved right away, so a later call can find and reattach to
            // this job.
            preferences.edit().putString("url", url).putLong("downloadId", id).commit();
        }
        // Polling stops when the activity is destroyed. The job keeps running in the background,
        // its id stays in preferences, and the exception below releases busy.
        while (!activity.isDestroyed()) {
            try (Cursor query = manager.query(new Query().setFilterById(id))) {
                // A missing row means the job no longer exists.
                if (query == null || !query.moveToFirst()) {
                    throw new Exception("下载任务已取消，请重试");
                }
                int status = query.getInt(query.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS
                ));
                long received = query.getLong(query.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                ));
                long total = query.getLong(query.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                ));
                // On failure the job and records are cleared so the next attempt enqueues a fresh
                // download. The reason code is included in the error message.
                if (status == DownloadManager.STATUS_FAILED) {
                    int reason = query.getInt(query.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_REASON
                    ));
                    manager.remove(id);
                    preferences.edit().clear().commit();
                    throw new Exception("系统下载失败（" + reason + "），请重试");
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // && binds tighter than ||, so the size comparison applies only when the total
                    // is known, that is, greater than zero.
                    if (!file.isFile() || file.length() < 1024
                            || total > 0 && file.length() != total) {
                        manager.remove(id);
                        preferences.edit().clear().commit();
                        throw new Exception("安装包不完整，请重试");
                    }
                    // The package name is confirmed before the cost of hashing.
                    PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                            file.getAbsolutePath(),
                            0
                    );
                    if (info == null || !activity.getPackageName().equals(info.packageName)) {
                        manager.remove(id);
                        preferences.edit().clear().commit();
                        throw new Exception("安装包校验失败");
                    }
                    verifyApk(file);
                    // Saving the length only after verifyApk passes is what lets the cache check
                    // above trust the file.
                    preferences.edit().putLong("length", file.length()).commit();
                    return file;
                }
                // Capped at 99 so 100 is only sent at "installLaunched". For example, 5,000,000 of
                // 10,000,000 bytes gives 50, and an unknown total gives 0. The multiplication is
                // done in long, so it cannot overflow an int.
                int progress = total > 0
                        ? (int) Math.min(99, received * 100 / total)
                        : 0;
                sendProgress(
                        "download",
                        progress,
                        received,
                        Math.max(0, total),
                        status == DownloadManager.STATUS_PAUSED
                                ? "等待网络或系统重试"
                                : null
                );
            }
            // An interrupt during the sleep propagates to the worker's catch and is reported as an
            // error.
            Thread.sleep(1000);
        }
        throw new Exception("下载已转入后台，再次更新可继续查看进度");
    }

    private void sendProgress(
            String stage,
            int percent,
            long received,
            long total,
            String message
    ) {
        // The "message" key is present only when a message is given.
        Map<String, Object> value = new HashMap<>();
        value.put("stage", stage);
        value.put("progress", percent);
        value.put("received", received);
        value.put("total", total);
        if (message != null) value.put("message", message);
        // MethodChannel calls must be made on the platform thread, so delivery is posted there and
        // skipped once the activity is destroyed.
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) channel.invokeMethod("progress", value);
        });
    }

    @SuppressWarnings("deprecation")
    private Set<String> getSignatures(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        Set<String> values = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                values.add(sha256Hex(signature.toByteArray()));
            }
        }
        return values;
    }

    private static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder builder = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 64
            // characters for SHA-256.
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private void launchInstaller(File file) throws Exception {
        if (file == null || !file.exists()) throw new Exception("安装包不存在");
        // getUriForFile throws if no provider with this authority is configured for the file's
        // directory, and the caller then reports an error.
        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                file
        );
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Attaching the URI as clip data as well lets the read grant travel with the intent.
        intent.setClipData(ClipData.newRawUri("", uri));
        List<ResolveInfo> installers = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (installers == null || installers.isEmpty()) {
            throw new Exception("未找到系统安装程序");
        }
        // Read access is also granted explicitly to each package that can handle the intent.
        for (ResolveInfo installer : installers) {
            activity.grantUriPermission(
                    installer.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        }
        activity.startActivity(intent);
    }

    // Only plain HTTPS links to the known release hosts and APK path are accepted.
    private static boolean isTrustedUrl(String raw) {
        if (raw == null) return false;
        Uri uri = Uri.parse(raw);
        // The port must be absent or 443, with no user info, query or fragment. The path must be
        // the release APK with a three-part numeric version.
        return "https".equals(uri.getScheme())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("assets.example".equals(uri.getHost()) || "downloads.example".equals(uri.getHost()))
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getPath() != null
                && uri.getPath().matches(
                "/downloads/apps/collaboration/exampleapp-remote-android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"
        );
    }

    private void verifyApk(File file) throws Exception {
        // The size check is cheap, so it runs before the file is hashed.
        if (file.length() != expectedSize) throw new Exception("安装包大小校验失败，请重试");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // The file is hashed in 64 KiB chunks, so memory use stays constant whatever the APK
            // size.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // Case-insensitive because the caller may send uppercase hex, while the builder produces
        // lowercase.
        if (!expectedSha256.equalsIgnoreCase(builder.toString())) {
            file.delete();
            throw new Exception("安装包完整性校验失败，请重试");
        }
        int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo apk = activity.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(),
                signatureFlag
        );
        PackageInfo current = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                signatureFlag
        );
        // The package name must match, the version code must equal the announced one, and it must
        // be strictly higher than the installed code. For example, with 41 installed and 42
        // expected, an APK coded 42 passes but 41 fails.
        if (apk == null
                || !activity.getPackageName().equals(apk.packageName)
                || getVersionCode(apk) != expectedVersionCode
                || getVersionCode(apk) <= getVersionCode(current)) {
            throw new Exception("安装包版本或应用不匹配");
        }
        Set<String> currentSigners = getSignatures(current);
        // The signer sets must be identical. Requiring a non-empty installed set stops two empty
        // sets from counting as a match.
        if (currentSigners.isEmpty() || !currentSigners.equals(getSignatures(apk))) {
            throw new Exception("安装包签名不匹配");
        }
    }

    @SuppressWarnings("deprecation")
    private static long getVersionCode(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }
}
