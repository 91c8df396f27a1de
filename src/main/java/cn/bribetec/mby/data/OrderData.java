/*
 * Models one order: shop, id, date, status code and texts, money amounts, payment and delivery
 * choices, recipient contact, button and comment codes, and a list of OrderDetailData lines. It is
 * filled either from JSON, where absent keys become 0, 0.0, empty strings or, for pay and delivery
 * type, 1, or by copyValue, which rebuilds each detail line through OrderDetailData's copy
 * constructor. isCommented reads the order's own comment type, while productAllCommented asks
 * every detail line.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderData implements Serializable {
	
	private long	mBelongShopId; 	// belong_shopid  所属商家id
	private String 	mShopName; 		// shopname  商家名称
	private long   	mOrderId; 		// orderid  订单id
	private String	mOrderDate; 	// orderdate  日期
	private int     mOrderStatus; 	// type  订单状态
	private String	mOrderStatusDesc; // orderTypeName 订单状态描述
	private String	mPaytypeStatusDesc; // payTypeName  订单支付状态描述
	private boolean mOrderChecked; 	// isShenhe   订单是否生效
	private double	mOrderMoney; 	// totalMoney
	private double	mOrderDiscount; // totalDiscount
	private double	mOrderPay; 		// needPay
	private int    	mPayType; 		// paytype  支付方式
	private double	mProcessCost; 	// processcost  加工费
	private int		mDeliveryType;  // deliverType 配送方式
	private String	mDeliveryTime; 	// deliverTime  配送时间
	private String	mDeliveryAddr; 	// deliverAddr  配送地址
	private double	mDeliveryCost; 	// carriage  运费
	private String	mRecipients; 	// cusname  收件人
	private String	mPhone; 		// tel  手机
	private String	mAddress; 		// address  地址
	private int 	mModifyType;	// shenheType
	private int		mModifyBtnShow; // btnAlter
	private int 	mCancelType;        // cancelType   订单取消类型
	private int		mCancelBtnShow;		// btnCancel
	private int		mCommentType;		// commentType  评价状态
	
	/**
	 * Not read from JSON; only setRepeatOrederId and copyValue assign it, so it stays 0 otherwise.
	 */
	private long    mRepeatOrederId;
	/**
	 * Created with the object so the JSON constructor and copyValue can add to it directly;
	 * setOrderDetail swaps in the caller's list.
	 */
	private List<OrderDetailData> mOrderDetail = new ArrayList<OrderDetailData>();
	
	/**
	 * Leaves strings null, numbers 0 and the detail list empty.
	 */
	public OrderData() {
	}
	
	/**
	 * Copies every field, detail lines included, by delegating to copyValue.
	 */
	public OrderData(OrderData data) {
		if (data != this) {
			copyValue(data);
		}
	}
	
	public OrderData(JSONObject obj) {
		setBelongShopId(obj.optLong("belong_shopid", 0));
		setShopName(obj.optString("shopname", ""));
		setOrderId (obj.optLong("orderid", 0));
		setOrderDate (obj.optString("orderdate", ""));
		setOrderStatus(obj.optInt("type", 0));
		setOrderStatusDesc(obj.optString("orderTypeName", ""));
		setPaytypeStatusDesc(obj.optString("payTypeName", ""));
		// Any positive isShenhe counts as checked: 1 gives true, while 0 or an absent key gives
		// false.
		setOrderChecked(obj.optInt("isShenhe", 0) > 0);
		// Money, discount and the amount to pay are read separately; none is derived from the
		// others here.
		setOrderMoney(obj.optDouble("totalMoney", 0.0));
		setOrderDiscount(obj.optDouble("totalDiscount", 0.0));
		setOrderPay(obj.optDouble("needPay", 0.0));
		// Pay type and, below, delivery type default to 1 rather than 0 when absent.
		setPayType(obj.optInt("paytype", 1));
		setProcessCost(obj.optDouble("processcost", 0.0));
		setDeliveryType(obj.optInt("deliverType", 1));
		setDeliveryTime(obj.optString("deliverTime", ""));
		setDeliveryAddr(obj.optString("deliverAddr", ""));
		setDeliveryCost(obj.optDouble("carriage", 0.0));
		setRecipients(obj.optString("cusname", ""));
		setPhone(obj.optString("tel", ""));
		setAddress(obj.optString("address", ""));
		// Must run after setAddress: an empty deliverAddr falls back to the address just read, so
		// the delivery address ends up empty only when both keys are empty or absent.
		if (mDeliveryAddr.equals("")) {
			mDeliveryAddr = mAddress;
		}
        // These button and comment codes keep their raw ints, defaulting to 0; commentType is the
        // one turned into a boolean, by isCommented.
        setModifyType(obj.optInt("shenheType", 0));
        setModifyBtnShow(obj.optInt("btnAlter", 0));
        setCancelType(obj.optInt("cancelType", 0));
        setCancelBtnShow(obj.optInt("btnCancel", 0));
        setCommentType(obj.optInt("commentType", 0));
        
		// optJSONArray gives null when orderdetail is absent or not an array, leaving the list
		// empty; non-object entries are skipped and the rest keep their order.
		final JSONArray array = obj.optJSONArray("orderdetail");
        if(array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.optJSONObject(i);
                if (object != null){
                    mOrderDetail.add(new OrderDetailData(object));
                }
            }
        }
	}
	
	/**
	 * 主要用到数据类拷贝
	 * 
	 * @param data 拷贝来源
	 */
	public void copyValue(final OrderData data) {
		// Overwrites every field of this object through the source's getters, including
		// mRepeatOrederId, which JSON parsing never sets.
		mBelongShopId = data.getBelongShopId();
		mShopName = data.getShopName();
		mOrderId = data.getOrderId();
		mOrderDate = data.getOrderDate();
		mOrderStatus = data.getOrderStatus();
		mOrderStatusDesc = data.getOrderStatusDesc();
		mPaytypeStatusDesc = data.getPaytypeStatusDesc();
		// orderChecked() is this class's boolean getter for the checked flag.
		mOrderChecked = data.orderChecked();
		mOrderMoney = data.getOrderMoney();
		mOrderDiscount = data.getOrderDiscount();
		mOrderPay = data.getOrderPay();
		mPayType = data.getPayType();
		mProcessCost = data.getProcessCost();
		mDeliveryType = data.getDeliveryType();
		mDeliveryTime = data.getDeliveryTime();
		mDeliveryAddr = data.getDeliveryAddr();
		mDeliveryCost = data.getDeliveryCost();
		mRecipients = data.getRecipients();
		mPhone = data.getPhone();
		mAddress = data.getAddress();
		mModifyType = data.getModifyType();
		mModifyBtnShow = data.getModifyBtnShow();
		mCancelType = data.getCancelType();
		mCancelBtnShow = data.getCancelBtnShow();
		mCommentType = data.getCommentType();
		mRepeatOrederId = data.getRepeatOrederId();

		final List<OrderDetailData> detailDataList = data.getOrderDetail();
		// A null source list leaves this object's lines as they were; otherwise the lines are
		// cleared first so repeated copies do not pile up, and each source line is wrapped in a
		// new OrderDetailData rather than shared.
		if (detailDataList != null) {
			mOrderDetail.clear();
			for (OrderDetailData detailData : detailDataList) {
				final OrderDetailData newData = new OrderDetailData(detailData);

				mOrderDetail.add(newData);
			}
		}
	}

	public String getAddress() {
		return mAddress;
	}

	public long getBelongShopId() {
		return mBelongShopId;
	}

	public int getCancelBtnShow() {
		return mCancelBtnShow;
	}

	public int getCommentType() {
		return mCommentType;
	}

	public int getCancelType() {
		return mCancelType;
	}

	public String getDeliveryAddr() {
		return mDeliveryAddr;
	}

	public double getDeliveryCost() {
		return mDeliveryCost;
	}

	public String getDeliveryTime() {
		return mDeliveryTime;
	}

	public int getDeliveryType() {
		return mDeliveryType;
	}

	public int getModifyBtnShow() {
		return mModifyBtnShow;
	}

	public int getModifyType() {
		return mModifyType;
	}

	public String getOrderDate() {
		return mOrderDate;
	}

	/**
	 * Returns the live list, so changes made through it change this order.
	 */
	public List<OrderDetailData> getOrderDetail() {
		return mOrderDetail;
	}

	public double getOrderDiscount() {
		return mOrderDiscount;
	}

	public long getOrderId() {
		return mOrderId;
	}

	public double getOrderMoney() {
		return mOrderMoney;
	}

	public double getOrderPay() {
		return mOrderPay;
	}

	public int getOrderStatus() {
		return mOrderStatus;
	}

	public String getOrderStatusDesc() {
		return mOrderStatusDesc;
	}

	public int getPayType() {
		return mPayType;
	}

	public String getPaytypeStatusDesc() {
		return mPaytypeStatusDesc;
	}

	public String getPhone() {
		return mPhone;
	}

	public double getProcessCost() {
		return mProcessCost;
	}

	public String getRecipients() {
		return mRecipients;
	}

	public long getRepeatOrederId() {
		return mRepeatOrederId;
	}

	public String getShopName() {
		return mShopName;
	}

	/**
	 * Any positive comment type counts as commented; the default 0 does not.
	 */
	public boolean isCommented() {
		return mCommentType > 0;
	}

	public boolean orderChecked() {
		return mOrderChecked;
	}

	/**
	 * Stops at the first line not yet commented; an empty detail list returns true since the loop
	 * never runs.
	 */
	public boolean productAllCommented() {
		for (OrderDetailData data : mOrderDetail) {
			if (!data.isCommented()) {
				return false;
			}
		}

		return true;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public void setBelongShopId(long belongShopId) {
		this.mBelongShopId = belongShopId;
	}

	public void setCancelBtnShow(int cancelBtnShow) {
		this.mCancelBtnShow = cancelBtnShow;
	}

	public void setCancelType(int mCancelType) {
		this.mCancelType = mCancelType;
	}

	public void setCommentType(int commentType) {
		this.mCommentType = commentType;
	}

	public void setDeliveryAddr(String deliveryAddr) {
		this.mDeliveryAddr = deliveryAddr;
	}

	public void setDeliveryCost(double deliveryCost) {
		this.mDeliveryCost = deliveryCost;
	}

	public void setDeliveryTime(String deliveryTime) {
		this.mDeliveryTime = deliveryTime;
	}

	public void setDeliveryType(int deliveryType) {
		this.mDeliveryType = deliveryType;
	}

	public void setModifyBtnShow(int modifyBtnShow) {
		this.mModifyBtnShow = modifyBtnShow;
	}

	public void setModifyType(int modifyType) {
		this.mModifyType = modifyType;
	}

	public void setOrderChecked(boolean orderChecked) {
		this.mOrderChecked = orderChecked;
	}

	public void setOrderDate(String orderDate) {
		this.mOrderDate = orderDate;
	}

	/**
	 * Stores the caller's list itself, so a later copyValue into this object clears and refills
	 * that same list.
	 */
	public void setOrderDetail(List<OrderDetailData> orderDetail) {
		this.mOrderDetail = orderDetail;
	}

	public void setOrderDiscount(double orderDiscount) {
		this.mOrderDiscount = orderDiscount;
	}

	public void setOrderId(long orderId) {
		this.mOrderId = orderId;
	}

	public void setOrderMoney(double orderMoney) {
		this.mOrderMoney = orderMoney;
	}

	public void setOrderPay(double orderPay) {
		this.mOrderPay = orderPay;
	}

	public void setOrderStatus(int orderStatus) {
		this.mOrderStatus = orderStatus;
	}

	public void setOrderStatusDesc(String orderStatusDesc) {
		this.mOrderStatusDesc = orderStatusDesc;
	}

	public void setPayType(int payType) {
		this.mPayType = payType;
	}

	public void setPaytypeStatusDesc(String paytypeStatusDesc) {
		this.mPaytypeStatusDesc = paytypeStatusDesc;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public void setProcessCost(double processCost) {
		this.mProcessCost = processCost;
	}

	public void setRecipients(String recipients) {
		this.mRecipients = recipients;
	}

	/**
	 * Besides copyValue, the only way to give mRepeatOrederId a value.
	 */
	public void setRepeatOrederId(long mRepeatOrederId) {
		this.mRepeatOrederId = mRepeatOrederId;
	}

	public void setShopName(String shopName) {
		this.mShopName = shopName;
	}
	
}
