/*
 * Holds an Android TextView in a public field that callers can reach.
 */
package textview

import android.widget.TextView

class TextViewHelper(@JvmField val view: TextView)
