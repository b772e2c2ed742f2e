/*
 * Returns the value mapped to the given key, or null when no entry matches.
 */
package app.engagement

abstract class ValueLookup<T>(private val valueMap: Map<String, T>) {
    fun fromString (string: Any?) = valueMap[string]
}
