package app.stats

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap

/**
 * Performs the HTTP call of one [StatsRequest] and hands the result back to it.
 */
class SendTask(private val request: StatsRequest) : Runnable {
    override fun run() {
        try {
            val connection = URL(request.url + request.getQueryString()).openConnection() as HttpURLConnection
            try {
                for ((key, value) in request.headers) connection.setRequestProperty(key, value)
                connection.requestMethod = "POST"
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }
                val status = connection.responseCode
                // Error statuses carry their body on the error stream.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                val data = stream?.use { it.readBytes() } ?: ByteArray(0)
                // The status line is listed under a null key, which a TreeMap can't hold.
                val headers = TreeMap<String, List<String>>()
                connection.headerFields.forEach { (key, value) -> if (key != null) headers[key] = value }
                request.deliverResult(HttpResponse(data, status, connection.responseMessage ?: "", headers), null)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            request.deliverResult(null, e)
        }
    }
}
