/*
 * An IOException subtype for the home feature that can wrap a cause, which defaults to null.
 */
package ir.brasalio.present.feature.home

import java.io.IOException

class HomeOffline(cause: Throwable? = null) : IOException(cause)
