package util

import android.os.Bundle

/**
 * Copies event params into a Bundle: numbers, booleans and strings keep their type, any other
 * value goes in as its text and a null value as a null string.
 */
fun toBundle(map: Map<String, Any?>): Bundle = Bundle().apply {
    for ((key, value) in map) {
        when (value) {
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Double -> putDouble(key, value)
            is Float -> putFloat(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value?.toString())
        }
    }
}
