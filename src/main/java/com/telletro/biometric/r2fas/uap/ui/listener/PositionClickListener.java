/*
 * Click listener that keeps a fixed position and, on each click, passes that position and the
 * clicked view to the callback given at construction.
 */
package com.telletro.biometric.r2fas.uap.ui.listener;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public interface ItemClickCallback {
        void onItemAction(int mPosition, View v);
    }

    final ItemClickCallback callback;
    final int position;

    public PositionClickListener(ItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override public void onClick(View v) {
        callback.onItemAction(position, v);
    }
}
