// Stand-in for the AndroidSwipeLayout library's SimpleSwipeListener (not served): a listener with empty bodies.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
