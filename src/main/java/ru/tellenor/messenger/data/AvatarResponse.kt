/*
 * Avatar reply carrying two optional fields, each null when absent.
 */
package ru.tellenor.messenger.data

data class AvatarResponse(val avatar: String? = null, val avatar_url: String? = null)
