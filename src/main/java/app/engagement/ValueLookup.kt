package app.engagement

abstract class ValueLookup(private val valueMap: LinkedHashMap<out Any, Any>) {
    /**
     * Returns null for any key not in the map, null included.
     */
    fun fromString (string: Any?) = valueMap[string]
}
