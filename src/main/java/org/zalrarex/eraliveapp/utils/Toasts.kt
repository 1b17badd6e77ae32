/*
 * Shows a text as a short or long toast in the given context.
 */
package org.zalrarex.eraliveapp.utils

import android.content.Context
import android.widget.Toast

fun longToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}

fun shortToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
