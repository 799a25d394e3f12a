/*
 * Sends a request body to a URL and returns the first line of the response text. The body is
 * written and the response is read with the same charset. Connecting times out after 5000 ms and
 * reading after 3000 ms. An IOException while opening the response stream releases an HTTP
 * connection and is rethrown; other failures propagate unchanged.
 */
package com.vallerex.net

import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

class HttpManager {
    fun sendPostRequest(
        reqBody: String,
        url: String,
        charset: String = "utf-8"
    ): String {
        //打印请求参数
        LogUtils.i(
            "readcard",
            "post params:>>" + reqBody + ";url:>>" + url
        )
        //接收回到的参数
        val sb = StringBuffer()

        //开始请求网络
        val connection = URL(url).openConnection()
        // With output enabled and no method set, HttpURLConnection sends the request as POST.
        connection.doOutput = true //设置是否可向URLConnection输出
        connection.doInput = true  //设置是否可从URLConnection读入
        connection.connectTimeout = 5000 //连接超时，与socket连接一致
        connection.readTimeout = 3000    //读取超时，与socket读取一致
        val out = PrintWriter(
            OutputStreamWriter(
                connection.getOutputStream(), charset
            )
        )
        out.print(reqBody)
        // The body must be flushed and the writer closed before getInputStream, which sends the
        // request and waits for the reply.
        out.flush()
        out.close()
        val reader = try {
            BufferedReader(
                InputStreamReader(
                    connection.getInputStream(),
                    charset
                )
            )
        } catch (e: IOException) {
            (connection as? HttpURLConnection)?.disconnect() //服务器返回错误状态时释放连接
            throw e
        }
        // Any response lines after the first are dropped.
        var lines: String? = null
        reader.use {
            // 只读取响应的第一行，流已结束时readLine()返回null
            lines = it.readLine()
            if (lines != null) {
                sb.append(lines)
            }
        }
        reader.close()
        // An empty response body gives an empty string.
        return sb.toString()
    }
}
