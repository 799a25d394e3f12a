/*
 * Gson adapters that read a JSON null or an empty string as zero for Int, Long and Double, and
 * parse any other value from its text.
 */
package com.vallerex.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * 数字为 null 或空串时解析为 0
 */
open class Default0Adapter<T : Number>(private val zero: T, private val parse: (String) -> T) : TypeAdapter<T>() {

    override fun write(out: JsonWriter, value: T?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): T {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return zero
        }
        // nextString also accepts a JSON number token, so 12 and "12" both give 12; text such as
        // "ab", or "1.5" for Int, makes parse throw NumberFormatException.
        val value = reader.nextString()
        return if (value.isEmpty()) zero else parse(value)
    }
}

class IntegerDefault0Adapter : Default0Adapter<Int>(0, { it.toInt() })

class LongDefault0Adapter : Default0Adapter<Long>(0L, { it.toLong() })

class DoubleDefault0Adapter : Default0Adapter<Double>(0.0, { it.toDouble() })
