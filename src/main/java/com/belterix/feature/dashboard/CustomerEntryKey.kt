/*
 * Gives each directory entry its own id() as its list key.
 */
package com.belterix.feature.dashboard

internal object CustomerEntryKey : (CustomerDirectoryEntry) -> Any {
    override fun invoke(entry: CustomerDirectoryEntry): Any = entry.id()
}
