package com.example.administrator.nfcreader

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: launches the app, types the given fields, taps write and presents a tag holding the given text. */
@RunWith(RobolectricTestRunner::class)
class WriteExample {
    @Test
    fun run() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(Write_data::class.java, launch).setup()
        val p = System.getProperties()
        val dialog = tapWrite(controller, p.getProperty("uid"), p.getProperty("pidCid"), p.getProperty("sidKey"),
                p.getProperty("type").toInt())
        val tag = FakeTag(p.getProperty("tag"))
        present(controller, tag)
        println("Dialog:\n" + dialog.mTvMessage!!.text)
        println("Tag record: " + tag.text)
    }
}
