/*
 * Gives every object its simple class name and its identity hash as lowercase hex.
 */
package dispatch

internal val Any.classSimpleName: String get() = this::class.java.simpleName

internal val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))
