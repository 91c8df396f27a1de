/*
 * Supplies a vlayout DelegateAdapter section of itemCount identical items, all of one view type,
 * placed by the LayoutHelper given at construction. Views are inflated from one layout resource
 * into SparseViewHolders. Binding goes through onBindViewHolder to bindHolder, an empty hook for
 * subclasses.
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
public class SingleLayoutAdapter extends DelegateAdapter.Adapter {


    private Context context;
    private LayoutHelper layoutHelper;
    private int itemCount = -1;
    private int layoutRes = -1;
    private int viewType = -1;


    /**
     * Protected, so instances come from subclasses or this package. The -1 field defaults are
     * always replaced here.
     */
    protected SingleLayoutAdapter(Context context, LayoutHelper layoutHelper, int layoutRes, int itemCount, int viewType) {
        this.context = context;
        this.itemCount = itemCount;
        this.layoutHelper = layoutHelper;
        this.layoutRes = layoutRes;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }


    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layoutHelper;
    }


    public SparseViewHolder createHolder(ViewGroup parent, int viewType) {
        // A holder is returned only for the view type given at construction, and null for any
        // other.
        if (viewType == this.viewType)
            return new SparseViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
        return null;
    }

    public void bindHolder(SparseViewHolder holder, final int position) {
        // can expand this method
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for holders this adapter created, since createHolder builds only
        // SparseViewHolders.
        bindHolder((SparseViewHolder) holder, position);

    }


}
