/*
 * Wraps a RecyclerView item view and caches findViewById results by id, so repeated lookups during
 * binding search the view tree only once.
 */
package cn.bribetec.mby.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/** holder for layout delegate */
public class SparseViewHolder<M> extends RecyclerView.ViewHolder {

    private SparseArray<View> views;

    public SparseViewHolder(View itemView) {
        super(itemView);
        if (views == null) {
            views = new SparseArray<>();
        }
    }

    /**
     * The cast to T is unchecked; a wrong type fails with ClassCastException where the caller
     * assigns the result. A missing id caches null, which reads as absent, so it is searched again
     * on the next call.
     */
    public <T extends View> T findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }
}
