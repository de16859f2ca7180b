package com.ralretro.impresorasandroid

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithEmptyQueue() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Sin impresora configurada", activity.findViewById<TextView>(R.id.txtPrinterDetail).text.toString())
        assertEquals("+ ARCHIVOS", activity.findViewById<Button>(R.id.btnAddFiles).text.toString())
    }
}
