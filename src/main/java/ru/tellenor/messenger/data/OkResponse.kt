package ru.tellenor.messenger.data

/** Common response shapes. */
data class OkResponse(val ok: Boolean? = null)
