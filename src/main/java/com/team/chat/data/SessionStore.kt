/*
 * Keeps the login token, server URL, nickname and per-conversation drafts in one private
 * SharedPreferences file. Only the token is also held in two volatile fields, and clear() resets
 * them so the next read reloads it.
 */
package com.team.chat.data

import android.content.Context

/** Persists the login session + server URL + light UI prefs. */
class SessionStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("team_chat_session", Context.MODE_PRIVATE)

    // The token is kept in memory after the first read, so SharedPreferences is not read again on
    // every access.
    @Volatile private var tokenCache: String? = null
    @Volatile private var tokenLoaded = false

    var token: String?
        get() {
            // A missing token is cached as null and marked loaded, so it is not looked up again.
            if (!tokenLoaded) {
                tokenCache = prefs.getString(KEY_TOKEN, null)
                tokenLoaded = true
            }
            return tokenCache
        }
        set(value) {
            val ed = prefs.edit()
            if (value == null) ed.remove(KEY_TOKEN) else ed.putString(KEY_TOKEN, value)
            ed.apply()
            // apply() writes in the background, so the cache is set here to make the getter return
            // the new value at once.
            tokenCache = value
            tokenLoaded = true
        }

    var serverUrl: String?
        get() = prefs.getString(KEY_SERVER, null)
        set(value) = prefs.edit().run {
            // Unlike the token, this value is read from prefs on every access.
            if (value == null) remove(KEY_SERVER) else putString(KEY_SERVER, value); apply()
        }

    var nickname: String?
        get() = prefs.getString(KEY_NICKNAME, null)
        set(value) = prefs.edit().run {
            if (value == null) remove(KEY_NICKNAME) else putString(KEY_NICKNAME, value); apply()
        }

    /** The unsent draft of a conversation. */
    fun draft(convId: String): String = prefs.getString("draft_$convId", "") ?: ""

    fun setDraft(convId: String, text: String) {
        prefs.edit().run {
            // An empty draft removes its key, so cleared drafts leave no entries.
            if (text.isEmpty()) remove("draft_$convId") else putString("draft_$convId", text)
            apply()
        }
    }

    fun clear() {
        // This wipes every key in the file, drafts included.
        prefs.edit().clear().apply()
        tokenCache = null
        tokenLoaded = false
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_SERVER = "server_url"
        const val KEY_NICKNAME = "nickname"
    }
}
