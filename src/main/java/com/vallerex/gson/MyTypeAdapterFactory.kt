/*
 * A Gson factory that reads a JSON null string as an empty string for every String. For classes
 * whose names start with com.vallerex., it wraps Gson's usual adapter. After each object is read,
 * any of that class's own String fields still null is set to an empty string.
 */
package com.vallerex.gson

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Modifier

/**
 * 字符串为 null 时解析为空串；本SDK的数据类解析后，缺失的字符串字段也补为空串
 */
class MyTypeAdapterFactory : TypeAdapterFactory {

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        if (rawType == String::class.java) {
            return StringNullAdapter() as TypeAdapter<T>
        }
        // Returning null lets Gson try its other factories for every other type.
        if (!rawType.name.startsWith("com.vallerex.")) return null
        // getDelegateAdapter skips this factory, so the wrapper does not call itself again.
        val delegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) {
                delegate.write(out, value)
            }

            override fun read(reader: JsonReader): T {
                // A JSON null object gives null, and the field pass is skipped.
                val value = delegate.read(reader) ?: return null as T
                // declaredFields holds only the class's own fields, not inherited ones; a string
                // missing from the JSON stays null after the delegate and becomes "" here.
                for (field in rawType.declaredFields) {
                    if (field.type != String::class.java || Modifier.isStatic(field.modifiers)) continue
                    field.isAccessible = true
                    if (field.get(value) == null) field.set(value, "")
                }
                return value
            }
        }
    }

    class StringNullAdapter : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            out.value(value)
        }

        override fun read(reader: JsonReader): String {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return ""
            }
            return reader.nextString()
        }
    }
}
