// Stand-in for an NFC tag (a device): serves the framework's real Ndef from one NDEF message kept in memory.
package com.example.administrator.nfcreader

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.Proxy

class FakeTag(text: String?) {
    var message: NdefMessage? = text?.let { NdefMessage(arrayOf(NdefRecord.createTextRecord("en", it))) }
    /** False once the tag is taken away: reads and writes then fail as with a lost tag. */
    var present = true

    private val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
        when (method.name) {
            "isNdef", "isTagUpToDate" -> true
            "isPresent" -> present
            "ndefRead" -> if (present) message else null
            "ndefWrite" -> if (present) { message = args[1] as NdefMessage; 0 } else -1
            else -> if (method.returnType == Int::class.java) 0 else null
        }
    } as INfcTag

    val tag: Tag
        get() = Tag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle()), 0, 0L, service)
            .apply { setConnectedTechnology(TagTechnology.NDEF) }

    /** The text of the record now on the tag. */
    val text: String?
        get() = message?.records?.get(0)?.payload?.let { String(it, 3, it.size - 3) }
}
