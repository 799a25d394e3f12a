/*
 * Builds the JSON text messages that are sent over the socket: a login registration, encoded data
 * payloads and a stop request. Each builder reads the current appid or token from SpManager at
 * call time, so the registration has to be built with the stored appid in place and the later
 * messages need the token already saved. On failure, cmdRegist returns an empty string and the
 * other builders return null.
 */
package com.vallerex.net

import android.os.Build

import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.LogUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 *  注释：发送数据模块
 **/

object SocketSendData {

    /**
     * 指令数据
     */
    fun cmdRegist(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber): String {
        // Any exception thrown while the JSON is being built yields an empty string here, not
        // null.
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("appId", SpManager.appid)
            jsonObject.put("type", "login")
            jsonObject.put("deviceNumber", deviceNumber)
            jsonObject.put("sdkVersion", Constant.SDK_VERSION_NAME)
            jsonObject.put("deviceName", Build.MODEL)
            // When hardwareNumber is empty, the key is left out of the message entirely rather
            // than sent as an empty value.
            if (hardwareNumber.isNotEmpty())
                jsonObject.put("hardwareNumber", hardwareNumber)
            jsonObject.toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * dn码数据
     */
    fun cmdDn(byteArray: ByteArray, type: String = "dn2"): String? {
        return try {
            // The value returned by NativeUtils.EncodeTea must be something the JSONArray
            // constructor accepts; if it is not, the error is logged and null is returned.
            val data = NativeUtils.EncodeTea(byteArray)
            JSONObject().apply {
                put("data", JSONArray(data))
                put("token", SpManager.token)
                put("type", type)
            }.toString()
        } catch (e: Exception) {
            LogUtils.i("readcard","dn码异常${e.message}")
            null
        }
    }

    /**
     * 数据透传
     */
    fun cmdData(byteArray: ByteArray, type: String = "BBB2"): String? {
        return try {
            JSONObject().apply {
                // For type "BB21_2" the byteArray is ignored and the message carries only token
                // and type. For example, cmdData(bytes, "BB21_2") produces just
                // {"token":…,"type":"BB21_2"}.
                if (type != "BB21_2"){
                    val data = NativeUtils.EncodeTea(byteArray)
                    put("data", JSONArray(data))
                }
                put("token", SpManager.token)
                put("type", type)
            }.toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 结束
     */
    @Synchronized
    fun cmdStop():  String? {
        // @Synchronized on an object declaration locks the SocketSendData object itself, so this
        // method is serialized against any other method locked the same way.
        return try {
            JSONObject().apply {
                put("type", "STOP")
                put("token", SpManager.token)
            }.toString()
        } catch (e:Exception){
            LogUtils.i("readcard","结束任务异常${e.message}")
            null
        }
    }
}
