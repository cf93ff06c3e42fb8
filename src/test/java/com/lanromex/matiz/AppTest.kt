/*
 * Checks under Robolectric that the manifest and resources give the expected app name, launcher
 * icon, theme and foreground drawable. It also checks that the icon background color has the same
 * value as the vacio screen background in the theme colors.
 */
package com.lanromex.matiz

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun nombreIconoYTemaDeLaApp() {
        val context: Context = ApplicationProvider.getApplicationContext()
        assertEquals("MatiZ", context.getString(R.string.app_name))
        val info = context.applicationInfo
        assertEquals(R.mipmap.ic_launcher, info.icon)
        assertEquals(R.style.Theme_Matiz, info.theme)
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
        assertNotNull(context.getDrawable(R.drawable.ic_launcher_fg))
        assertEquals(0xFF0B0B12.toInt(), context.getColor(R.color.ic_bg))
    }
}
