/*
 * Formats log messages from the v, d, i, w, e, a and json entry points and appends them to one
 * text file per day. Each message carries the caller's file, line and method, read from the stack
 * trace. Every entry point goes through printLog, which hands each finished line to enqueueLog.
 * enqueueLog timestamps the line, puts it in a bounded queue and, when no drain is running,
 * submits a drain task to a single background thread. The volatile writing flag links the callers
 * and that task, and the task restarts itself if entries arrive late. Nothing reaches a file until
 * logToFile is on and logPath is non-empty, so isLogToFile or setLogPath must run first.
 */
package com.vallerex.utils

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LogUtils {
    /**
     * Only the wtf level (type 6) ever reaches the console through this flag. If both this and
     * logToFile are false, printLog returns at once.
     */
    private var showLog = false //是否按Log类型显示Log，false时只写入文件，不显示Log
    private var logToFile = false//是否将Log写入文件

    private val lineSeparator = System.getProperty("line.separator")
    /**
     * While this stays empty, enqueueLog drops every entry.
     */
    private var logPath = ""//日志文件的地址，可由用户通过setLogPath()方法设置

    /**
     * enqueueLog uses offer, so once 1024 entries are waiting, new ones are dropped instead of
     * blocking the caller.
     */
    private val logQueue: ArrayBlockingQueue<String> = ArrayBlockingQueue(1024)//单线程输入输出的阻塞队列
    /**
     * True from the moment a drain task is submitted until that task finishes. It is read on
     * caller threads and reset on the executor thread, hence volatile.
     */
    @Volatile
    private var writing = false

    /**
     * timeDateFormat is used only inside the synchronized enqueueLog. fileDateFormat is used only
     * on the executor thread to name the daily file.
     */
    private val fileDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
    private val timeDateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINESE)

    /**
     * A single worker runs drain tasks one after another, so appends keep the queue's order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()//单线程的线程池

    /**
     * 是否在控制台显示Log
     * @param isShowLog 显示门控
     */
    fun isShowLog(isShowLog: Boolean) {
        showLog = isShowLog
    }

    /**
     * 是否输出至文件，
     * 判断logPath是否为空，为空的话将其在外部存储目录中建为默认Log目录zrgkreadcardlog
     * 并初始化logPath为其地址
     * @param isLogToFile 输出门控
     */
    fun isLogToFile(isLogToFile: Boolean) {
        logToFile = isLogToFile

        // A path set earlier by setLogPath or the Context overload is kept. The shared external
        // storage root is only a fallback.
        if (logPath.isEmpty()) {
            val rootDir = File(
                Environment.getExternalStorageDirectory().absolutePath +
                        File.separator + "zrgkreadcardlog"
            )

            if (!rootDir.exists()) i("创建日志目录：" + rootDir.mkdirs())

            logPath = rootDir.absolutePath ?: ""
        }
        // Once logPath is set and logToFile is true, this line becomes an entry itself and starts
        // the first drain.
        i("日志目录：$logPath")
    }
    /**
     * A call with only a Boolean resolves to the overload above, because Kotlin prefers the
     * overload that needs no default. This one runs only when a context argument is written out.
     */
    fun isLogToFile(isLogToFile: Boolean,context: Context? = null) {
        logToFile = isLogToFile

        // 创建 app 私有目录
        context?.let {
            //日志有输出权限的路径
            val root = it.getExternalFilesDir("zrgkreadcardlog")
            if (root != null && !root.exists()){
                val result = root.mkdirs()
                i("创建日志目录2：$result")
                i("日志目录2：$logPath")
            }

            // The app-specific directory is used only if no path was set before. A null context or
            // null directory leaves logPath empty, so the call below falls back to shared storage.
            if (logPath.isEmpty()) logPath = root?.absolutePath?:""
        }
        //日志输出门控初始化，没有私有目录时才用外部存储目录
        isLogToFile(isLogToFile)
    }
    /**
     * 外部设置Log文件的目录
     * 外部设置的时候判断path是否为空 不是的话就生成在外部设置的目录下
     * @param path 外部设置Log文件存放的目录
     */
    fun setLogPath(path: String) {
        // An empty path is ignored and the previous logPath is kept. A non-empty path always
        // replaces it. Drains read logPath when they run, so queued entries go to the new
        // directory.
        if (path.isNotEmpty()) {
            val rootDir = File(path)
            if (!rootDir.exists()) i("自己设置的日志目录创建：" + rootDir.mkdirs())

            logPath = rootDir.absolutePath ?: ""
            i("自己设置的日志目录：$logPath")
        }
    }

    /**
     * Verbose类型的Log输出
     * @param msg 想要输出的Log内容
     */
    fun v() {
        // The number selects the level: 1 is verbose through 6 is wtf, and 7 is JSON. The
        // no-argument forms log the word "execute", so only the caller location carries
        // information.
        printLog(1, null, "execute")
    }

    fun v(msg: Any?) {
        printLog(1, null, msg)
    }

    fun v(tag: String?, msg: String?) {
        printLog(1, tag, msg)
    }

    /**
     * Debug类型的Log输出
     * @param msg 想要输出的Log内容
     */

    fun d() {
        printLog(2, null, "execute")
    }

    fun d(msg: Any?) {
        printLog(2, null, msg)
    }

    fun d(tag: String?, msg: Any?) {
        printLog(2, tag, msg)
    }

    /**
     * Info类型的Log输出
     * @param msg 想要输出的Log内容
     */
    fun i() {
        printLog(3, null, "execute")
    }

    fun i(msg: Any?) {
        printLog(3, null, msg)
    }

    fun i(tag: String?, msg: Any?) {
        printLog(3, tag, msg)
    }

    /**
     * Warn类型的Log输出
     * @param msg 想要输出的Log内容
     */
    fun w() {
        printLog(4, null, "execute")
    }

    fun w(msg: Any?) {
        printLog(4, null, msg)
    }

    fun w(tag: String?, msg: Any?) {
        printLog(4, tag, msg)
    }

    /**
     * Error类型的Log输出
     * @param msg 想要输出的Log内容
     */
    fun e() {
        printLog(5, null, "execute")
    }

    fun e(msg: Any?) {
        printLog(5, null, msg)
    }

    fun e(tag: String?, msg: Any?) {
        printLog(5, tag, msg)
    }

    /**
     * WTF类型的Log输出
     * @param msg 想要输出的Log内容
     */
    fun a() {
        printLog(6, null, "execute")
    }

    fun a(msg: Any?) {
        printLog(6, null, msg)
    }

    fun a(tag: String?, msg: Any?) {
        printLog(6, tag, msg)
    }

    /**
     * json数据类型Log输出
     * @param jsonFormat 想要输出的Log内容
     */

    fun json(jsonFormat: String?) {
        // A null argument becomes "Log with null Object". That text is non-empty and is not JSON,
        // so it is written unchanged between the borders.
        printLog(7, null, jsonFormat)
    }

    fun json(tag: String?, jsonFormat: String?) {
        printLog(7, tag, jsonFormat)
    }

    /**
     *
     * 输出Log的核心方法
     * 此处的Log输出有两种，一种是输出json类型的数据，另一种是输出其他类型或者转换后类型的数据，
     * 他们的输出效果是不同的
     *
     * 其它非Json类型需要累积拼接Log内容和日志本身内容和日志Log时在源代码中的位置内容
     * 然后判断是否需要输出至文件，若要输出至文件，总日志写入队列，且开启io写入
     * WTF类型还会在需要时输出Log至控制台
     *
     * Json类型需要计算出Json数据的内容之后按换行符拆分显示的内容
     * @param printType 输出的Log类型
     * @param tag Log的Tag值，可空，如果不传，则按Log源代码中的文件名字填充Tag的值
     * @param msg Log消息的内容，可空
     */
    private fun printLog(printType: Int, tag: String?, msg: Any?) {
        if (!showLog && !logToFile) return

        val traceElements = Thread.currentThread().stackTrace
        // Depth 4 assumes exactly one public wrapper between the caller and printLog. Any extra
        // layer, such as the e() call in the JSON error branch, reports a frame inside LogUtils
        // instead.
        val index = 4 //定位日志在源代码中的行位置
        val className = traceElements[index].fileName//文件名字
        val methodName = traceElements[index].methodName//方法名字
        val lineNumber = traceElements[index].lineNumber//行数

        // With no tag, the caller's source file name is used, for example "MainActivity.kt".
        val tmpTag: String = tag ?: className//if tag is null, use className as tag
        val methodNameFormat =
            methodName.substring(0, 1).uppercase(Locale.ROOT) + methodName.substring(1)

        val sb = StringBuilder()
        sb.append("[ ($className:$lineNumber)#$methodNameFormat ] ")

        val msgStr: String = msg?.toString() ?: "Log with null Object"
        // For JSON, logStr keeps only the location header. The body is added after
        // pretty-printing.
        if (printType != 7)
            sb.append(msgStr)

        val logStr = sb.toString()

        when (printType) {
            // Levels 1 to 5 are written to the file only, whatever showLog says.
            1 -> {
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            2 -> {
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            3 -> {
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            4 -> {
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            5 -> {
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            6 -> {
                if (showLog) Log.wtf(tmpTag, logStr)
                if (logToFile) enqueueLog(tmpTag, logStr)
            }

            7 -> {
                // Only an empty string lands here, because null was already replaced above.
                if (TextUtils.isEmpty(msgStr)) {
                    if (logToFile) enqueueLog(tmpTag, "Empty or Null json content")
                    return
                }

                var message: String? = msgStr
                try {
                    // Text that starts with neither a brace nor a bracket passes through
                    // unformatted.
                    if (msgStr.startsWith("{")) {
                        val jsonObject = JSONObject(msgStr)
                        message = jsonObject.toString(4) //最重要的方法，就一行，返回格式化的json字符串，其中的数字4是缩进字符数
                    } else if (msgStr.startsWith("[")) {
                        val jsonArray = JSONArray(msgStr)
                        message = jsonArray.toString(4)
                    }
                } catch (e: JSONException) {
                    // On a parse error, the parser message and then the raw text are logged at
                    // error level, and no borders are written.
                    this.e(
                        tmpTag, ((e.cause?.message ?: e.message) + msgStr).trimIndent()
                    )
                    return
                }

                printBorder(tmpTag, true)
                // The header line comes first, then the formatted JSON. Each resulting line is
                // prefixed before being queued.
                val json = logStr + lineSeparator + message
                val jsonLines: Array<String> =
                    json.split(lineSeparator).toTypedArray()

                val jsonContent = StringBuilder()
                for (line: String in jsonLines) {
                    jsonContent.append("║ ").append(line).append(lineSeparator)
                }

                // Above 3200 characters, the total length is logged first, then 3200-character
                // slices follow as separate entries, possibly cut mid-line. Example: a length of
                // 7000 gives lineCount 2, so the slices are 0–3200, 3200–6400 and 6400–7000.
                if (jsonContent.toString().length > 3200) {
                    val lengthMsg = "jsonContent.length = " + jsonContent.toString().length
                    if (logToFile)
                        enqueueLog(tmpTag, lengthMsg)

                    val lineCount = jsonContent.toString().length / 3200
                    for (lineIndex in 0..lineCount) {
                        val startIndex = 3200 * lineIndex
                        var endIndex = 3200 * (lineIndex + 1)
                        if (endIndex >= jsonContent.toString().length) endIndex =
                            jsonContent.toString().length
                        val jsonSub = jsonContent.toString().substring(startIndex, endIndex)
                        if (logToFile) enqueueLog(tmpTag, jsonSub)
                    }
                } else {
                    if (logToFile) enqueueLog(tmpTag, jsonContent.toString())
                }
                printBorder(tmpTag, false)
            }

            else -> if (logToFile) enqueueLog(tmpTag, logStr)
        }
    }

    /**
     * Border lines go only to the file, like the JSON body they frame.
     */
    private fun printBorder(tag: String, isTop: Boolean) {
        if (isTop) {
            if (logToFile) enqueueLog(tag,
                "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        } else {
            if (logToFile) enqueueLog(tag,
                "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        }
    }

    /**
     * The lock makes the offer, the writing check and the drain start one step with respect to
     * other callers.
     */
    @Synchronized
    private fun enqueueLog(tag: String, msg: String?) {
        if (!logToFile || logPath.isEmpty()) return
        // Each entry is one line: timestamp, tag and message separated by colons, ending with a
        // newline.
        logQueue.offer(timeDateFormat.format(Date()) + ": " + tag + " : " + msg + " \n")
        if (!writing) startFileWrite()
    }

    private fun startFileWrite() {
        // Set before submitting, so callers that arrive meanwhile add to the queue without
        // submitting a second task.
        writing = true
        // This runs on the calling thread every time a drain starts, before the task is queued.
        FileUtil.deleteLogByPath(logPath)
        executor.submit { writeQueueToFile() }
    }

    private fun writeQueueToFile() {
        try {
            // The date at drain time picks the file, so entries queued just before midnight can
            // land in the next day's file.
            val nowFormatDate: String = fileDateFormat.format(Date())

            val fileName = "$nowFormatDate.txt"
            val file = File(logPath + File.separator + fileName)

            if (!file.exists()) file.createNewFile()
            // Append mode keeps the entries written earlier the same day.
            val outputStream = FileOutputStream(file, true)

            // Entries added while this loop runs are drained too. Kotlin's toByteArray encodes as
            // UTF-8.
            while (!logQueue.isEmpty()) {
                val msg = logQueue.poll()//return null if queue is empty
                if (msg != null) outputStream.write(msg.toByteArray())
            }

            outputStream.flush()
            outputStream.close()
        } catch (ignored: Exception) {
        } finally {
            // Any exception ends the drain silently, and entries already polled are lost. The
            // queue is checked again afterwards for entries added between the loop seeing it empty
            // and writing being reset, since enqueueLog started no drain for them.
            writing = false
            if (!logQueue.isEmpty()) startFileWrite() // 写完后又入队的日志
        }
    }
}
