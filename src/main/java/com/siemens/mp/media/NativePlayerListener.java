package com.siemens.mp.media;

import java.util.Vector;

/**
 * The one hub that hands the native sound events on to every PlayerListener added to a
 * NativePlayer, each with the Player it was added to.
 */
public class NativePlayerListener {

    /**
     * These are parallel lists: entry i of each belongs together, and add and remove keep them in
     * step.
     */
    private Vector listeners = new Vector();
    private Vector players = new Vector();

    void addListener(PlayerListener playerListener, Player player) {
        listeners.addElement(playerListener);
        players.addElement(player);
    }

    /**
     * Removes only the first entry of the listener. A listener added to several players keeps its
     * other entries; an unknown listener changes nothing.
     */
    void removeListener(PlayerListener playerListener) {
        int index = listeners.indexOf(playerListener);
        if (index >= 0) {
            listeners.removeElementAt(index);
            players.removeElementAt(index);
        }
    }

    /**
     * Called by the native side for each sound event: 1 stopped, 5 volume changed, 7 closed.
     */
    public void soundEvent(int type) {
        String event;
        switch (type) {
            case 1: event = PlayerListener.STOPPED; break;
            case 5: event = PlayerListener.VOLUME_CHANGED; break;
            case 7: event = PlayerListener.CLOSED; break;
            default: return;
        }
        // Every listener gets every event with the Player it was added with. A listener added
        // twice is called twice. Types other than 1, 5 and 7 reach no one.
        for (int i = 0; i < listeners.size(); i++) {
            Player player = (Player) players.elementAt(i);
            // a NativePlayer is its own VolumeControl
            Object eventData = type == 5 ? player : null;
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(player, event, eventData);
        }
    }
}
