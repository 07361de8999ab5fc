/*
 * Creates one Gson instance, which getSerializer hands to every caller.
 */
package core.json

import com.google.gson.Gson

object JsonSerializer {
    private val gson = Gson()

    @JvmStatic
    fun getSerializer(): Gson = gson
}
