package app.stats

import org.json.JSONObject

/**
 * [JSONObject] that can be filled in by a builder block.
 */
class JsonBuilder() : JSONObject() {

    constructor(init: JsonBuilder.() -> Unit) : this() {
        // init runs after the base constructor, so its puts go into this instance.
        init()
    }

    /** Builds a nested object with [json] and stores it under [key]. */
    fun buildNested(json: JsonBuilder.() -> Unit, key: String) {
        // The nested object is filled completely before it is attached under key.
        val nested = JsonBuilder()
        nested.json()
        put(key, nested)
    }
}
