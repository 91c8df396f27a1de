/*
 * Models one listed product (fabric, trim or sample order per mProType) with identity, shop,
 * pricing, sample-cut fee, knit and strip fields, plus a list of price ranges and a modified flag.
 * An instance is built in one of three ways: the no-arg constructor leaves strings null, the copy
 * constructor copies a chosen set of fields through the setters, and the JSON constructor reads
 * each key with an explicit default. modifyData then patches an existing object from a partial
 * JSON object and raises mModified, which stays set until setModified(false). Identity for same()
 * is the product id alone.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class BaseData implements Serializable {
    private long    mProId;                         //商品ID
    private String  mProName;                       //商品名称
    private String mProColorName;                   //面辅料颜色名称
    private String mProColorNumber;                 //面辅料颜色编号
    private double  mPrice;                         //商品价格
    private double  mSampleCutFee;                  //原样裁剪费用
    private double  mOrderNeedSampleCutFee;         //样单订单裁剪费用
    private String  mFileName;                      //图像文件名
    private int     mStatus;                        //商品状态
    private int     mProType = 0;                   //商品类型，0：代表面料 1：代表配辅料 2：代表样单
    private long    mSysId;                         //后台ID
    private long    mShopId;                        //商家ID
    private long    mSelfShopId;                    //自有商家ID
    private String  mDefinedId;                     //商品编号
    private int     mSampleCutFeeDiscount;          //样单替换时是否需要裁剪费用，0：需要裁剪费用 1：不需要裁剪费用
    private int     mProductType;                   //货号管理中使用，创建样单的时候
    private int     mKnitType;                      //0正常面料 1针织面料 货号管理中使用，创建样单的时候
    private String  mKnitUnitName;                  //针织工厂默认单位 货号管理中使用，创建样单的时候
    private String  mKnitLargeCargoUnitName;        //价格单位名称 货号管理中使用，创建样单的时候
    private double  mKnitSamplePrice;               //针织质检费用 货号管理中使用，创建样单的时候
    private String  mKnitSampleUnitName;            //质检费用单位名称 货号管理中使用，创建样单的时候
    private long    mRefereeId;                     //开发者ID 货号管理中使用，创建样单的时候
    private int     mHasSampleCut;                  //有，无样单 货号管理中使用，创建样单的时候
    private int     mDetailCatid;                   //面料，辅料，样单 货号管理中使用，创建样单的时候
    /**
     * Starts as an empty list; no constructor fills it, so price ranges arrive only through
     * setPriceRange, which may also replace it with null.
     */
    private ArrayList<PriceRangeData> mPriceRangeDataList = new ArrayList<PriceRangeData>();//区间价格
    /**
     * Raised by modifyData for each recognised key it finds; no constructor sets it, so new
     * objects start unmodified, and only setModified(false) lowers it again.
     */
    private boolean mModified;

    private int tiaoNumber = 0;//条数 裁片接单用
    /**
     * Kept as strings with "0" as the starting value; the JSON constructor does not read this or
     * selectNumber, so both stay "0" until their setters run.
     */
    private String selectTiaoNumber = "0";// 用于保存本地选择条数  裁片接单用
    private String selectNumber = "0"; // 用于保存本地选择数量 裁片接单
    private int isTiao = 0; // 区分是“条装面料”还是“卷装面料”裁片接单

    
    public String getProColorName() {
		return mProColorName;
	}

	public void setProColorName(String mProColorName) {
		this.mProColorName = mProColorName;
	}

	public String getProColorNumber() {
		return mProColorNumber;
	}

	public void setProColorNumber(String mProColorNumber) {
		this.mProColorNumber = mProColorNumber;
	}

	/**
	 * Only mProType is set explicitly; every other field keeps its Java default or initializer, so
	 * String fields are null here, unlike the empty strings the JSON constructor writes.
	 */
	public BaseData()
    {
        setProtype(0);
    }
    
    /**
     * Copies field by field through the setters: ids, name, price, file name, fee fields, several
     * knit fields, status, sample-cut fields and colour. The new object gets its own empty
     * price-range list and starts with mModified false.
     */
    public BaseData(BaseData data)
    {
        if(data != this)
        {
            setProId(data.mProId);
            setProName(data.mProName);
            setPrice(data.mPrice);
            setFileName(data.mFileName);
            setDefinedId(data.mDefinedId);
            setProtype(data.mProType);
            setSysId(data.mSysId);
            setShopId(data.mShopId);
            setSelfShopId(data.mSelfShopId);
            
            setSampleCutFeeDiscount(data.mSampleCutFeeDiscount);
            setSampleCutFee(data.mSampleCutFee);
            setOrderNeedSampleCutFee(data.mOrderNeedSampleCutFee);
            
            setProductType(data.mProductType);
            setKnitType(data.mKnitType);
            setKnitUnitName(data.mKnitUnitName);
            setRefereeId(data.mRefereeId);
            setStatus(data.mStatus);
            setHasSampleCut(data.mHasSampleCut);
            setDetailCatid(data.mDetailCatid);
            
            setProColorName(data.mProColorName);
            setProColorNumber(data.mProColorNumber);
        }
    }
    
    /**
     * Reads every field with a fallback for a missing key, 0 for numbers and "" for strings, so
     * {"proid":5} alone yields id 5, an empty name and price 0.0. The JSON keys differ from the
     * field names, e.g. knit type comes from "zz_type" and the seller id from "self_shopid".
     */
    public BaseData(JSONObject object)
    {
        // A missing "proid" gives 0, and same() then treats every such object as the same product.
        setProId(object.optLong("proid", 0));
        setProName(object.optString("proname", ""));
        setPrice(object.optDouble("price", 0));
        setFileName(object.optString("filename", ""));
        // An "img" value overrides "filename" only when it is non-empty and not the text "null";
        // e.g. {"filename":"a.jpg","img":"b.jpg"} keeps b.jpg, while
        // {"filename":"a.jpg","img":"null"} keeps a.jpg.
        if (object.optString("img").length() != 0 && object.optString("img") != null
				&& !object.optString("img").equals("null")) {
           setFileName(object.optString("img", ""));
       }
        setDefinedId(object.optString("definedid", ""));
        // A missing "protype" falls back to 0, the fabric type listed on mProType.
        setProtype(object.optInt("protype", 0));
        setSysId(object.optLong("sysid", 0));
        setShopId(object.optLong("shopid", 0));
        setSelfShopId(object.optLong("self_shopid", 0));
        
        // Kept as an int flag, 0 or 1 per the field comment; the value is stored without checking
        // that range.
        setSampleCutFeeDiscount(object.optInt("is_sample_cut_fee_discount", 0));
        setSampleCutFee(object.optDouble("sample_cut_fee", 0));
        setOrderNeedSampleCutFee(object.optDouble("need_sample_cut_fee", 0));
        
        setProductType(object.optInt("product_type", 0));
        setKnitType(object.optInt("zz_type", 0));
        setKnitUnitName(object.optString("unit_name", ""));
        setKnitSamplePrice(object.optDouble("zz_price", 0));
        setKnitSampleUnitName(object.optString("zz_price_unit_name", ""));
        setKnitLargeCargoUnitName(object.optString("price_unit_name", ""));
        
        // Status arrives under the key "flag", not "status".
        setStatus(object.optInt("flag",0));
        setRefereeId(object.optLong("referee_id",0));
        setHasSampleCut(object.optInt("has_sample_cut",0));
        setDetailCatid(object.optInt("detail_catid",0));
        setProColorName(object.optString("colorname", ""));
        setProColorNumber(object.optString("color_no", ""));
        setTiaoNumber(object.optInt("tiao_number", 0)); // 条数 裁片接单用
        setIsTiao(object.optInt("isTiao", 0)); // 是否为条装面料 裁片接单用
        
    }
    
    /**
     * Compares product ids only, so two objects with proid 7 but different names or prices count
     * as the same; a null argument throws NullPointerException.
     */
    public boolean same(BaseData data)
    {
        return mProId == data.mProId;
    }
    
    public int getIsTiao() {
		return isTiao;
	}

	public void setIsTiao(int isTiao) {
		this.isTiao = isTiao;
	}

	public String getSelectNumber() {
		return selectNumber;
	}

	public void setSelectNumber(String selectNumber) {
		this.selectNumber = selectNumber;
	}

	/**
	 * Patches only the keys present in object and leaves all others untouched; each hit sets
	 * mModified, and a patch with no recognised key leaves the flag as it was. For {"price":12.5}
	 * only mPrice becomes 12.5 and mModified becomes true.
	 */
	public void modifyData(JSONObject object)
    {
        // has() is checked before each optX call, so an absent key never overwrites a field with
        // optX's fallback of 0, NaN or an empty string.
        if(object.has("proid"))
        {
            setProId(object.optLong("proid"));
            mModified = true;
        }
                
        if(object.has("self_shopid"))
        {
            setSelfShopId(object.optLong("self_shopid"));
            mModified = true;
        }
        
        if(object.has("proname"))
        {
            setProName(object.optString("proname"));
            mModified = true;
        }
        
        if(object.has("price"))
        {
            setPrice(object.optDouble("price"));
            mModified = true;
        }

        if (object.has("filename")) {
        	setFileName(object.optString("filename"));
        	mModified = true;
        }
        
        if(object.has("definedid"))
        {
            setDefinedId(object.optString("definedid"));
            mModified = true;
        }
        
        if(object.has("protype"))
        {
            setProtype(object.optInt("protype"));
            mModified = true;
        }
        if(object.has("sysid"))
        {
            setSysId(object.optLong("sysid"));
            mModified = true;
        }
        if(object.has("shopid"))
        {
            setShopId(object.optLong("shopid"));
            mModified = true;
        }
        // The "flag" key feeds mStatus, matching the JSON constructor.
        if(object.has("flag"))
        {
            setStatus(object.optInt("flag"));
            mModified = true;
        }
        
        if(object.has("is_sample_cut_fee_discount"))
        {
            setSampleCutFeeDiscount(object.optInt("is_sample_cut_fee_discount"));
            mModified = true;
        }
        
        if(object.has("sample_cut_fee"))
        {
            setSampleCutFee(object.optDouble("sample_cut_fee"));
            mModified = true;
        }
        
        if(object.has("need_sample_cut_fee"))
        {
            setOrderNeedSampleCutFee(object.optDouble("need_sample_cut_fee"));
            mModified = true;
        }
        
        if(object.has("product_type"))
        {
            setProductType(object.optInt("product_type"));
            mModified = true;
        }

        if(object.has("zz_type"))
        {
            setKnitType(object.optInt("zz_type"));
            mModified = true;
        }

        if(object.has("unit_name"))
        {
            setKnitUnitName(object.optString("unit_name"));
            mModified = true;
        }        
        
        if(object.has("price_unit_name"))
        {
            setKnitLargeCargoUnitName(object.optString("price_unit_name"));
            mModified = true;
        }        

        if(object.has("zz_price"))
        {
            setKnitSamplePrice(object.optDouble("zz_price"));
            mModified = true;
        }        
        
        if(object.has("zz_price_unit_name"))
        {
            setKnitSampleUnitName(object.optString("zz_price_unit_name"));
            mModified = true;
        }                
        
        
        if(object.has("referee_id"))
        {
            setRefereeId(object.optLong("referee_id"));
            mModified = true;
        }                
                        
        if(object.has("has_sample_cut"))
        {
            setHasSampleCut(object.optInt("has_sample_cut"));
            mModified = true;
        }        
        
        if(object.has("detail_catid"))
        {
            setDetailCatid(object.optInt("detail_catid"));
            mModified = true;
        }                
    }
    
    public long getProId()
    {
        return mProId;
    }
    
    public void setProId(long proId)
    {
        mProId = proId;
    }

    public String getProName()
    {
        return mProName;
    }
    
    public void setProName(String proName)
    {
        mProName = proName;
    }
    
    public double getPrice()
    {
        return mPrice;
    }
    
    public void setPrice(double price)
    {
        mPrice = price;
    }
    
    public double getSampleCutFee()
    {
        return mSampleCutFee;
    }
    
    public void setSampleCutFee(double SampleCutFee)
    {
        mSampleCutFee = SampleCutFee;
    }


    public double getOrderNeedSampleCutFee()
    {
        return mOrderNeedSampleCutFee;
    }
    
    public void setOrderNeedSampleCutFee(double orderNeedSampleCutFee)
    {
        mOrderNeedSampleCutFee = orderNeedSampleCutFee;
    }
    
    public String getFileName()
    {
        return mFileName;
    }
    
    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }
    
    public int getStatus()
    {
        return mStatus;
    }
    
    public void setStatus(int flag)
    {
        mStatus = flag;
    }
    
    public long getSysId()
    {
        return mSysId;
    }
    
    public void setSysId(long sysId)
    {
        mSysId = sysId;
    }
    
    public String getDefinedId()
    {
        return mDefinedId;
    }
    
    public void setDefinedId(String definedId)
    {
        mDefinedId = definedId;
    }
    
    public int getProtype()
    {
        return mProType;
    }
    
    public void setProtype(int protype)
    {
        mProType = protype;
    }
    
    public long getShopId()
    {
        return mShopId;
    }
    
    public void setShopId(long shopId)
    {
        mShopId = shopId;
    }
    
    public long getSelfShopId()
    {
        return mSelfShopId;
    }
    
    public void setSelfShopId(long selfShopId)
    {
        mSelfShopId = selfShopId;
    }
    
    /**
     * True after any modifyData call that matched a key, whatever the value; writing the value a
     * field already had still counts as a change.
     */
    public boolean isModified()
    {
        return mModified;
    }

    /**
     * The only way to clear the flag; modifyData only ever sets it to true.
     */
    public void setModified(boolean modified)
    {
        this.mModified = modified;
    }
    public int getSampleCutFeeDiscount() {
        return mSampleCutFeeDiscount;
    }

    public void setSampleCutFeeDiscount(int sampleCutFeedisount) {
        this.mSampleCutFeeDiscount = sampleCutFeedisount;
    }    

    public int getProductType() {
        return mProductType;
    }

    public void setProductType(int productType) {
        this.mProductType = productType;
    }

    public int getKnitType() {
        return mKnitType;
    }

    public void setKnitType(int knitType) {
        this.mKnitType = knitType;
    }

    public String getKnitUnitName() {
        return mKnitUnitName;
    }

    public void setKnitUnitName(String knitUnitName) {
        this.mKnitUnitName = knitUnitName;
    }

    public String getKnitLargeCargoUnitName() {
        return mKnitLargeCargoUnitName;
    }

    public void setKnitLargeCargoUnitName(String knitLargeCargoUnitName) {
        this.mKnitLargeCargoUnitName = knitLargeCargoUnitName;
    }

    public double getKnitSamplePrice() {
        return mKnitSamplePrice;
    }

    public void setKnitSamplePrice(double knitSamplePrice) {
        this.mKnitSamplePrice = knitSamplePrice;
    }

    public String getKnitSampleUnitName() {
        return mKnitSampleUnitName;
    }

    public void setKnitSampleUnitName(String knitSampleUnitName) {
        this.mKnitSampleUnitName = knitSampleUnitName;
    }

    public long getRefereeId() {
        return mRefereeId;
    }

    public void setRefereeId(long refereeId) {
        this.mRefereeId = refereeId;
    }

    public int getHasSampleCut() {
        return mHasSampleCut;
    }

    public void setHasSampleCut(int hasSampleCut) {
        this.mHasSampleCut = hasSampleCut;
    }

    public int getDetailCatid() {
        return mDetailCatid;
    }

    public void setDetailCatid(int detailCatid) {
        this.mDetailCatid = detailCatid;
    }
    
    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here;
     * passing null makes getPriceRange return null.
     */
    public void setPriceRange(ArrayList<PriceRangeData> priceRangeList) {
        this.mPriceRangeDataList = priceRangeList;
    }
    
    /**
     * Returns the internal list, so callers that add or remove entries change this object's price
     * ranges.
     */
    public ArrayList<PriceRangeData> getPriceRange() {
        return mPriceRangeDataList;
    }

    public int getTiaoNumber() {
		return tiaoNumber;
	}

	public void setTiaoNumber(int tiaoNumber) {
		this.tiaoNumber = tiaoNumber;
	}

	public String getSelectTiaoNumber() {
		return selectTiaoNumber;
	}

	public void setSelectTiaoNumber(String selectTiaoNumber) {
		this.selectTiaoNumber = selectTiaoNumber;
	}
}
