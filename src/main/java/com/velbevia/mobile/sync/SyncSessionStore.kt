/*
 * Persists one sync session, made of a server address, access and refresh tokens, and company and
 * client ids, as string entries in an encrypted preferences file. It falls back to a plain file
 * when the encrypted one cannot be created. Every public method resolves the store again through
 * prefs, so each call works on whichever file that call managed to open. updateTokens builds on
 * load and merges only into a session that already exists.
 */
package com.velbevia.mobile.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Guarda a sessão num armazenamento encriptado — EncryptedSharedPreferences
 * (AndroidX Security), com a chave mestra do MasterKeys (AES256_GCM_SPEC). Se o
 * EncryptedSharedPreferences falhar a criar, faz fallback para
 * SharedPreferences normais.
 */
object SyncSessionStore {
    private const val PREFS_NAME = "nexus_sync_session"
    private const val KEY_SERVER = "serverUrl"
    private const val KEY_ACCESS = "accessToken"
    private const val KEY_REFRESH = "refreshToken"
    private const val KEY_COMPANY = "companyId"
    private const val KEY_CLIENT = "clientId"
    private const val FALLBACK_NAME = "nexus_sync_session_plain"

    data class Session(
        val serverUrl: String,
        val accessToken: String,
        val refreshToken: String,
        val companyId: String,
        val clientId: String
    ) {
        /**
         * Both the address and the access token must be non-blank, which is stricter than load, so
         * a loaded session may still be unusable.
         */
        val isUsable: Boolean get() = accessToken.isNotBlank() && serverUrl.isNotBlank()
    }

    @JvmStatic
    fun save(context: Context, session: Session) {
        // The address is trimmed and loses its trailing slashes, so " host/api// " is stored as
        // "host/api".
        prefs(context).edit()
            .putString(KEY_SERVER, session.serverUrl.trim().trimEnd('/'))
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putString(KEY_COMPANY, session.companyId)
            .putString(KEY_CLIENT, session.clientId)
            .apply()
    }

    /** Actualiza só os tokens, preservando o resto; um refresh token vazio mantém o actual. */
    @JvmStatic
    fun updateTokens(context: Context, accessToken: String, refreshToken: String?) {
        // With no stored session there is nothing to merge into, so the call does nothing.
        val current = load(context) ?: return
        save(context, current.copy(
            accessToken = accessToken,
            refreshToken = refreshToken.let { if (it.isNullOrBlank()) current.refreshToken else it }
        ))
    }

    @JvmStatic
    fun load(context: Context): Session? {
        val p = prefs(context)
        val session = Session(
            serverUrl = p.getString(KEY_SERVER, "") ?: "",
            accessToken = p.getString(KEY_ACCESS, "") ?: "",
            refreshToken = p.getString(KEY_REFRESH, "") ?: "",
            companyId = p.getString(KEY_COMPANY, "") ?: "",
            clientId = p.getString(KEY_CLIENT, "") ?: ""
        )
        // Missing keys read as empty strings, so this is null only when both the address and the
        // access token are blank.
        return session.takeIf { it.serverUrl.isNotBlank() || it.accessToken.isNotBlank() }
    }

    @JvmStatic
    fun clear(context: Context) {
        // The store prefs opened earlier is unknown here, so the plain fallback file is cleared
        // explicitly as well.
        prefs(context).edit().clear().apply()
        // Limpar também o fallback, se tiver sido usado.
        context.getSharedPreferences(FALLBACK_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        return try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                PREFS_NAME,
                masterKeyAlias,
                context.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Any exception while creating the encrypted store lands here, and the separate file
            // name keeps plain entries apart from the encrypted file.
            context.applicationContext.getSharedPreferences(FALLBACK_NAME, Context.MODE_PRIVATE)
        }
    }
}
