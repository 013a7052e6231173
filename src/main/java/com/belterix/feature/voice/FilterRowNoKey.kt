/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.belterix.feature.voice

private object FilterRowNoKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
