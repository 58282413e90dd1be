package com.syratec.display

import android.content.Context

/**
 * The PIN that unlocks the kiosk settings, kept in the app's preferences. Until one is set the PIN
 * is 1234.
 */
object PinManager {

    private const val PREFS_NAME="kiosk_pin"
    private const val PREF_PIN="pin"
    private const val DEFAULT_PIN="1234"

    private fun prefs(context:Context)=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)

    fun isUsingDefault(context:Context):Boolean=!prefs(context).contains(PREF_PIN)

    fun verify(context:Context,pin:String):Boolean=pin==(prefs(context).getString(PREF_PIN,null) ?: DEFAULT_PIN)

    fun set(context:Context,pin:String){ prefs(context).edit().putString(PREF_PIN,pin).apply() }
}
