// Stand-in for the Hawk library (com.orhanobut:hawk, not served by any registry here): a key-value
// store in SharedPreferences. Each value is kept as gson JSON after its class name (and, for a
// collection, the class name of its first element), so it comes back as its real classes.
package com.orhanobut.hawk

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object Hawk {
    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    fun init(context: Context): HawkBuilder = HawkBuilder(context.applicationContext)

    class HawkBuilder(private val context: Context) {
        fun build() {
            prefs = context.getSharedPreferences("Hawk2", Context.MODE_PRIVATE)
        }
    }

    private fun store(): SharedPreferences = prefs ?: error("Hawk.init(context).build() was not called")

    fun <T> put(key: String, value: T): Boolean {
        if (value == null) return store().edit().remove(key).commit()
        val element = (value as? Collection<*>)?.firstOrNull { it != null }
        val names = value.javaClass.name + "|" + (element?.javaClass?.name ?: "")
        return store().edit().putString(key, names + "\n" + gson.toJson(value)).commit()
    }

    fun <T> get(key: String): T? {
        val stored = store().getString(key, null) ?: return null
        val (names, json) = stored.split("\n", limit = 2)
        val (className, elementName) = names.split("|")
        val type = if (elementName.isEmpty()) Class.forName(className)
        else TypeToken.getParameterized(Class.forName(className), Class.forName(elementName)).type
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson<Any>(json, type) as T
    }

    fun <T> get(key: String, defaultValue: T): T = get(key) ?: defaultValue
}
