/*
 * Private callback that does nothing and is visible only within this file.
 */
package com.belterix.feature.repair

private val NoOp: () -> Unit = {}
