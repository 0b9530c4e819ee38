/*
 * Groups four nullable feature flags, each defaulting to null when unset.
 */
package ru.tellenor.messenger.data

data class MetaFeatures(val sse: Boolean? = null, val poll: Boolean? = null,
                        val topics: Boolean? = null, val max: Boolean? = null)
