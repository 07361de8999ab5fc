/*
 * Extension helpers: a preferences string read that gives null for a missing key, a shortcut to
 * subscribe an Observable on the io scheduler, and a color lookup.
 */
package core.util

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun Context.colorValue(colorRes: Int): Int = getColor(colorRes)
