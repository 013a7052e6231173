/*
 * A shared no-argument callback that does nothing, usable wherever a () -> Unit is required.
 */
package com.belterix.data.repository

internal val RepositoryNoOp: () -> Unit = {}
