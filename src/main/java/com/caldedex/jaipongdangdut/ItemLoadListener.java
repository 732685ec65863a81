/*
 * Passes an item load back to the player activity: status messages with code -3 or -1 become the
 * activity's error text, and a finished load is handed, with its item, to
 * AudioplayerActivity.playLoadedItem.
 */
package com.caldedex.jaipongdangdut;

final class ItemLoadListener implements ItemLoader.Listener {
    final AudioplayerActivity owner;
    final AudioItem item;

    ItemLoadListener(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        // Messages with any other code are dropped.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }

    @Override
    public final void onLoaded(ItemResult itemresult) {
        AudioplayerActivity.playLoadedItem(owner, item, itemresult);
    }
}
