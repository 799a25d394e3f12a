package com.vallerex.jni;

import android.content.Context;

import java.io.FileDescriptor;

/**
 * 本地库：TEA加解密、串口读写、身份证照片(WLT)解码
 */
public class NativeUtils {

    static {
        System.loadLibrary("readcard");
    }

    public static native byte[] EncodeTea(byte[] data);

    public static native byte[] DecodeTea(byte[] data);

    /**
     * 打开串口，失败返回 null
     */
    public static native FileDescriptor openSerialport(Context context, String path, int baudrate, int flags);

    public static native int writeData(byte[] data);

    /**
     * 读满 buffer：成功 0，超时 -2，错误 -1；timeout 为 0 时读到串口静默 50ms（或读满）为止，用于清除无效数据
     */
    public static native int readData(int timeoutSeconds, byte[] buffer);

    public static native void closeSerialport();

    /**
     * WLT 照片解码为 102x126 的 BGR 数据，成功返回 1
     */
    public static native int wltToBmp(byte[] wlt, byte[] bmp);
}
