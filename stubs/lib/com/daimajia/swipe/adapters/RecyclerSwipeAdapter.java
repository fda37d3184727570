// Stand-in for the AndroidSwipeLayout library's RecyclerSwipeAdapter (not served): rows whose SwipeLayout opens by swiping.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public final ItemManager mItemManger = new ItemManager();

    /** Id of the SwipeLayout in the row at the given position. */
    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }

    /** Keeps track of the open rows; in Single mode opening a row closes the others. */
    public class ItemManager {
        Attributes.Mode mode = Attributes.Mode.Multiple;
        final Set<SwipeLayout> openLayouts = new HashSet<>();
        final Set<SwipeLayout> bound = new HashSet<>();

        public void bind(View itemView, int position) {
            SwipeLayout layout = itemView.findViewById(getSwipeLayoutResourceId(position));
            if (layout == null || !bound.add(layout)) return;
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout opened) {
                    if (mode == Attributes.Mode.Single) {
                        for (SwipeLayout other : new HashSet<>(openLayouts)) {
                            if (other != opened) other.close();
                        }
                    }
                    openLayouts.add(opened);
                }

                @Override
                public void onClose(SwipeLayout closed) {
                    openLayouts.remove(closed);
                }
            });
        }
    }
}
