package ru.tellenor.messenger.ui

/** Sends the sticker picked in the sticker sheet. */
internal class StickerSelectionListener(private val activity: ChatActivity) : Function1<StickerSheet.AssetItem, Unit> {
    override fun invoke(item: StickerSheet.AssetItem) {
        // Sending is left to the activity; this only adapts the callback type.
        activity.sendSticker(item)
    }
}
