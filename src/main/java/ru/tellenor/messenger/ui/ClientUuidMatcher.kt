package ru.tellenor.messenger.ui

import ru.tellenor.messenger.data.Message

/** Matches a message by its client_uuid. */
internal class ClientUuidMatcher(private val clientUuid: String) : Function1<Message, Boolean> {
    /**
     * Exact, case-sensitive comparison against the given client UUID.
     */
    override fun invoke(message: Message): Boolean = message.client_uuid == clientUuid
}
