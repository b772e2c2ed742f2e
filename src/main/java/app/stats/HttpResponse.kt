/*
 * Holds a finished HTTP request's body bytes, status code, message and header map as a value whose
 * equality, hash and string form use the body's contents rather than the array reference.
 */
package app.stats

import java.util.TreeMap

/**
 * Response body, status code, message and response headers of a completed HTTP request.
 */
class HttpResponse(val data: ByteArray, val status: Int, val message: String, val respHeaders: TreeMap<*, *>) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as HttpResponse

        // Arrays compare by reference by default, so contentEquals is what makes two responses
        // with identical bytes equal.
        if (!data.contentEquals(other.data)) return false
        if (status != other.status) return false
        if (message != other.message) return false
        if (respHeaders != other.respHeaders) return false

        return true
    }

    override fun hashCode(): Int {
        // Fields fold in with multiplier 31 in the order equals checks them, and the body uses
        // contentHashCode, so equal responses always hash equally.
        var result = data.contentHashCode()
        result = 31 * result + status
        result = 31 * result + message.hashCode()
        result = 31 * result + respHeaders.hashCode()
        return result
    }

    override fun toString(): String = "Response(data=${data.contentToString()}, status=$status, message=$message, respHeaders=$respHeaders)"
}
