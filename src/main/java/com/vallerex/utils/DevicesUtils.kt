/*
 * Builds a device identifier string from several hardware sources, falling back to a random
 * numeric string when none is available. getDeviceId tries the serial number first and tags the
 * result "10". It then tries the Android ID and tags it "20". In both cases it appends the MD5 of
 * a hyphen-free UUID derived from Build fields, when that UUID is non-empty. getDeviceId2 does the
 * same with the telephony device ID. The helper readers catch exceptions and return an empty
 * string, so callers choose a fallback instead of failing.
 */
package com.vallerex.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

object DevicesUtils {
    /**
     * 获取机器码
     */
    fun getDeviceId(context: Context):String {
        // All three sources are read up front, although the Android ID is only used when the
        // serial is rejected.
        val sn = getDeviceSN()
        val uuid = getDeviceUUID().replace("-", "")
        val androidId = getAndroidId(context)
        // A serial is rejected when it is null, empty or the literal "unknown".
        if (!sn.isNullOrEmpty() && sn != "unknown") {
            if (!uuid.isNullOrEmpty()) {
                // md5 yields 32 lowercase hex characters, so the ID is "10", then the serial, then
                // 32 hex characters.
                val uuidStr = md5(uuid)
                return "10$sn$uuidStr"
            }
            return "10$sn"
        } else {
            LogUtils.e("readcard", "无法读取SN")
            if (!androidId.isNullOrEmpty()) {
                if (!uuid.isNullOrEmpty()) {
                    val uuidStr = md5(uuid)
                    return "20$androidId$uuidStr"
                }
                return "20$androidId"
            } else {
                // With neither a serial nor an Android ID, the result is random and time-based, so
                // it differs on every call.
                return getRandomImei()
            }
        }
    }
    /**
     * Returns "10" plus the IMEI plus the UUID hash when both are non-empty. A non-empty IMEI with
     * an empty UUID gives a random value, and a null or empty IMEI gives "". Any exception thrown
     * while reading also gives "".
     */
    fun getDeviceId2(context: Context): String {
        try {
            val IMEI = getPhoneIMEI(context)
            val uuid = getDeviceUUID().replace("-", "")
            if (IMEI == null) {
                return ""
            } else if (IMEI.isNotEmpty()) {
                if (!uuid.isNullOrEmpty()) {
                    val uuidStr = md5(uuid)
                    return "10$IMEI$uuidStr"
                }
                return getRandomImei()
            } else {
                return ""
            }
        } catch (e: java.lang.Exception) {
            return ""
        }

    }
    /**
     * 获取Android ID
     */
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    val SERIAL: String
        /**
         * 获取设备序列号
         */
        get() {
            var serial = ""
            try {
                serial = Build.SERIAL
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return serial
        }



    /**
     * 获取设备序列号，依次尝试 Build.SERIAL、ro.serialno 和 Build.getSerial()
     */
    @SuppressLint("MissingPermission")
    fun getDeviceSN(): String {
        return try {
            val buildSerial = Build.SERIAL
            // A blank or Build.UNKNOWN serial falls through to the ro.serialno system property.
            // Only if that is also empty or "unknown", and the API level is 26 or higher, is
            // Build.getSerial() used.
            if (buildSerial == "" || buildSerial == Build.UNKNOWN) {
                val systemProperties = Class.forName("android.os.SystemProperties")
                // The property getter is static, so the receiver passed to invoke is ignored.
                val method = systemProperties.getMethod("get", String::class.java)
                var prop = method.invoke(systemProperties, "ro.serialno") as String
                if (prop == "" || prop == "unknown") {
                    if (Build.VERSION.SDK_INT >= 26) {
                        prop = Build.getSerial()
                    }
                }
                prop
            } else {
                buildSerial
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取设备IMEI
     *
     * @param context 上下文
     */
    @SuppressLint("MissingPermission")
    fun getPhoneIMEI(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.deviceId
    }
    /**
     * 根据硬件信息长度和序列号生成设备UUID
     */
    fun getDeviceUUID(): String {
        var serial = ""
        try {
            // Eight Build fields each add their length mod 10 (0–9), so the sum lies in 0..72.
            val m_szDevIDShort = Build.BOARD.length % 10 +
                    Build.BRAND.length % 10 +
                    Build.DEVICE.length % 10 +
                    Build.HARDWARE.length % 10 +
                    Build.ID.length % 10 +
                    Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10 +
                    Build.SERIAL.length % 10

            // An Int's hashCode is the value itself, so a sum of 35 gives a UUID beginning
            // "00000000-0000-0023". The low half is the serial's hash, sign-extended to a Long.
            serial = UUID(m_szDevIDShort.hashCode().toLong(), Build.SERIAL.hashCode().toLong()).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return serial
    }

    /**
     * 通用情况IMEI获取
     * 返回随机生成的IMEI
     */
    fun getRandomImei(): String {
        //86开始,拼一个100-999的三位随机数
        val randomId = (100 + Math.random() * 900).toInt()
        //拼一个10000-99999
        val rand1 = (10000 + Math.random() * 90000).toInt()
        val rand2 = (10000 + Math.random() * 90000).toInt()
        return "86$randomId$rand1$rand2" + System.currentTimeMillis()
    }

    /**
     * 计算字符串的MD5并转化为十六进制字符串
     */
    fun md5(string: String): String {
        // Empty input skips hashing and returns "".
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(string.toByteArray())
            var result = ""
            for (b in bytes) {
                // The 0xff mask stops sign extension, so byte -1 becomes "ff"; single digits are
                // padded, so 0x0a becomes "0a".
                val temp = Integer.toHexString(0xff and b.toInt())
                result += if (temp.length == 1) {
                    "0$temp"
                } else {
                    temp
                }
            }
            return result
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when no MD5 provider exists.
        return ""
    }
}
