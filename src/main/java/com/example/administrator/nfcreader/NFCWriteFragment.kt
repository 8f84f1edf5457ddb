/*
 * Shows a dialog with a ripple animation while waiting for a tag, then rewrites that tag when the
 * host activity passes it to onNfcDetected along with a UID, a PID/CID, a SID key and a type. The
 * tag's first record is read first, and two 8-character fields taken from its text feed the new
 * content. The tag is then overwritten with one text record: a zero-padded UID (type 0), an
 * AES-encrypted hex block (type 1) or the plain joined fields (type 2). Attach and detach report
 * the dialog's state to the host, and onNfcDetected needs the views from onCreateView to exist.
 */
package com.example.administrator.nfcreader

import android.content.Context
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.tech.Ndef
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.example.administrator.nfctagwritereadkt.R
import com.skyfishjy.library.RippleBackground

import java.io.IOException

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class NFCWriteFragment : DialogFragment() {

    /**
     * Set in onAttach and dereferenced with !! in onDetach, so the host's callbacks always come in
     * pairs.
     */
    private var mListener: Listener? = null
    val TAG = NFCWriteFragment::class.java.simpleName

    fun newInstance(): NFCWriteFragment {
        /* Return a new instance of NFCWriteFragment */
        return NFCWriteFragment()
    }

    /**
     * Both views stay null until onCreateView has run, and writeToNfc dereferences them with !!,
     * so a tag must not be handed over before the view exists.
     */
    var mTvMessage: TextView? = null
    var mProgress: ProgressBar? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        /* Inflate the fragment view */
        val rootView = inflater.inflate(R.layout.fragment_write, container, false)
        initViews(rootView)
        // The animation runs for as long as the dialog is shown and signals that a tag is awaited.
        val rippleBackground = rootView.findViewById(R.id.wanimation) as RippleBackground
        rippleBackground.visibility = View.VISIBLE
        rippleBackground.startRippleAnimation()
        return rootView
    }

    private fun initViews(rootView: View) {
        mTvMessage = rootView.findViewById(R.id.tv_message) as TextView
        mProgress = rootView.findViewById(R.id.progress) as ProgressBar
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        /* Set the communication interface between this fragment and the hosting activity */
        mListener = context as Write_data
        // The host activity must implement Write_data, or the cast throws ClassCastException
        // before the dialog is displayed.
        mListener!!.onDialogDisplayed()
    }

    override fun onDetach() {
        super.onDetach()
        /* Disconnect the communication interface between this fragment and the hosting activity */
        mListener!!.onDialogDismissed()
    }

    /**
     * NFC Tag is detected, write to it
     */
    fun onNfcDetected(ndef: Ndef?,msgUID:String,msgPidCid:String,msgSidKey:String,msgtype:Long) {
        /* NFC Tag is detected show the progress bar*/
        mProgress!!.visibility = View.VISIBLE

        /* Write to the tag */

        writeToNfc(ndef,msgUID,msgPidCid,msgSidKey,msgtype.toInt())
    }


    /**
     * Write to a NFC Tag
     */
    private fun writeToNfc(ndef: Ndef?,msgUID:String,msgPidCid:String,msgSidKey:String,msgtype:Int) {
        /* Display a progress message */
        mTvMessage!!.text = getString(R.string.message_write_progress)
        if (ndef != null) {
            try {
                try {
                    /* Force connection to tag */
                    ndef.connect()
                    // Null means the tag is formatted for NDEF but holds no message, which is
                    // reported and leaves the tag unwritten.
                    val ndefMessage: NdefMessage? = ndef.ndefMessage

                    if(ndefMessage == null)
                    {
                        mTvMessage!!.setText("No Data in the Tag..")
                    }
                    else
                    // parse the message
                    {
                        // Only the first record is read; it supplies the two fields that are
                        // reused in the record written back.
                        val struid = ndefMessage.records[0]
                        // For a text record with a two-letter language code, the first three
                        // characters of this string are the status byte and that code, which is
                        // why the fields below start at index 3.
                        val readresult = struid.payload.toString(Charsets.UTF_8)

                        // Nineteen characters are the least that substring(11,19) can read, so
                        // shorter content is rejected here.
                        if(readresult.trim { it <= ' ' }.isEmpty() || readresult.length<19 )
                        {
                            mTvMessage!!.setText("No UID input !")
                        }
                        else
                        {
                            // setup UID placement
                            if(msgtype==0)
                            {
                                /* Write the message */
                                val msgcuid = "0000000000000000".substring(0,16-msgUID.length)+msgUID

                                // The UID is left-padded with zeros to 16 characters, e.g. "1A2B"
                                // becomes twelve zeros followed by "1A2B"; an input longer than 16
                                // characters makes the padding substring throw.
                                val recordUid = NdefRecord.createTextRecord("en", msgcuid)
                                val ndefMessageUid = NdefMessage(arrayOf(recordUid))
                                // Writing replaces the tag's entire NDEF message with this single
                                // record, discarding what was read above.
                                ndef.writeNdefMessage(ndefMessageUid)
                                mTvMessage!!.setText("UID : " + msgcuid + "\n")
                            }

                            // encrypted record
                            if(msgtype==1)
                            {
                               // get sitecode
                                val sitekey = readresult.substring(3,11)
                                val site = readresult.substring(11,19)
                               // get UID
                                val msgcuid = "0000000000000000".substring(0,16-msgUID.length)+msgUID
                               //get PK/PID
                                val msgpkid = "00000000".substring(0,8-msgPidCid.length)+msgPidCid

                               // get SK
                                val msgsk = "0000000000000000".substring(0,16-msgSidKey.length)+msgSidKey

                               // generate AES Key
                                val msgEcpid = msgpkid+msgsk+site
                                // The key hex is 8 PID/CID + 16 SID key + 8 site characters, 32 in
                                // all, which become 16 bytes, an AES-128 key; a non-hex character
                                // throws NumberFormatException, caught below.
                                val comkey = ByteArray(msgEcpid.length/2)
                                for (i in comkey.indices) {
                                    comkey[i] = msgEcpid.substring(2 * i, 2 * i + 2).toInt(16).toByte()
                                }

                                //message encryption
                                val msgplainhex = site+sitekey+msgcuid
                                // The plaintext hex is 8 + 8 + 16 = 32 characters, or 16 bytes,
                                // exactly one AES block, which is why NoPadding works here.
                                val msgplain = ByteArray(msgplainhex.length/2)
                                for (i in msgplain.indices) {
                                    msgplain[i] = msgplainhex.substring(2 * i, 2 * i + 2).toInt(16).toByte()
                                }

                                // ECB with a single block encrypts just that block, so the 16
                                // bytes of output match the input length.
                                val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                                val aesKey = SecretKeySpec(comkey, "AES")
                                cipher.init(Cipher.ENCRYPT_MODE, aesKey)
                                val msgcipher= cipher.doFinal(msgplain)

                                // Masking with 0xff stops negative bytes from sign-extending, so
                                // each byte becomes two uppercase hex digits and the record holds
                                // 32 characters.
                                val msgwrite =  msgcipher.joinToString("") { "%02X".format(it.toInt() and 0xff) }

                               // write record
                                val recordEcpid = NdefRecord.createTextRecord("en", msgwrite)
                                val ndefMessageEcpid = NdefMessage(arrayOf(recordEcpid))
                                ndef.writeNdefMessage(ndefMessageEcpid)
                                // The SID key is shown as entered, while the other values are
                                // shown padded.
                                mTvMessage!!.setText("UID : " + msgcuid + "\n" +
                                        "RND : "  + sitekey + "\n" +
                                        "SITE_NO : "+ site + "\n" +
                                        "PID/CID : "+ msgpkid + "\n" +
                                        "SID KEY : "+ msgSidKey+ "\n")
                            }

                            // plain record
                            if(msgtype==2)
                            {

                                // get sitecode
                                val sitekey = readresult.substring(3,11)
                                // Type 2 takes the same fields as type 1 but writes them as
                                // readable hex, with no key derived.
                                val site = readresult.substring(11,19)
                                // get UID
                                val msgcuid = "0000000000000000".substring(0,16-msgUID.length)+msgUID
                                //get PK/PID
                                val msgpkid = "00000000".substring(0,8-msgPidCid.length)+msgPidCid

                                // generate the record
                                val msgwrite = site+sitekey+msgcuid

                                // write record
                                val recordEcpid = NdefRecord.createTextRecord("en", msgwrite)
                                val ndefMessageEcpid = NdefMessage(arrayOf(recordEcpid))
                                ndef.writeNdefMessage(ndefMessageEcpid)
                                // Any msgtype other than 0, 1 or 2 writes nothing and leaves the
                                // progress text in place.
                                mTvMessage!!.setText("UID : " + msgcuid + "\n" +
                                        "RND : "  + sitekey + "\n" +
                                        "SITE_NO : "+ site + "\n" +
                                        "PID/CID : "+ msgpkid + "\n")
                            }

                        }
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    // Every caught failure, whether in I/O, NDEF format or hex parsing, shows the
                    // same error text.
                    mTvMessage!!.text = getString(R.string.message_write_error)
                } catch (e: FormatException) {
                    e.printStackTrace()
                    mTvMessage!!.text = getString(R.string.message_write_error)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    mTvMessage!!.text = getString(R.string.message_write_error)
                }

            } finally {
                // close runs even if connect failed, and the progress bar is hidden in every
                // outcome.
                ndef.close()
                /* Hide the progress bar */
                mProgress!!.visibility = View.GONE
            }
        }
    }

}
