/*
 * Declares how tabs are opened from an opener and Message, app-linked by URL, and closed.
 */
package ir.brasalio.present.feature.browser

import android.os.Message

internal interface BrowserWindows {
    fun open(opener: ReadOnlyBrowser?, userGesture: Boolean, message: Message?): Boolean

    fun appLink(tab: ReadOnlyBrowser?, url: String, userGesture: Boolean)

    fun close(tab: ReadOnlyBrowser?)
}
