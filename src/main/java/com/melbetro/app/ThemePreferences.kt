/*
 * Stores the theme choice as a string in the "theme" preferences DataStore and exposes it as a
 * Flow of ThemeMode. Reads map the stored string through ThemeMode.fromStorage, so a missing or
 * unknown value becomes SYSTEM. setThemeMode writes the enum's storageValue, which the Flow then
 * emits again.
 */
package com.melbetro.app

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import java.io.IOException

class ThemePreferences(private val context: Context) {
    private val keyThemeMode = stringPreferencesKey("theme_mode")

    val themeMode: Flow<ThemeMode> = context.themeDataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read I/O failure falls back to empty preferences, so the Flow emits SYSTEM
                // instead of failing.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            ThemeMode.fromStorage(preferences[keyThemeMode])
        }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.themeDataStore.edit { preferences ->
            preferences[keyThemeMode] = mode.storageValue
        }
    }
}

val Context.themeDataStore by preferencesDataStore("theme")

enum class ThemeMode(val storageValue: String) {
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    companion object {
        fun fromStorage(value: String?) = entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
