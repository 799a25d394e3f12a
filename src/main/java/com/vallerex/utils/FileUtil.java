/*
 * Works on directories under external storage: checks and creates them, prunes old entries from
 * log directories, and resolves a host name on a background thread into the shared socket address
 * in Constant. The two pruning methods share the same logic, one taking a path relative to
 * external storage and the other an absolute path.
 */
package com.vallerex.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.vallerex.constants.Constant;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class FileUtil {

    public static boolean isFileExist(String fileDir) {
        File file = new File(Environment.getExternalStorageDirectory()
                + File.separator + fileDir);
        return file.exists();
    }

    /**
     * Creates the directory and any missing parents; true if it already existed or mkdirs
     * succeeded.
     */
    public static boolean createFile(String fileDir) {
        if (isFileExist(fileDir)) {
            // 目录存在
            return true;
        } else {
            // 创建目录
            File file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + fileDir);
            return file.mkdirs();
        }
    }

    public static void deleteLog(String fileDir) {
        String rootPath = Environment.getExternalStorageDirectory() + File.separator
                + fileDir;
        File file = new File(rootPath);
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory())
            return;
        File[] files = file.listFiles();
        // Only when more than five entries exist are the first five in path-name order removed, so
        // eight files leave three and six leave one; directories among those five are skipped, not
        // replaced by later entries.
        if (files != null && files.length > 5) {
            Arrays.sort(files); // 按日期命名，最早的在前
            for (int i = 0; i < 5; i++) {
                File f = files[i];
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }


    public static void deleteLogByPath(String rootPath) {
        File file = new File(rootPath);
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory())
            return;
        File[] files = file.listFiles();
        // Same pruning as deleteLog, applied to an absolute path.
        if (files != null && files.length > 5) {
            Arrays.sort(files); // 按日期命名，最早的在前
            for (int i = 0; i < 5; i++) {
                File f = files[i];
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }


    /**
     * Returns immediately; the address is stored later from the worker thread, and a lookup
     * failure leaves the previous value in Constant unchanged.
     */
    public static void getip(String host) {
        new Thread(() -> {
            String h = "server.example";
            try {
                if (!TextUtils.isEmpty(host))
                    h = host;
                InetAddress ip = InetAddress.getByName(h);
                String ipAddress = ip.getHostAddress();
                Constant.INSTANCE.setSOCKETIP(ipAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
