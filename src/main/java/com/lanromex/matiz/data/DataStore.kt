package com.lanromex.matiz.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Único DataStore de preferencias del proceso, donde Progreso guarda todo. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "progreso")
