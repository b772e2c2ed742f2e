package app.stats

/**
 * Receives the outcome of a [StatsRequest]: the response, or the exception that stopped it.
 */
interface ResponseCallback {
    fun onResponse(response: HttpResponse?)

    fun onFailure(exception: Exception?)
}
