/*
 * Turns a parsed org.json tree into nested LinkedHashMap and ArrayList values. toMap and toList
 * call each other whenever a value is itself an object or array, and pass every other value
 * through unchanged.
 */
package app.stats

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recursively converts org.json values into plain Kotlin collections.
 */
internal object JsonConverter {

    fun toMap(jsonObject: JSONObject): LinkedHashMap<String, Any?> =
        LinkedHashMap<String, Any?>().also { map ->
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // JSONObject.NULL is neither a JSONObject nor a JSONArray, so a JSON null stays as
                // that sentinel object rather than becoming Kotlin null.
                map[key] = when (val value = jsonObject.get(key)) {
                    is JSONObject -> toMap(value)
                    is JSONArray -> toList(value)
                    else -> value
                }
            }
        }

    /**
     * Elements are added by index, so the list keeps the array's order and length, including null
     * sentinels.
     */
    fun toList(jsonArray: JSONArray): ArrayList<Any?> =
        ArrayList<Any?>().also { list ->
            for (i in 0 until jsonArray.length()) {
                list.add(
                    when (val value = jsonArray.get(i)) {
                        is JSONObject -> toMap(value)
                        is JSONArray -> toList(value)
                        else -> value
                    }
                )
            }
        }
}
