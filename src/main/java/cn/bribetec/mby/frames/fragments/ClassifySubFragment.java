/*
 * Fills one page of the category pager. showCategory looks up this page's category in the shared
 * ParseJson and requests its recommended tags. On success the ParseJson lists are refilled, copied
 * into this fragment, and the container is rebuilt with two grid sections: the child categories
 * and the hot tags, with one extra "-1" entry appended to the hot tags. Tapping a grid item fills
 * searchParams with groups of ids, builds a ClassifySearchData, and starts ClassifyActivity with
 * both as extras. onCreateView must run before any click, because it creates searchParams.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.ParseJson;
import cn.bribetec.mby.controls.RoundImageView;
import cn.bribetec.mby.data.CateClassData;
import cn.bribetec.mby.data.ClassifySearchData;
import cn.bribetec.mby.frames.ClassifyActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassifySubFragment extends UMBaseFragment {

    /**
     * Shared with the parent and every sibling page; loadTags clears and refills its child,
     * other-child, hot-tag and popular lists, so those always hold the last loaded category.
     */
    private ParseJson parseJson;
    private LayoutInflater inflater;
    private LinearLayout container;

    private String title;
    /**
     * Position of this page's category in getChenfenArray.
     */
    private int categoryIndex;

    /**
     * Replaced by each section built, so it ends up holding the adapter of the last section added.
     */
    private CategoryAdapter gridAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Private copies of the shared lists taken at load time, so clicks keep using this page's data
     * after a sibling reloads.
     */
    private ArrayList<CateClassData> childArray;
    private ArrayList<CateClassData> otherChildArray;
    private ArrayList<String> popularArray;


    /**
     * Cleared and refilled on each click; each inner list is one group of ids handed to
     * ClassifyActivity.
     */
    private ArrayList<ArrayList<String>> searchParams;


    private View rootView;

    private final String tag = "ClassifySubFragment";

    public ClassifySubFragment() {

    }

    /**
     * Used for the hot-tag grid. A click builds up to two groups: "pifts" holds the ids being
     * searched for, and "leans" holds the category context.
     */
    private void addSection(ArrayList<CateClassData> arrays, String title) {
        View item1 = inflater.inflate(R.layout.item_classify_sub, null);
        gridAdapter = new CategoryAdapter(getActivity(), arrays);

        TextView toptext = (TextView) item1.findViewById(R.id.toptype);
        toptext.setText(title);
        GridView view = (GridView) item1.findViewById(R.id.listView);
        view.setAdapter(gridAdapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When AppUtils.tryAcquireClick returns false the tap is ignored.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                CateClassData data = (CateClassData) parent.getAdapter().getItem(position);
                searchParams.clear();
                ArrayList<String> leans;
                // id "-1" marks the entry standing for the remaining popular tags
                if (!data.id.equals("-1")) {

                    // Example: tag "7" in top category "3" with child ids a, b and other child c
                    // gives searchParams [[7], [3, a, b, c]].
                    ArrayList<String> pifts = new ArrayList<String>();
                    leans = new ArrayList<String>();
                    pifts.add(data.id);
                    searchParams.add(pifts);

                    String topId = parseJson.getChenfenArray().get(categoryIndex).id;
                    if (topId != null) {
                        leans.add(topId);
                    }
                    for (int i = 0; i < childArray.size(); i++) {
                        leans.add(childArray.get(i).id);
                    }
                    for (int i = 0; i < otherChildArray.size(); i++) {
                        leans.add(otherChildArray.get(i).id);
                    }
                } else {
                    // The "-1" entry searches the popular ids instead; that group is added only
                    // when it is non-empty, so searchParams may hold just the leans group.
                    ArrayList<String> pifts = new ArrayList<String>();
                    leans = new ArrayList<String>();
                    for (int i = 0; i < popularArray.size(); i++) {
                        pifts.add(popularArray.get(i));
                    }
                    if (pifts.size() > 0) {
                        searchParams.add(pifts);
                    }
                    if (data.p_id != null) {
                        leans.add(data.p_id);
                    }
                    String topId = parseJson.getChenfenArray().get(categoryIndex).id;
                    if (topId != null) {
                        leans.add(topId);
                    }
                    for (int i = 0; i < childArray.size(); i++) {
                        leans.add(childArray.get(i).id);
                    }
                    for (int i = 0; i < otherChildArray.size(); i++) {
                        leans.add(otherChildArray.get(i).id);
                    }
                }
                // Always added last, so searchParams has one or two groups.
                searchParams.add(leans);

                ClassifySearchData searchData = new ClassifySearchData();
                // pid is the top category, cid is fixed to "-1" here, and hid is the tapped tag's
                // id ("-1" for the extra entry).
                searchData.pid = parseJson.getChenfenArray().get(categoryIndex).id;
                searchData.cid = "-1";
                searchData.hid = data.id;

                Intent intent = new Intent(getActivity(), ClassifyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CS_SEARCH", searchParams);
                bundle.putSerializable("CS_FRAGMENT_SEARCH", searchData);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        container.addView(item1);
    }

    /**
     * Used for the child-category grid. No click gate is applied here. It produces a single group:
     * the tapped id, or all popular ids for a "-1" entry even when that list is empty. cid carries
     * the tapped id and hid is fixed to "-1".
     */
    private void addSimpleSection(ArrayList<CateClassData> arrays, String title){
        View item1 = inflater.inflate(R.layout.item_classify_sub, null);
        gridAdapter = new CategoryAdapter(getActivity(), arrays);
        TextView toptext = (TextView) item1.findViewById(R.id.toptype);
        toptext.setText(title);
        GridView view = (GridView) item1.findViewById(R.id.listView);
        view.setAdapter(gridAdapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CateClassData data = (CateClassData) parent.getAdapter().getItem(position);
                searchParams.clear();
                if (!data.id.equals("-1")) {
                    ArrayList<String> pifts = new ArrayList<String>();
                    pifts.add(data.id);
                    searchParams.add(pifts);

                } else {
                    ArrayList<String> pifts = new ArrayList<String>();
                    for (int i = 0; i < popularArray.size(); i++) {
                        pifts.add(popularArray.get(i));
                    }
                    searchParams.add(pifts);
                }
                ClassifySearchData searchData = new ClassifySearchData();
                searchData.pid = parseJson.getChenfenArray().get(categoryIndex).id;
                searchData.cid = data.id;
                searchData.hid = "-1";
                Intent intent = new Intent(getActivity(), ClassifyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("CS_SEARCH", searchParams);
                bundle.putSerializable("CS_FRAGMENT_SEARCH", searchData);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        container.addView(item1);
    }

    /**
     * pid is the numeric category id, sent as its decimal string.
     */
    private void loadTags(int pid) {
        DataRequester dataRequester = new DataRequester(HttpModule.buildRecommendTags(String.valueOf(pid)), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String msg, Object responseObj) {
                try {
                    JSONObject content = (JSONObject) responseObj;
                    // Clearing first makes the shared lists hold only this response, never entries
                    // left by a sibling page.
                    parseJson.getChildArray().clear();
                    parseJson.getOtherChildArray().clear();
                    parseJson.getHottagsArray().clear();
                    parseJson.getPopularArray().clear();
                    JSONArray post = content.optJSONArray("child_recommend");

                    for (int i = 0; i < post.length(); i++) {
                        // Missing fields become empty strings rather than failing.
                        String id = post.optJSONObject(i).optString("id", "");
                        String name = post.optJSONObject(i).optString("mobile_name", "");
                        String image = post.optJSONObject(i).optString("image", "");

                        CateClassData data = new CateClassData();
                        data.id = id;
                        data.name = name;
                        data.imageName = image;
                        parseJson.getChildArray().add(data);
                    }
                    JSONArray post1 = content.optJSONArray("other_child_recommend");
                    for (int i = 0; i < post1.length(); i++) {
                        String id = post1.optJSONObject(i).optString("id", "");
                        String name = post1.optJSONObject(i).optString("mobile_name", "");

                        CateClassData data = new CateClassData();
                        data.id = id;
                        data.name = name;
                        parseJson.getOtherChildArray().add(data);
                    }
                    JSONArray post2 = content.optJSONArray("hot_tags");
                    for (int i = 0; i < post2.length(); i++) {
                        String id = post2.optJSONObject(i).optString("id", "");
                        String name = post2.optJSONObject(i).optString("mobile_name", "");
                        String image = post2.optJSONObject(i).optString("image", "");

                        CateClassData data = new CateClassData();
                        data.id = id;
                        data.name = name;
                        data.imageName = image;
                        parseJson.getHottagsArray().add(data);
                    }
                    JSONArray post3 = content.optJSONArray("popurlar_others");
                    for (int i = 0; i < post3.length(); i++) {
                        // This list holds plain id strings, not objects.
                        String id = post3.optString(i);
                        parseJson.getPopularArray().add(id);
                    }
                    // Appended after the server's hot tags, so it always shows last in that grid.
                    // noneImage carries the marker that makes the adapter use the default image.
                    CateClassData data = new CateClassData();
                    data.id = "-1";
                    data.name = "其它标签";
                    data.noneImage = "STR_CATEGORY_HOTTAG_OTHERS_NONE_PICTURE";
                    parseJson.getHottagsArray().add(data);

                    // Copies, because the shared lists are cleared again when any sibling page
                    // loads.
                    childArray = new ArrayList<CateClassData>(parseJson.getChildArray());
                    otherChildArray = new ArrayList<CateClassData>(parseJson.getOtherChildArray());
                    popularArray = new ArrayList<String>(parseJson.getPopularArray());
                    // Clears old sections so a repeated showCategory replaces the grids instead of
                    // stacking them.
                    container.removeAllViews();
                    addSimpleSection(childArray, title);
                    addSection(new ArrayList<CateClassData>(parseJson.getHottagsArray()), "热门标签");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataError(int statusCode, String errorMessage) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }
        });
        dataRequester.fetchAndLog();

    }

    public void setParseJson(ParseJson json) {
        parseJson = json;
    }

    public void setCategoryIndex(int index) {
        categoryIndex = index;
    }

    /**
     * Stores the category name as the child section's header, then requests tags. The id must be a
     * decimal string, since Integer.parseInt throws otherwise.
     */
    public void showCategory() {
        title = parseJson.getChenfenArray().get(categoryIndex).name;
        if (parseJson.getChenfenArray().size() > 0) {
            loadTags(Integer.parseInt(parseJson.getChenfenArray().get(categoryIndex).id));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_classify_sub, null);
        this.inflater = inflater;
        this.rootView = rootView;

        // Created here, so the click handlers depend on the view having been built.
        searchParams = new ArrayList<ArrayList<String>>();

        this.container = (LinearLayout) rootView.findViewById(R.id.all_bg);
        return rootView;
    }



    private class CategoryAdapter extends BaseAdapter {

        private ArrayList<CateClassData> categories;
        private LayoutInflater inflater;
        private Context context;

        public CategoryAdapter(Context context, ArrayList<CateClassData> categories) {
            inflater = LayoutInflater.from(context);
            this.categories = categories;
            this.context = context;

            // Each new adapter rebuilds the fragment-level displayOptions and imageLoader with the
            // same settings. These settings are a loading placeholder, an error image, memory and
            // disk caching, and RGB_565 decoding at two bytes per pixel.
            displayOptions = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.img_loading)
                    .showImageOnFail(R.drawable.img_error)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            // A null or empty list yields an empty grid.
            if (categories != null && categories.size() > 0) {
                return categories.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return categories.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not used; the click handlers look items up by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            // Reuses the holder stored in a recycled view's tag, so child lookups run only when a
            // view is first inflated.
            CategoryViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_classify_sub_item, null);
                holder = new CategoryViewHolder();

                holder.pictureView = (RoundImageView)view.findViewById(R.id.iv_category_picture);
                holder.nameView = (UITextView) view.findViewById(R.id.typename);
                view.setTag(holder);
            } else {
                holder = (CategoryViewHolder) view.getTag();
            }
            if (categories != null && categories.size() > 0) {
                holder.nameView.setText(categories.get(position).name);
                // The extra entry from loadTags carries the marker constant and gets the default
                // image URL; other entries build their URL from imageName.
                String imageUrl = (categories.get(position).noneImage == "STR_CATEGORY_HOTTAG_OTHERS_NONE_PICTURE")
                        ? HttpModule.getDefaultImageUrl()
                        : HttpModule.getTagImageUrl(categories.get(position).imageName);
                imageLoader.displayImage(imageUrl, holder.pictureView, displayOptions, AppUtils.getImageListener());
            }

            return view;
        }

        private class CategoryViewHolder {
            public RoundImageView pictureView;
            public TextView nameView;
        }
    }
}
