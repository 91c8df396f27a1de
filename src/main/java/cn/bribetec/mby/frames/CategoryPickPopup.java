/*
 * Shows a popup for picking categories: one collapsible component block, then a blend row and one
 * row per top-level category, all built from a ParseJsonCateIndex and preset from a
 * CateIndexStatus. showPopup keeps the containers, context and status in static fields so that the
 * click listeners and highlightRow can reach them, and the dismiss listener clears the containers
 * and context again. Confirming gathers each non-empty pick list and every row's selection state
 * into a Bundle for the PickResultCallback, then dismisses. Reset clears only the category rows
 * and leaves the popup open.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseActivity;
import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.CateIndexStatus;
import cn.bribetec.mby.common.ParseJsonCateIndex;
import cn.bribetec.mby.controls.CategoryPickView2;
import cn.bribetec.mby.controls.CollapsiblePickLayout;
import cn.bribetec.mby.data.CateClassData;

import java.util.ArrayList;

/*****************************
 选择分类-弹出框
 *****************************/
public class CategoryPickPopup {
    /**
     * Reused by each confirm; it holds only non-empty pick lists, in the order component block,
     * blend row, then category rows.
     */
    private static ArrayList<ArrayList<String>> searchList = new ArrayList<>();
    /**
     * True when the blend row (pickContainer index 0) had picks at the last confirm.
     */
    private static boolean blended;
    /**
     * pickContainer holds the blend row at index 0, then one CategoryPickView2 per top category;
     * componentContainer holds one CollapsiblePickLayout at index 0, and the listeners cast
     * children on that layout.
     */
    private static LinearLayout pickContainer, componentContainer;
    private static Context context;
    private static CateIndexStatus status;

    /**
     * Toggles the row at index and collapses every other row; an index of -1 matches no row, so
     * all rows collapse.
     */
    public static void highlightRow(int index) {
        for (int i = 0; i < pickContainer.getChildCount(); i++) {
            View v = pickContainer.getChildAt(i);
            if (i != index) ((CategoryPickView2) v).collapse();
            else ((CategoryPickView2) v).toggleExpand();
        }
    }

    public static void show(Context context, ParseJsonCateIndex jsonIndex, CateIndexStatus curStatus, int txtSpace, PickResultCallback cb) {
        // show always passes isFilter as true.
        showPopup(context, true, jsonIndex, curStatus, txtSpace, cb);
    }

    public static void showPopup(Context ctx, boolean isFilter, ParseJsonCateIndex jsonIndex, CateIndexStatus curStatus, int txtSpace, PickResultCallback cb) {
        // Each call overwrites these static fields, so any listener reading them sees the
        // containers of the popup opened most recently.
        context = ctx;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_classifypick, null);
        pickContainer = (LinearLayout) popupView.findViewById(R.id.ll_pick_container);
        componentContainer = (LinearLayout) popupView.findViewById(R.id.ll_pick_component);
        status = curStatus;
        final PopupWindow mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This listener builds the result and dismisses the popup.
        TextView tv_ponCancel = (TextView) popupView.findViewById(R.id.tv_pick_OK);
        tv_ponCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns without acting when AppUtils.tryAcquireClick() refuses the click; the
                // other listeners do the same.
                if(!AppUtils.tryAcquireClick()) {
                    return;
                }
                if (cb != null) {
                    CollapsiblePickLayout comRow;
                    // The bundle carries a copy of this static list, so a later confirm does not
                    // change a list that an earlier callback received.
                    searchList.clear();
                    comRow = (CollapsiblePickLayout) componentContainer.getChildAt(0);
                    // Empty lists are skipped, so a position in searchList does not map to a fixed
                    // row.
                    if (comRow.getPickList().size() > 0) {
                        searchList.add(comRow.getPickList());
                    }
                    status.setCompTopList(comRow.getTopStatus());
                    status.setCompSubList(comRow.getSubStatus());
                    CategoryPickView2 row = (CategoryPickView2) pickContainer.getChildAt(0);
                    // Example: blend row has picks, so blended is true, its list is added and the
                    // loop starts at 1; if it has none, the loop starts at 0, adds nothing for row
                    // 0 and skips its status because i is 0.
                    int startIndex = 0;
                    if (row.getPickList().size() > 0) {
                        blended = true;
                        searchList.add(row.getPickList());
                        startIndex = 1;
                    } else {
                        blended = false;
                    }
                    status.setBlendList(row.getTopStatus());
                    status.clearSubList();
                    for (int i = startIndex; i < pickContainer.getChildCount(); i++) {
                        row = (CategoryPickView2) pickContainer.getChildAt(i);
                        if (row.getPickList().size() > 0) {
                             searchList.add(row.getPickList());
                        }
                        if (i != 0) {
                            status.addSubList(row.getTopStatus());
                            // Called for every category row, so the third list kept is the sub
                            // status of the last row.
                            status.setThirdList(row.getSubStatus());
                        }
                    }
                    Bundle b = new Bundle();
                    b.putBoolean("CS_BLENDER",blended);
                    b.putSerializable("CS_SEARCH", new ArrayList<>(searchList));
                    b.putSerializable("CS_STATUS", status);
                    cb.onResult(b);
                }
                // Runs whether or not a callback is set.
                mPopupWindow.dismiss();
            }
        });
        TextView tv_ponOK = (TextView) popupView.findViewById(R.id.tv_pick_reset);
        tv_ponOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!AppUtils.tryAcquireClick()) {
                    return;
                }
                // With no callback, reset only closes the popup.
                if (cb == null) {
                    mPopupWindow.dismiss();
                    return;
                }
                CategoryPickView2 row;
                // Only the blend and category rows are cleared; the component block keeps its
                // selection.
                for (int i = 0; i < pickContainer.getChildCount(); i++) {
                    row = (CategoryPickView2) pickContainer.getChildAt(i);
                    row.setPickValue("");
                    row.clearSelection();
                }
            }
        });
        final View.OnClickListener rowOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.tryAcquireClick()) {
                    return;
                }
                // Index 0 is the blend row; the component block is in a different container and is
                // collapsed instead.
                int index = pickContainer.indexOfChild(v);
                highlightRow(index);
                ((CollapsiblePickLayout) componentContainer.getChildAt(0)).collapse();
            }
        };
        final View.OnClickListener comOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.tryAcquireClick()) {
                    return;
                }
                // Passing -1 collapses every row in pickContainer before the component block
                // toggles.
                highlightRow(-1);
                ((CollapsiblePickLayout) componentContainer.getChildAt(0)).toggleExpanded();
            }
        };
        CollapsiblePickLayout compLay = new CollapsiblePickLayout(context);
        compLay.setTopStatus(status.getCompTopArray());
        compLay.setSubStatus(status.getCompSubList());
        compLay.setCategoryData(jsonIndex.getCompName(), jsonIndex.getCompTopArray(), jsonIndex.getCompSubList());
        compLay.setOnClickListener(comOnClick);
        componentContainer.addView(compLay);
        // Added before the category rows so that it sits at index 0, which the confirm listener
        // relies on.
        CategoryPickView2 pickView = new CategoryPickView2(context);
        pickView.setTopStatus(status.getBlendList());
        pickView.setSubStatus(status.getThirdList());
        pickView.setData("混纺", jsonIndex.getBlendList(), jsonIndex.getThirdList());
        pickView.setOnClickListener(rowOnClick);
        pickContainer.addView(pickView);
        ArrayList<Integer> top;
        ArrayList<CateClassData> sub;
        // status.getSubList() needs an entry for each top category, or get(i) throws. Every row
        // shares the same third-list status.
        for (int i = 0; i < jsonIndex.getTopArray().size(); i++) {
            top = status.getSubList().get(i);
            sub = jsonIndex.getSubList().get(i);
            pickView = new CategoryPickView2(context);
            pickView.setTopStatus(top);
            pickView.setSubStatus(status.getThirdList());
            pickView.setData(jsonIndex.getTopArray().get(i).name, sub, jsonIndex.getThirdList());
            pickView.setOnClickListener(rowOnClick);
            pickContainer.addView(pickView);
        }
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears the static fields only if they still point at this popup's container; if
                // a later showPopup replaced them, the newer popup keeps its references.
                if (pickContainer == popupView.findViewById(R.id.ll_pick_container)) {
                    pickContainer = null;
                    componentContainer = null;
                    context = null;
                }
            }
        });
        mPopupWindow.setAnimationStyle(R.style.AppTheme_PopupOverlay);
        // Outside-touchable and focusable with a background set, a tap outside the popup dismisses
        // it and runs the dismiss listener.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.gray_stroke_shape));
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View contentView = null;
        if (ctx instanceof BaseActivity) {
            contentView = ((BaseActivity) ctx).getContentView();
        }else if (ctx instanceof BaseFragmentActivity) {
            contentView = ((BaseFragmentActivity) ctx).getContentView();
        }
        // Anchored to the top of the activity's content view and shifted down by txtSpace pixels.
        mPopupWindow.showAtLocation(contentView, Gravity.TOP, 0, txtSpace);
        mPopupWindow.update();
    }

    /**
     * Receives a Bundle with CS_BLENDER (boolean), CS_SEARCH (copied list of pick lists) and
     * CS_STATUS (the updated CateIndexStatus).
     */
    public interface PickResultCallback {
        void onResult(Bundle searchList);
    }

}
