/*
 * Describes one vlayout section with a fixed number of items that share one view type and one
 * layout resource, arranged by the LayoutHelper passed in. onCreateViewHolder and onBindViewHolder
 * forward to createHolder and bindHolder. A subclass supplies content by overriding bindHolder and
 * reading views through SparseViewHolder.findView.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;

/**
 * 单独布局的屏
 */
public class SingleLayoutDelegate extends DelegateAdapter.Adapter {
    /**
     * Protected: instances come from subclasses or this package. Every -1 field default is
     * overwritten here.
     */
    protected SingleLayoutDelegate(final Context context, LayoutHelper layoutHelper, final int layoutRes, final int itemCount, final int viewType) {
        this.context = context;
        this.itemCount = itemCount;
        this.layoutHelper = layoutHelper;
        this.layoutRes = layoutRes;
        this.viewType = viewType;
    }

    private Context context;
    private LayoutHelper layoutHelper;
    private int itemCount = -1;
    private int layoutRes = -1;
    private int viewType = -1;



    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored; every item reports the same type, and createHolder checks for
        // it.
        return viewType;
    }


    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layoutHelper;
    }

    /*
        the holder for this layout delegate
         */
    public SparseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates layoutRes with the parent's layout params without adding it to the parent. Any
        // other type gives null.
        if (viewType == this.viewType)
            return new SparseViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
        return null;
    }
    /*
    bind the data and control
     */
    public void bindHolder(SparseViewHolder holder, final int position) {
        // can expand this method
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for holders made by createHolder, which builds only SparseViewHolders.
        bindHolder((SparseViewHolder) holder, position);

    }


}
