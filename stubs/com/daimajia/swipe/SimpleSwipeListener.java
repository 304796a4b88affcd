// Replacement for the swipe library's listener (not served here): told when a SwipeLayout opens.
package com.daimajia.swipe;

public class SimpleSwipeListener {

    public void onOpen(SwipeLayout layout) {
    }
}
