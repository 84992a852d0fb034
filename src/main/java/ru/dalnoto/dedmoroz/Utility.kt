package ru.dalnoto.dedmoroz

import android.content.Context
import android.support.v4.content.ContextCompat
import android.widget.TextView
import android.widget.Toast

/**
 * App-wide helpers that need a context; MainActivity sets ctx when it is created.
 */
object Utility {
    lateinit var ctx: Context

    /**
     * Shows a long toast of text in the given colour resource. A text toast has no view of its own
     * from targetSdk 30 on, so the toast gets its own TextView.
     */
    fun showToast(text: String, colorRes: Int) {
        val view = TextView(ctx)
        view.text = text
        view.setTextColor(ContextCompat.getColor(ctx, colorRes))
        view.setBackgroundColor(0xCC000000.toInt())
        view.setPadding(24, 16, 24, 16)
        val toast = Toast(ctx)
        toast.view = view
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }
}
