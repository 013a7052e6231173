/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.belterix.feature.repair

internal object NoContentType : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
