/*
 * Takes a UID, PID/CID, SID key and spinner type from a form. The write button opens an
 * NFCWriteFragment dialog, and the next tag presented is handed to that dialog. While the activity
 * is resumed, foreground dispatch returns discovered tags to it through onNewIntent. The dialog's
 * Listener callbacks set isDialogDisplayed, and a tag is forwarded only while that flag is true.
 */
package com.example.administrator.nfcreader

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.FragmentActivity

import com.example.administrator.nfctagwritereadkt.R

class Write_data : FragmentActivity(), Listener {

    var mEtUid: EditText? = null
    var mEtPidCid: EditText? = null
    var mEtSidKey: EditText? = null
    var mSpType: Spinner? = null
    private var mNfcWriteFragment: NFCWriteFragment? = null
    var isDialogDisplayed = false
    private var mNfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_data)
        mEtUid = findViewById(R.id.et_uid) as EditText
        mEtPidCid = findViewById(R.id.et_pid_cid) as EditText
        mEtSidKey = findViewById(R.id.et_sid_key) as EditText
        mSpType = findViewById(R.id.sp_type) as Spinner
        (findViewById(R.id.btn_write) as Button).setOnClickListener { showWriteFragment() }
        // Null on a device without NFC, in which case the safe calls in onResume and onPause do
        // nothing.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    private fun showWriteFragment() {
        mNfcWriteFragment = NFCWriteFragment()
        mNfcWriteFragment!!.show(supportFragmentManager, mNfcWriteFragment!!.TAG)
    }

    override fun onDialogDisplayed() {
        isDialogDisplayed = true
    }

    override fun onDialogDismissed() {
        isDialogDisplayed = false
    }

    override fun onResume() {
        super.onResume()
        /* Take the tags while this activity is in front */
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Mutable so the system can add the tag extras when it fires; SINGLE_TOP delivers the
        // intent to onNewIntent of this instance instead of starting a new one.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        // Null filters and tech lists route every discovered tag to this activity.
        mNfcAdapter?.enableForegroundDispatch(this, pendingIntent, null, null)
    }

    override fun onPause() {
        super.onPause()
        mNfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        // Tags arriving with no dialog open are dropped; the field texts are read at this moment,
        // so edits made while the dialog is open are the ones written.
        if (tag != null && isDialogDisplayed) {
            mNfcWriteFragment!!.onNfcDetected(Ndef.get(tag), mEtUid!!.text.toString(), mEtPidCid!!.text.toString(),
                    mEtSidKey!!.text.toString(), mSpType!!.selectedItemId)
        }
    }
}
