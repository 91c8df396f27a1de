/*
 * Holds a contact address (id, name, phone, email, default flag) and converts it to and from JSON.
 * The postal part lives in the inner Address, which splits one space-separated string into
 * province, city, district and details. toJSONObject writes that same format back through
 * getFullAddress, so the JSON constructor can read its output. The copy constructors copy the
 * field values into a new Address instead of sharing the source's object.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

import org.json.JSONObject;

public class AddressData implements Serializable {
    private long mAddressId;
    private String mName = "";
    private String mPhone = "";
    private String mEmail = "";
    private boolean mIsDefault = false;
    /**
     * Null until an address is set. The no-argument constructor leaves it null, and getArea,
     * getFullAddress and toJSONObject all read it.
     */
    private Address mAddress;

    public AddressData() {
    }

    public AddressData(AddressData address) {
        if (this != address) {
            mAddressId = address.mAddressId;
            mName = address.mName;
            mPhone = address.mPhone;
            mEmail = address.mEmail;
            // The source must have an address, because its fields are read here.
            mAddress = new Address(address.mAddress);
            mIsDefault = address.mIsDefault;
        }
    }

    /**
     * Missing keys fall back to 0 or "", and any positive isDefault counts as true. If json is
     * null, the exception is caught and the fields keep their defaults.
     */
    public AddressData(JSONObject json) {
        try {
            setAddressId(json.optLong("addressid", 0));
            setName(json.optString("cusname", ""));
            setPhone(json.optString("tel", ""));
            setEmail(json.optString("email", ""));
            setAddress(json.optString("address", ""));
            setIsDefault(json.optInt("isDefault", 0) > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Address getAddress() {
        return mAddress;
    }

    public long getAddressId() {
        return mAddressId;
    }

    /**
     * For province P, city C and district D this gives "P C D".
     */
    public String getArea() {
        return mAddress.getProvince() + " " + mAddress.getCity() + " " + mAddress.getDistrict();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFullAddress() {
        return mAddress.getProvince() + " " + mAddress.getCity() + " " + mAddress.getDistrict() + " " + mAddress.getDetails();
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }

    public String getName() {
        return mName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    public void setAddress(String address) {
        mAddress = new Address(address);
    }

    public void setAddressId(long addressId) {
        mAddressId = addressId;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Only values above 0 count as default; 0 and negatives give false.
     */
    public void setIsDefault(int isDefault) {
        mIsDefault = isDefault > 0;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("addressid", mAddressId);
            json.put("cusname", mName);
            json.put("tel", mPhone);
            json.put("email", mEmail);
            // If mAddress is null this call throws, the catch below handles it, and the address
            // and isDefault keys are left out.
            json.put("address", getFullAddress());
            json.put("isDefault", mIsDefault ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * As a non-static inner class, each Address refers to its enclosing AddressData, so
     * serializing an Address also serializes that object.
     */
    public class Address implements Serializable {
        private String mProvince = "";
        private String mCity = "";
        private String mDistrict = "";
        private String mDetails = "";
        private String mPostalCode;

        /**
         * Copies the four text parts.
         */
        public Address(Address address) {
            if (address != this) {
                mProvince = address.mProvince;
                mCity = address.mCity;
                mDistrict = address.mDistrict;
                mDetails = address.mDetails;
            }
        }

        public Address(String addressStr) {
            initAddress(addressStr);
        }

        public Address(String prov, String city, String district, String detail) {
            mProvince = prov;
            mCity = city;
            mDistrict = district;
            mDetails = detail;
        }

        public String getAddressStr() {
            return mProvince + " " + mCity + " " + mDistrict + " " + mDetails;
        }

        public String getArea() {
            return mProvince + " " + mCity + " " + mDistrict;
        }

        public String getCity() {
            return mCity;
        }

        public String getDetails() {
            return mDetails;
        }

        public String getDistrict() {
            return mDistrict;
        }

        public String getProvince() {
            return mProvince;
        }

        /**
         * Splits on single spaces. For "Zhejiang Hangzhou Xihu No. 18 Road" this gives province
         * Zhejiang, city Hangzhou, district Xihu and details "No. 18 Road". With fewer than three
         * tokens the missing parts keep their current values, and two spaces in a row give an
         * empty part.
         */
        public void initAddress(String address) {
            String[] addressArray = address.split(" ");
            if (addressArray.length > 0) {
                mProvince = addressArray[0];
            }
            if (addressArray.length > 1) {
                mCity = addressArray[1];
            }
            if (addressArray.length > 2) {
                mDistrict = addressArray[2];
            }
            // Reset first, because the loop appends; with three or fewer tokens details stays
            // empty.
            mDetails = "";
            for (int i = 3; i < addressArray.length; i++) {
                mDetails += addressArray[i];
                // Puts a space only between tokens, so the details do not end with a space.
                if (i != addressArray.length - 1) {
                    mDetails += " ";
                }
            }
        }

        public void setCity(String city) {
            mCity = city;
        }

        public void setDetails(String details) {
            mDetails = details;
        }

        public void setDistrict(String district) {
            mDistrict = district;
        }

        public void setProvince(String province) {
            mProvince = province;
        }
    }
}
