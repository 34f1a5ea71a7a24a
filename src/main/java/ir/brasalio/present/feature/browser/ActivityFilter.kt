/*
 * A predicate that accepts a value only when it is an Activity.
 */
package ir.brasalio.present.feature.browser

import android.app.Activity

internal object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(context: Any?): Boolean = context is Activity
}
