package ru.tellenor.messenger.data

/** Server version, limits + feature flags. */
data class MetaResponse(val version: String? = null, val limits: MetaLimits? = null,
                        val features: MetaFeatures? = null)
