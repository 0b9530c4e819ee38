/*
 * Holds one shared Gson instance with default settings.
 */
package ru.tellenor.messenger.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object Json {
    val gson: Gson = GsonBuilder().create()
}
