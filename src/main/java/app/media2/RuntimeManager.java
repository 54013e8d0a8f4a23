/*
 * Runs yt-dlp through a Python interpreter shipped as libpython.so in the app's native library
 * directory, and captures what the process writes. init2 must run first: it initialises the
 * youtubedl-android library, resolves its package directory (noBackupFilesDir, falling back to
 * filesDir) and fills the path, Python home, certificate and library-path fields, plus ytdlpFile.
 * execute builds the command from ytdlpFile and the caller's arguments, and runs it with the
 * variables from buildEnvironment, which reads those same fields. findQjsBinary stands apart and
 * only looks up a QuickJS executable on disk.
 */
package app.media2;

import android.content.Context;
import android.util.Log;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.yausername.youtubedl_android.YoutubeDL;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeManager {
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * object.
     */
    private static RuntimeManager instance;
    private String path;

    private String pythonHome;
    private String sslCertFile;
    private String ldLibraryPath;
    /**
     * Set to true only at the end of a run of init2 that threw nothing, so a failed init2 is
     * attempted again on the next call.
     */
    private boolean initialized = false;

    private File ytdlpFile;
    private boolean pythonReady = false;

    public static synchronized RuntimeManager getInstance() {

        if (instance == null) {
            instance = new RuntimeManager();
        }
        return instance;
    }


    /**
     * The command is the libpython.so path, then the yt-dlp script, then the arguments in order.
     * For example, arguments ["--version"] run "<nativeLibDir>/libpython.so <yt-dlp path>
     * --version". The method returns all of stdout when the exit code is 0; otherwise it throws
     * with stderr's text. It depends on ytdlpFile, which init2 sets.
     */
    public String execute(List<String> arguments) throws Exception {
        // 构建完整命令

        List<String> command = new ArrayList<>();
        String pythonBinary = new File(
                MovieBoxApplication.getInstance().getApplicationInfo().nativeLibraryDir, "libpython.so")
                .getAbsolutePath();
        command.add(pythonBinary);  // Python 二进制
        command.add(ytdlpFile.getAbsolutePath());
        command.addAll(arguments);

        ProcessBuilder pb = new ProcessBuilder(command);
        Map<String, String> env = buildEnvironment();
        // putAll overlays these variables on the environment the child inherits, replacing any
        // entries that share a key.
        pb.environment().putAll(env);
        // stderr is kept apart from stdout so that only real output is returned and the error text
        // can go into the exception message.
        pb.redirectErrorStream(false);

        long startTime = System.currentTimeMillis();
        Process process = pb.start();

        // 异步读取 stdout 和 stderr，避免死锁
        StringBuilder stdout = new StringBuilder();
        StringBuilder stderr = new StringBuilder();

        // Each reader swallows its own exceptions, so a failing stream just stops adding to its
        // buffer and does not fail the call.
        Thread stdoutThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stdout.append(line).append("\n");
                }
            } catch (Exception e) { }
        });

        Thread stderrThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stderr.append(line).append("\n");
                }
            } catch (Exception e) { }
        });

        stdoutThread.start();
        stderrThread.start();

        try {
            int exitCode = process.waitFor();
            // After exit, each reader gets up to 5 s to append the rest of its buffered lines; a
            // reader still running then leaves the returned text short.
            stdoutThread.join(5000);
            stderrThread.join(5000);

            if (exitCode == 0) {
                return stdout.toString();
            } else {
                throw new Exception("Process exited with code " + exitCode + "\nError: " + stderr.toString());
            }
        } catch (InterruptedException e) {
            // When the waiting thread is interrupted, the child process is killed and the
            // interrupt is rethrown to the caller.
            process.destroy();
            throw e;
        }
    }

    /**
     * The values are read from fields set by init2, so init2 must have run. The library path lists
     * python/usr/lib, then ffmpeg/usr/lib, then the native library directory, e.g.
     * ".../packages/python/usr/lib:.../packages/ffmpeg/usr/lib:/data/app/.../lib/arm64".
     */
    public Map<String, String> buildEnvironment() {
        Map<String, String> env = new HashMap<>();

        // LD_LIBRARY_PATH 包含 python 和 ffmpeg 目录
        File noBackup = MovieBoxApplication.getInstance().getNoBackupFilesDir();
        File base = new File(noBackup, "youtubedl-android");
        File packagesDir = new File(base, "packages");
        if (!packagesDir.exists()) {
            // fallback：从 filesDir
            packagesDir = new File(MovieBoxApplication.getInstance().getFilesDir(), "youtubedl-android/packages");
        }
        String ldPath = new File(packagesDir, "python/usr/lib").getAbsolutePath() + ":" +
                new File(packagesDir, "ffmpeg/usr/lib").getAbsolutePath() + ":" + ldLibraryPath; // ldLibraryPath 来自 init2() 设置的值
        env.put("LD_LIBRARY_PATH", ldPath);

        env.put("PATH", path);
        env.put("PYTHONHOME", pythonHome);
        // HOME reuses the Python home directory, so the child's home-relative files land under
        // packages/python/usr.
        env.put("HOME", pythonHome);
        env.put("SSL_CERT_FILE", sslCertFile);
        env.put("TERM", "xterm-256color");
        // Temporary files from the child go to the app cache directory.
        env.put("TMPDIR", MovieBoxApplication.getInstance().getCacheDir().getAbsolutePath());

        return env;
    }
    /**
     * The copy in the native library directory wins; otherwise the package copy under
     * noBackupFilesDir is used. This lookup has no filesDir fallback. Returns null when neither
     * file exists, so callers must handle null.
     */
    public String findQjsBinary() {

        File libDir = new File(MovieBoxApplication.getInstance().getApplicationInfo().nativeLibraryDir);
        File qjsSo = new File(libDir, "libqjs.so");
        if (qjsSo.exists()) {
            return qjsSo.getAbsolutePath();
        }

        File packagesDir = new File(
                MovieBoxApplication.getInstance().getNoBackupFilesDir(),
                "youtubedl-android/packages");
        File qjs = new File(packagesDir, "quickjs/bin/qjs");
        if (qjs.exists())
            return qjs.getAbsolutePath();

        return null;
    }

    public void init2(Context context) {
        if (initialized)
            return;

        try {
            // 1. 初始化 youtubedl-android 库
            YoutubeDL.getInstance().init(context);

            // 2. 计算所有路径
            File libDir = new File(context.getApplicationInfo().nativeLibraryDir);
            File noBackup = context.getNoBackupFilesDir();

            // The native library directory is put ahead of the inherited PATH, so executables
            // there are found first.
            this.path = libDir.getAbsolutePath() + ":" + System.getenv("PATH");
            ldLibraryPath = libDir.getAbsolutePath();

            File base = new File(noBackup, "youtubedl-android");
            File packages = new File(base, "packages");
            if (!packages.exists()) {
                // 如果 package 包装在 filesDir 里
                packages = new File(context.getFilesDir(), "youtubedl-android/packages");
            }

            // Python home
            File pythonDir = new File(packages, "python");
            // pythonHome is packages/python/usr, and the certificate bundle is its
            // etc/tls/cert.pem.
            pythonHome = pythonDir.getAbsolutePath() + "/usr";
            sslCertFile = pythonDir.getAbsolutePath() + "/usr/etc/tls/cert.pem";

            // yt-dlp binary - 通常在 youtubedl-android/yt-dlp/ 下
            ytdlpFile = new File(base, "yt-dlp/yt-dlp");
            // A missing script under noBackupFilesDir falls back to the same relative path under
            // filesDir.
            if (!ytdlpFile.exists()) {
                // fallback
                ytdlpFile = new File(context.getFilesDir(), "youtubedl-android/yt-dlp/yt-dlp");
            }
            // setExecutable(true, false) sets the execute bit for all users, and only when the
            // file exists.
            if (ytdlpFile.exists())
                ytdlpFile.setExecutable(true, false);

            // 打印诊断
            Log.d("RuntimeManager", "PythonHome: " + pythonHome);
            Log.d("RuntimeManager", "YTDLP Path: " + ytdlpFile.getAbsolutePath());

            initialized = true;
        } catch (Exception e) {
            // Any failure is only logged; initialized stays false and the fields set before the
            // failure keep their values.
            Log.e("RuntimeManager", "Initialization failed", e);
        }
    }
}
