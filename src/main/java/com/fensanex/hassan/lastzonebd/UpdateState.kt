/*
 * The offered update and the state of its install, kept in Prefs. begin records the rev whose
 * install has started as pending; settle, run when the app starts again, turns it into the applied
 * rev; clear drops it after a failed or cancelled install. applied is 0 when none was applied.
 */
package com.fensanex.hassan.lastzonebd

data class UpdateInfo(
    val build: Int,
    val version: String,
    val apk: String,
    val force: Boolean,
    val notes: String,
    val rev: Int
)

object UpdateState {
    private const val PENDING = "upd_pending"
    private const val APPLIED = "upd_applied"

    fun begin(rev: Int) = Prefs.put(PENDING, rev.toString())

    fun clear() = Prefs.remove(PENDING)

    fun settle() {
        val p = Prefs.get(PENDING) ?: return
        Prefs.put(APPLIED, p)
        Prefs.remove(PENDING)
    }

    fun applied(): Int = Prefs.get(APPLIED)?.toIntOrNull() ?: 0
}
