/*
 * Keeps only digits, at most the first four: "12a-345" gives "1234".
 */
package com.belterix.feature.repair

private object FourDigitFilter : (String) -> String {
  override fun invoke(input: String) = input.filter(Char::isDigit).take(4)
}
