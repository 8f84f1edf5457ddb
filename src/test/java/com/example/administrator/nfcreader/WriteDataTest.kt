/*
 * Drives Write_data through Robolectric the way a user would. tapWrite fills the form and opens
 * the dialog, present delivers a tag intent that reaches onNewIntent, and write joins the two and
 * returns the dialog's message. Tests compare that message and the text left on the FakeTag with
 * expected values. The controller is a field, so each test method gets a fresh activity.
 */
package com.example.administrator.nfcreader

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.os.Looper
import android.view.View
import android.widget.Button
import com.example.administrator.nfctagwritereadkt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Does the user's part: fills the form, picks the type and taps write; returns the write dialog. */
fun tapWrite(controller: ActivityController<Write_data>, uid: String, pidCid: String, sidKey: String, type: Int): NFCWriteFragment {
    val activity = controller.get()
    activity.mEtUid!!.setText(uid)
    activity.mEtPidCid!!.setText(pidCid)
    activity.mEtSidKey!!.setText(sidKey)
    activity.mSpType!!.setSelection(type)
    (activity.findViewById(R.id.btn_write) as Button).performClick()
    // Showing the dialog is committed later on the main looper; idling runs that step so the
    // fragment exists and onDialogDisplayed has fired.
    shadowOf(Looper.getMainLooper()).idle()
    return activity.supportFragmentManager.fragments.last() as NFCWriteFragment
}

/** Presents the tag as NFC foreground dispatch does. */
fun present(controller: ActivityController<Write_data>, tag: FakeTag) {
    controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag))
}

@RunWith(RobolectricTestRunner::class)
class WriteDataTest {
    private val controller = Robolectric.buildActivity(Write_data::class.java).setup()

    /**
     * The default dialog is created only when the caller passes none, which lets errorPaths
     * present several tags to one dialog.
     */
    private fun write(tag: FakeTag, uid: String, type: Int, dialog: NFCWriteFragment = tapWrite(controller, uid, "1234", "99", type)): String {
        present(controller, tag)
        // Progress must be hidden once a presentation ends, on success and failure alike.
        assertEquals(View.GONE, dialog.mProgress!!.visibility)
        return dialog.mTvMessage!!.text.toString()
    }

    @Test
    fun writeOpensTheDialogAndDismissClosesIt() {
        val dialog = tapWrite(controller, "1A2B", "1234", "99", 0)
        assertTrue(dialog.isVisible)
        assertTrue(controller.get().isDialogDisplayed)
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.get().isDialogDisplayed)
    }

    private fun writes(uid: String, type: Int, message: String, record: String) {
        val tag = FakeTag("0011223344556677")
        assertEquals(message, write(tag, uid, type))
        assertEquals(record, tag.text)
    }

    @Test
    fun writesTheUid() {
        writes("1A2B", 0, "UID : 0000000000001A2B\n", "0000000000001A2B")
        // A 4-character UID is left-padded with zeros to 16 characters; a 17-character UID keeps
        // only its first 16.
        writes("12345678901234567", 0, "UID : 1234567890123456\n", "1234567890123456")
    }

    /**
     * Type 1: the tag text 0011223344556677 splits into RND 00112233 and SITE_NO 44556677, and
     * PID/CID 1234 is padded to 8 digits.
     */
    @Test
    fun writesTheEncryptedRecord() = writes("ABC", 1,
            "UID : 0000000000000ABC\nRND : 00112233\nSITE_NO : 44556677\nPID/CID : 00001234\nSID KEY : 99\n",
            "B92EE3FC83B2A171B8B3A82AED573B6C")

    /**
     * The type 2 record joins SITE_NO, RND and UID (44556677 + 00112233 + 0000000000001A2B), and
     * the message has no SID KEY line.
     */
    @Test
    fun writesThePlainRecord() = writes("1A2B", 2, "UID : 0000000000001A2B\nRND : 00112233\nSITE_NO : 44556677\nPID/CID : 00001234\n",
            "44556677001122330000000000001A2B")

    @Test
    fun errorPaths() {
        val dialog = tapWrite(controller, "1A2B", "1234", "99", 2)
        assertEquals("No Data in the Tag..", write(FakeTag(null), "1A2B", 2, dialog))
        assertEquals("No UID input !", write(FakeTag("001122334455667"), "1A2B", 2, dialog))
        // A removed tag must produce the write error and keep its old text.
        val lost = FakeTag("0011223344556677").apply { present = false }
        assertEquals(dialog.getString(R.string.message_write_error), write(lost, "1A2B", 2, dialog))
        assertEquals("0011223344556677", lost.text)
        val ndef = Ndef.get(lost.tag)
        // A failed write must not leave the Ndef connected.
        dialog.onNfcDetected(ndef, "1A2B", "1234", "99", 2)
        assertFalse(ndef.isConnected)
        // Once dismissed, isDialogDisplayed is false, so the next tag is ignored and keeps its
        // text.
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        val tag = FakeTag("0011223344556677")
        present(controller, tag)
        assertEquals("0011223344556677", tag.text)
        assertEquals(controller.get().getString(R.string.message_write_error), write(tag, "XYZ", 1))
    }
}
