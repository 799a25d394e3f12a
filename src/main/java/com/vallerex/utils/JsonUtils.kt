/*
 * Converts objects to and from JSON through one shared Gson instance, which is built once when the
 * object is first used. Failures are logged and returned as an empty string or null instead of
 * being thrown, so callers must check for those values.
 */
package com.vallerex.utils

import com.vallerex.gson.DoubleDefault0Adapter
import com.vallerex.gson.IntegerDefault0Adapter
import com.vallerex.gson.LongDefault0Adapter
import com.vallerex.gson.MyTypeAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.ArrayList

object JsonUtils {
    const val TAG = "JsonUtils"

    val gson:Gson
    init {
        gson = GsonBuilder()
            .disableHtmlEscaping()
            //设置 null 的数据 不让gson解析出错
            .registerTypeAdapter(Int::class.javaObjectType,IntegerDefault0Adapter())
            .registerTypeAdapter(Double::class.java, DoubleDefault0Adapter())
            .registerTypeAdapter(Long::class.java,LongDefault0Adapter())
            .registerTypeAdapterFactory(MyTypeAdapterFactory())
            .create()
    }

    /**
     * 将对象转为JSON字符串
     * @param bean
     */
    fun <T> toJsonForGson(bean: T):String {
       return try {
            gson.toJson(bean)
        } catch (e:Exception) {
            // An empty string signals failure, so callers cannot tell it apart from real output by
            // exception.
            LogUtils.e(TAG, "数据解析错误： " + e.message)
            ""
        }
    }

    inline fun <reified T> fromJsonForGson(string: String):T? {
        return try {
            // T::class.java carries only the raw class, so any generic arguments of T are lost.
            gson.fromJson(string, T::class.java)
        } catch (e:Exception) {
            LogUtils.e(TAG, "数据解析错误： " + e.message)
            null
        }
    }

    inline fun <reified T> listFromJsonForGson(string: String):List<T>? {
        var t:List<T>? = null
        try {
            // Building the parameterized ArrayList type makes Gson create elements of type T.
            val type: Type = TypeToken.getParameterized(ArrayList::class.java, T::class.java).getType()
            t = gson.fromJson<MutableList<T>>(string, type)
        } catch (e:Exception) {
            LogUtils.e(TAG, "数据解析错误： " + e.message)
        }
        // Stays null when parsing throws.
        return t
    }
}
