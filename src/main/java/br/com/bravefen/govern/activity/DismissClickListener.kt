/*
 * A single shared dialog button listener whose only action is to dismiss the dialog it belongs to.
 */
package br.com.bravefen.govern.activity

import android.content.DialogInterface

internal class DismissClickListener : DialogInterface.OnClickListener {

    companion object {
        val instance = DismissClickListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
