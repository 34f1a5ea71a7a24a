/*
 * A shared no-argument function object whose every call returns null.
 */
package ir.brasalio.present.core.designsystem

/** A `() -> Void?` that always returns null. */
internal object NullVoidLambda : () -> Void? {
    override fun invoke(): Void? = null
}
