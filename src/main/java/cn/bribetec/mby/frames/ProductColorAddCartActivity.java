/*
 * Takes the products chosen on the previous screen, asks the server for their cart details and
 * lists them as rows, then validates every row and submits them all to the cart. onCreate reads
 * the selected array and refereeId, builds the views and starts fetchProducts. The ProductData
 * objects that come back fill cartItems, which CartAdapter2 shows. The next button runs
 * validateCartItems; only if that leaves errorMessage empty does it send all rows in one request,
 * and on success it opens ProfileCartActivity. isRequesting and loaded coordinate fetchProducts
 * with the scroll listener and onActivityResult.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.adapter.CartAdapter2;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.PriceRangeUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.ProductData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductColorAddCartActivity extends UMBaseActivity implements Observer{
	
	private PullToRefreshListView listView;
	private CartAdapter2 adapter;
	/**
	 * Shared with CartAdapter2. validateCartItems and the next button read these same objects, so
	 * whatever state the rows hold at the tap is what gets checked and sent.
	 */
	private List<ProductData> cartItems = new ArrayList<ProductData>();
	private BaseData[] selectedProducts;
	/**
	 * Guards fetchProducts against overlapping requests. The failure callbacks clear it, but
	 * onSuccess leaves it set, so after one success later fetchProducts calls return at the guard.
	 */
	private boolean isRequesting = false;
	private boolean loaded = false , loadingMore = false, refreshing = false , hasMore = false;
	/**
	 * Set by validateCartItems; an empty string means every row passed.
	 */
	private String errorMessage = "";

	private long refereeId = 0;
	
	/**
	 * Read once, when the activity object is created. validateCartItems multiplies the price by
	 * this value for product type 2 with price type 2 before the range check.
	 */
	private int priceScale = AppConfig.getInstance().getKgChangeToTiao();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MBYApplication.addActivity(this);
		ActivityHelper.setup(this);
		setContentView(R.layout.activity_product_color_add_cart);
		
		loadIntentExtras();
		initViews();
		// Runs after initViews, so listView and adapter exist for the callbacks, and after
		// loadIntentExtras, because the URL uses selectedProducts and refereeId.
		fetchProducts();
	}
	
	@Override
	public void update(Observable obser, Object arg) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode: 102 closes this screen, while 101 and 8001 refetch only while
		// no fetch has succeeded.
		switch (resultCode) {
        case 102:
            this.finish();
            break;
        case 8001:
        case 101:
            if (!loaded) {
                fetchProducts();
            }
            break;
		}
	}
	
	@Override
	protected void onDestroy() {
		MBYApplication.removeActivity(this);
		super.onDestroy();
	}
	
	private void loadIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// selectedProducts stays null when there are no extras, and is passed on as is to
			// buildProductChoice.
			selectedProducts = (BaseData[]) bundle
					.getSerializable("PRODUCT_DATA");
			refereeId = bundle.getLong("PRODUCT_REFEREEID", 0);
		}
	}
	
	private void initViews() {
	    //titlebar
	    TitleBar bar = (TitleBar)findViewById(R.id.tb_selected_color);
	    bar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener(){
            @Override
            public void onLeftClick(View view) {
                finish();
            }
            @Override
            public void onRightClick(View view, boolean canSelected) {
                
            }
	    });
	    
	    ((UITextView) findViewById(R.id.tv_product_color_add_cart_next))
        .setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View arg0) {
                if(!AppUtils.tryAcquireClick()) return;
                
                // validateCartItems resets errorMessage first, so the check below sees only this
                // run's result. The returned 1-based index fills the tip; for example, if the
                // second row fails, the toast shows 2 with that row's message.
                int errorIndex = validateCartItems();
                if(errorMessage.length() != 0) {
                    String msg = String.format(
                            getString(R.string.product_color_add_cart_tip), errorIndex, errorMessage);
                    
                    Toast.makeText(ProductColorAddCartActivity.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    // The list is copied into an array so that all rows go out in a single
                    // request.
                    ProductData[] cartItemsTemp = new ProductData[cartItems.size()];
                    int index = 0;
                    for(ProductData temp: cartItems){
                        cartItemsTemp[index++] = temp;
                    }
                    String url = HttpModule.buildShoppingOperateWithItems(cartItemsTemp, 1);
                    new DataRequester(url, new ApiClient.SimpleApiCallback(){
                        @Override
                        public void onAuthFailed() {
                        }
                        
                        @Override
                        public void onFailure(int code) {
                            NavigationHelper.startNetErrorForResult(ProductColorAddCartActivity.this);
                        }
    
                        @Override
                        public void onSuccess(int code, String msg, Object data) {
                            // On success the cart screen opens, and this activity is not finished
                            // here.
                            Intent intent = new Intent(ProductColorAddCartActivity.this,
                                    ProfileCartActivity.class);
                            startActivity(intent);
                        }
    
                        @Override
                        public void onDataError(int code, String msg) {
                            // A code that showDialogForCode handles gets no toast.
                            if(AppUtils.showDialogForCode(ProductColorAddCartActivity.this, code, msg))
                                return;
                            
                            Toast.makeText(ProductColorAddCartActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }).requestWhenOnline(ProductColorAddCartActivity.this);
                }
            }});
	    
	    listView = (PullToRefreshListView)findViewById(R.id.lv_selected_color_product);
	    adapter = new CartAdapter2(this, cartItems);
	    listView.setAdapter(adapter);
	  	listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
	              .getInstance(), true, true, new AbsListView.OnScrollListener() {

	          @Override
	          public void onScroll(AbsListView view, int firstVisibleItem,
	                  int visibleItemCount, int totalItemCount) {
	              synchronized (ProductColorAddCartActivity.this) {
	                  // Within four items of the end, and with the first item scrolled away, this
	                  // starts another fetch; the isRequesting guard in fetchProducts still blocks
	                  // overlapping calls.
	                  if (!loadingMore && (firstVisibleItem > 0)
	                          && (totalItemCount > 0)
	                          && (firstVisibleItem + visibleItemCount + 4 >= totalItemCount)) {
	                      loadingMore = true;
	                      fetchProducts();
	                  }
	                  
	                  // When the last child's bottom equals listView's height and hasMore is set,
	                  // this shows the no-more toast.
	                  if(firstVisibleItem + visibleItemCount == totalItemCount  && hasMore){
	                      final View lastItemView = listView.getChildAt(listView.getChildCount() - 1);
	                      if (lastItemView != null && lastItemView.getBottom() == listView.getHeight()){
	                          Toast.makeText(ProductColorAddCartActivity.this, R.string.str_product_no_recommend_products, Toast.LENGTH_SHORT).show();
	                      }
	                  }
	              }
	          }

	          @Override
	          public void onScrollStateChanged(AbsListView view, int scrollState) {

	          }
	  	}));
	  	       
	  	// Pulling is turned off for this list, so rows come only from fetchProducts.
	  	listView.setMode(Mode.DISABLED);
	  	listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

	          @Override
	          public void onPullDownToRefresh(
	                  PullToRefreshBase<ListView> refreshView) {

	          }

	          @Override
	          public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	          }
	      });
	  	
	  	listView.setOnItemClickListener(new OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view,
	                  int position, long id) {
	              if(!AppUtils.tryAcquireClick()) return;
	              
	              // Opens the product page for the tapped row; a null item opens nothing.
	              BaseData obj = (BaseData) parent.getAdapter().getItem(position);
	              if (obj != null) {
	            	  NavigationHelper.openProductWithoutExtras(ProductColorAddCartActivity.this, obj, true);
	              }
	          }
	      });
	  	
	  	ILoadingLayout proxy = listView.getLoadingLayoutProxy();
        proxy.setPullLabel(getString(R.string.PULL_TO_REFRESH));
        proxy.setRefreshingLabel(getString(R.string.PULL_REFRESHING));
        proxy.setReleaseLabel(getString(R.string.PULL_RELEASE));        
	}
	
	/**
	 * Checks rows in order and stops at the first failure, storing its message in errorMessage.
	 * Each row meets only the first matching branch of the else-if chain, so the order of the
	 * rules decides which message is shown.
	 */
	private int validateCartItems() {
		int index = 0;
		errorMessage = "";
		for (index = 0; index < cartItems.size(); index++) {
			ProductData _product = cartItems.get(index);
			// For price type 0 the price must be positive, must be a multiple of 0.5 by the tenths
			// test, must be a valid number, and must lie inside one of the row's ranges. 2.5 gives
			// 25, and 25 % 5 == 0, so it passes; 2.3 gives 23 and fails with the decimal hint. The
			// int cast truncates, so 2.55 gives 25 and is left to isValidNumber.
			if(_product.getPriceType() == 0) {
				
				int _price = (int)(_product.getPrice() * 10);
				
				if (_product.getPrice() <= 0) {
					errorMessage = getString(R.string.product_count_least_hint);
					break;
				} else if (_price % 5 != 0 || !AppUtils.isValidNumber(String.valueOf(_product.getPrice()))) {
					errorMessage = getString(R.string.product_count_decimal_hint);
					break;
				} else if (!PriceRangeUtils.isInAnyRange(_product
						.getPriceRanges(), _product.getPrice())) {
					errorMessage = getString(R.string.product_not_between_normal_number);
					break;
				}
			} else if(_product.getPrice() <= 0 && _product.getPriceType() == 1) {
			    errorMessage = getString(R.string.product_count_least_hint);
				break;
			} else if(_product.getPrice() <= 0 || _product.getPrice() > 999999) {
				errorMessage = getString(R.string.product_not_between_normal_number);
				break;
			} else if (_product.getPrice() == 0) {
				errorMessage = getString(R.string.product_select_one_hint);
				break;
			} else if (_product.getPriceType() == 1
					&& !AppUtils.isAllDigits(String.valueOf(_product.getPrice()))) {
				errorMessage = getString(R.string.product_sample_limit_hint);
				break;
			} else if (_product.getProductType() == 1 && _product.getPriceType() == 2 && 
			        !AppUtils.isValidNumber(String.valueOf(_product.getPrice()))) {
			    
			    errorMessage = getString(R.string.product_large_cargo_limit_hint);
                break;
			} else if (_product.getProductType() == 2 && _product.getPriceType() == 2 && 
			        !AppUtils.isAllDigits(String.valueOf(_product.getPrice()))) {
			    
			    errorMessage = getString(R.string.product_large_cargo_tiao_hint);
                break;
			} else if (_product.getPriceType() == 1
					&& (PriceRangeUtils.isAboveFirstRange(_product
							.getPriceRanges(), _product.getPrice()) || PriceRangeUtils
							.isBelowFirstRange(_product.getPriceRanges(), _product
									.getPrice()))) {
				// Price type 1 is rejected when it lies above or below the first range.
				errorMessage = getString(R.string.product_not_between_normal_number);
				break;
			} else if (_product.getProductType() == 1 
					&& _product.getPriceType() == 2 
					&& !PriceRangeUtils.isInTypeTwoRange(
							_product.getPriceRanges(), _product.getPrice())
				) {
				errorMessage = getString(R.string.product_not_between_normal_number);
				break;
			} else if (_product.getProductType() == 2 
					&& _product.getPriceType() == 2 
					&& !PriceRangeUtils.isInTypeTwoRange(
							_product.getPriceRanges(), priceScale * _product.getPrice()) 
							) {
				// Product type 2 prices are multiplied by priceScale before the range check; for
				// example, priceScale 20 and price 3 test 60.
				errorMessage = getString(R.string.product_not_between_normal_number);
				break;
			}
		}
		// The loop breaks with index on the failing row, so index + 1 is its 1-based position; a
		// failure at index 2 returns 3. Without a failure, 0 is returned.
		return errorMessage.length() == 0 ? 0 : index + 1;
	}
	
    private void fetchProducts() {
        if(isRequesting) return;
        isRequesting = true;
        
        String url = HttpModule.buildProductChoice(
        		selectedProducts, refereeId);
    	// The failure callbacks clear the loading flags and stop the pull indicator; onFailure
    	// also calls NavigationHelper.startNetErrorForResult.
    	new DataRequester(url, new ApiClient.SimpleApiCallback() {
			@Override
			public void onAuthFailed() {
				isRequesting = false;
				loadingMore = false;
				refreshing = false;
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(int code) {
				isRequesting = false;
				loadingMore = false;
				refreshing = false;
				listView.onRefreshComplete();
				NavigationHelper.startNetErrorForResult(ProductColorAddCartActivity.this);
			}

			@Override
			public void onSuccess(int code, String msg, Object data) {
				// Success sets loaded, which stops onActivityResult from refetching. Rows are
				// appended, and cleared first only when refreshing is set. A parsing error stops
				// the loop, keeps the rows added so far and skips notifyDataSetChanged.
				listView.onRefreshComplete();
				loaded = true;
				loadingMore = false;
				if(refreshing) {
	            	refreshing = false;
	            	cartItems.clear();
	            }
            	try {
        			JSONArray jData = ((JSONObject)data).getJSONArray("products");
        			for(int i = 0; i < jData.length(); i++) {
        				JSONObject jo = jData.getJSONObject(i);
        				cartItems.add(new ProductData(jo));
        			}
        			adapter.notifyDataSetChanged();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
			}

			@Override
			public void onDataError(int code, String msg) {
                isRequesting = false;
                loadingMore = false;
                refreshing = false;
                listView.onRefreshComplete();
                // This message is shown as a toast without first being offered to
                // showDialogForCode, as the submit callback does.
                Toast.makeText(ProductColorAddCartActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}).requestWhenOnline(this);
    }
}
