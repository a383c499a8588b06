/*
 * Uploads an image to an analysis server as a multipart/form-data POST and returns the response
 * body as text. doPostSync builds the body by hand, writing the parts file, device, timestamp, enc
 * and package in that order. Each part is framed by the same boundary, and a closing boundary
 * follows the last one. The call blocks on network I/O, so on Android it must run off the main
 * thread. getAnalysisServerUrl supplies the usual target URL.
 */
package com.solterio.libcamerafindstone.utils

import com.dalvetra.commonlibrary.constants.Constants
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class CameraTerritoryAnalysisServerUtil {
    companion object {
        const val FILE_EXT = "jpg"
        const val ANALYSIS_SERVER_URL = "https://203.0.113.10:8000/api/uploadfile"
        // System property that gives the analysis server URL; without it ANALYSIS_SERVER_URL is used
        const val ANALYSIS_SERVER_URL_PROPERTY = "solterio.camera.analysis.url"

        /**
         * getProperty returns the default when the property is unset, so the built-in URL applies
         * unless a system property overrides it.
         */
        fun getAnalysisServerUrl(): String = System.getProperty(ANALYSIS_SERVER_URL_PROPERTY, ANALYSIS_SERVER_URL)

        @Throws(IOException::class)
        fun doPostSync(urlToRead: String?, extName: String, fileBytes: ByteArray?): String {
            val date = Date()
            val df = SimpleDateFormat("yyyyMMddHHmmss")
            // The pattern gives a 14-digit local stamp to the second, so two uploads in the same
            // second get the same file name.
            val name = df.format(date) + "." + extName
            // nameUUIDFromBytes is deterministic, so every request uses the same boundary, and
            // that sequence must not occur inside the uploaded bytes.
            val boundary = UUID.nameUUIDFromBytes("1234".toByteArray()) //用于分隔
            val prefix = "--"
            val end = "\r\n"//数据结束标志

            val url = URL(urlToRead)
            val httpUrlConnection = url.openConnection() as HttpURLConnection
            // Allows 30 s to connect and 60 s of waiting on each read.
            httpUrlConnection.connectTimeout = 30 * 1000
            httpUrlConnection.readTimeout = 60 * 1000
            httpUrlConnection.useCaches = false

            httpUrlConnection.doOutput = true
            httpUrlConnection.requestMethod = "POST"
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive")
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache")
            // The header carries the bare boundary; the body adds the "--" prefix before each part
            // and "--" at both ends of the closing line.
            val type = "multipart/form-data;boundary=$boundary"
            httpUrlConnection.setRequestProperty("Content-Type", type)

            val dos = DataOutputStream(httpUrlConnection.outputStream)
            dos.writeBytes(prefix + boundary + end)
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"$name\"")
            dos.writeBytes(end)
            // Each part's headers end with CRLF plus an empty line before its content.
            dos.writeBytes(end)
            dos.write(fileBytes)
            dos.writeBytes(end)

            dos.writeBytes(prefix + boundary + end)
            dos.writeBytes("Content-Disposition: form-data; name=\"device\"")
            dos.writeBytes(end)
            dos.writeBytes(end)
            dos.write("aos".toByteArray())
            dos.writeBytes(end)

            /**
             * timestamp and encryption code
             */
            val timestamp: String = (System.currentTimeMillis() / 1000).toString()
            // The timestamp is Unix seconds, and the same string is reused to build enc, so both
            // parts refer to the same second.
            dos.writeBytes(prefix + boundary + end)
            dos.writeBytes("Content-Disposition: form-data; name=\"timestamp\"")
            dos.writeBytes(end)
            dos.writeBytes(end)
            dos.write(timestamp.toByteArray())
            dos.writeBytes(end)

            // enc is derived from the timestamp joined by '/' to a fixed suffix, so its value
            // changes every second.
            val verificationKey = EncodingUtils.EncodingSimpleUTF8(timestamp + "/" + "Solterio")

            dos.writeBytes(prefix + boundary + end)
            dos.writeBytes("Content-Disposition: form-data; name=\"enc\"")
            dos.writeBytes(end)
            dos.writeBytes(end)
            dos.write(verificationKey.toByteArray())
            dos.writeBytes(end)

            val packageName = Constants.PACKAGE_NAME

            dos.writeBytes(prefix + boundary + end)
            dos.writeBytes("Content-Disposition: form-data; name=\"package\"")
            dos.writeBytes(end)
            dos.writeBytes(end)
            dos.write(packageName.toByteArray())
            dos.writeBytes(end)

            dos.writeBytes(prefix + boundary + prefix + end)
            dos.flush()
            // Closing the output finishes the request body; the response is read only afterwards.
            dos.close()

            val inputStream = BufferedInputStream(httpUrlConnection.inputStream)
            val reader = BufferedReader(InputStreamReader(inputStream))
            val result = java.lang.StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                result.append(line).append("\n")
            }
            reader.close()
            val responseMessage = result.toString() //得到服务器端响应内容
            inputStream.close() //关闭数输入流
            httpUrlConnection.disconnect() //关闭连接
            return responseMessage
        }

    }
}
