/*
 * Describes one slot of a card layout by card index, orientation, position and linked slot
 * indexes. Two static searches step through a slot array and skip slots marked empty.
 */
package com.zalverel.tarotcore;

public class CardSlot {
    public int cardIndex;
    public int position;
    public int[] links;
    public int orientation;
    public boolean empty = false;

    /**
     * This form marks the slot empty and leaves orientation at 0 and links null. The four-argument
     * form keeps empty false.
     */
    public CardSlot(int cardIndex, int position) {
        this.cardIndex = cardIndex;
        this.position = position;
        empty = true;
    }

    public CardSlot(int cardIndex, int orientation, int position, int[] links) {
        this.cardIndex = cardIndex;
        this.orientation = orientation;
        this.position = position;
        this.links = links;
    }

    /**
     * Scans down from index-1 and returns the index of the nearest non-empty slot, or -1 if there
     * is none. For example, index 3 with slot 2 empty and slot 1 filled gives 1.
     */
    public static int findPrevious(CardSlot[] slotArr, int index) {
        CardSlot slot = null;
        while (slot == null && index > 0) {
            index--;
            slot = slotArr[index];
            //Skip over 'empty' entries in the array
            if (slot.empty) slot = null;
        }
        return slot == null ? -1 : index;
    }

    /**
     * Works like findPrevious but scans upward to the last element, returning -1 when no non-empty
     * slot follows.
     */
    public static int findNext(CardSlot[] slotArr, int index) {
        CardSlot slot = null;
        while (slot == null && index < slotArr.length - 1) {
            index++;
            slot = slotArr[index];
            //Skip over 'empty' entries in the array
            if (slot.empty) slot = null;
        }
        return slot == null ? -1 : index;
    }
}
