package ru.tellenor.messenger.data

// Универсальная модель: последнее сообщение, участники, топики.
data class Chat(
    val id: Int,
    val kind: String? = null,
    val title: String? = null,
    val description: String? = null,
    val topics_enabled: Int? = null,
    val is_private: Int? = null,
    val member_count: Int? = null,
    val peer_id: Int? = null,
    val peer: User? = null,
    val my_role: String? = null,
    val my_unread: Int? = null,
    val my_pinned: Int? = null,
    val last_message: LastMessage? = null,
    val peer_presence: Presence? = null,
    val members: List<Member>? = null,
    val topics: List<Topic>? = null,
    val avatar_url: String? = null,
    /** Признак чата «Избранное». */
    val is_favorites: Boolean? = null,
    val updated_at: String? = null
)
