/*
 * Keeps the signed-in user's profile, credentials and saved addresses in one process-wide
 * instance, and lets observers react when customer info is loaded or the session is cleared. Most
 * getters take isCheck; when it is true they first run checkLogin, which asks DataSync to reload
 * stored user data whenever no token or login time is present. Address changes made through
 * updateAddress, loadAddresses and removeAddress are written back through DataSync.saveUserData on
 * a new background thread. loadAddresses and updateAddress move a default address to index 0.
 */
package cn.bribetec.mby.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.bribetec.mby.common.DataSync;

public class UserSession extends Observable {

    /**
     * Profile strings start as "", so unchecked getters return non-null text before any load,
     * while the three credentials below start as null.
     */
    private String account = "";
    private String realName = "";
    private String phone = "";
    private String company = "";
    private String email = "";
    private String fax = "";
    private String wx = "";
    private String qq = "";

    private String saleTele = "";

    private AddressData.Address address;

    /**
     * A null token means logged out: isLoggedIn tests only this field, and checkLogin reloads
     * stored data while it is null.
     */
    private String token = null;
    private String shopToken = null;
    private String accessKey = null;

    /**
     * Set to the current time by setToken; a value of 0 or less also makes checkLogin reload.
     */
    private long loginTime;
    private long lastShopId = 0L;

    private boolean syncing;

    private int isBl;
    private int introduceBl;
    private String checkInfo;
    private int shopMember;

    private String isNoScoreCustomer;

    private List<AddressData> addresses = new ArrayList<>();

    private UserSession() {
    }

    public static UserSession getInstance() {
        return UserSessionHolder.INSTANCE;
    }

    /**
     * The reload runs on every checked call for as long as either condition holds, so a session
     * with no stored token calls DataSync.loadUserData repeatedly.
     */
    private void checkLogin() {
        if (this.token == null || this.loginTime <= 0) {
            DataSync.loadUserData();
        }
    }

    public void setIsBl(int isBl) {
        this.isBl = isBl;
    }

    public void setLastShopId(long shopId) {
        this.lastShopId = shopId;
    }

    /**
     * Finds the address with the same id and copies the caller's fields into it. If the update
     * marks it default, it clears the flag on element 0 and moves the updated address to the
     * front: with [A(default), B], updating B as default gives [B, A]. Element 0 is treated as the
     * old default without checking its flag. An unknown id changes nothing yet still triggers a
     * save, while an empty list skips both.
     */
    public void updateAddress(AddressData dataAddress) {
        this.checkLogin();
        AddressData defaultAddress = null;
        if (this.addresses.size() > 0) {
            defaultAddress = this.addresses.get(0);
            AddressData addressData = null;
            for (AddressData address : this.addresses) {
                if (address.getAddressId() == dataAddress.getAddressId()) {
                    address.setName(dataAddress.getName());
                    address.setPhone(dataAddress.getPhone());
                    address.setEmail(dataAddress.getEmail());
                    address.setAddress(dataAddress.getFullAddress());
                    address.setIsDefault(dataAddress.getIsDefault());
                    addressData = address;
                    break;
                }
            }
            if (dataAddress.getIsDefault() && addressData != null && defaultAddress != addressData) {
                defaultAddress.setIsDefault(false);
                this.addresses.remove(addressData);
                this.addresses.add(0, addressData);
            }
            // Passes the singleton itself, not a copy, to saveUserData, so the save works on the
            // live session without blocking the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataSync.saveUserData(UserSession.getInstance());
                }
            }).start();
        }
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * The list is cleared before the try, so a null array leaves it empty. An entry that is not a
     * JSON object makes getJSONObject throw; the entries already added are kept, but the
     * reordering and the save are skipped.
     */
    public void loadAddresses(JSONArray jsonArray) {
        this.addresses.clear();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AddressData addressData = new AddressData(jsonObject);
                this.addresses.add(addressData);
            }
            this.moveDefaultAddressToTop();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataSync.saveUserData(UserSession.getInstance());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the server keys cusname, tel, addr and so on onto the profile. setChanged must come
     * before notifyObservers, or Observable sends nothing. Nothing is saved here.
     */
    public void loadCustomerInfo(JSONObject data) {
        this.setRealName(data.optString("cusname", ""));
        this.setPhone(data.optString("tel", ""));
        this.setCompany(data.optString("company", ""));
        this.setAddress(data.optString("addr", ""));
        this.setEmail(data.optString("email", ""));
        this.setFax(data.optString("fax", ""));
        this.setWx(data.optString("wx", ""));
        this.setQq(data.optString("qq", ""));

        this.setChanged();
        this.notifyObservers();
    }

    /**
     * Clears credentials, addresses and the sale phone, but keeps the name, company, other profile
     * fields and loginTime. With clearCache false the stored data stays, and since the token is
     * now null, the next checked getter calls DataSync.loadUserData.
     */
    public void logout(boolean clearCache) {
        this.account = "";
        this.token = null;
        this.shopToken = null;
        this.accessKey = null;
        this.addresses.clear();
        this.saleTele = "";
        if (clearCache) {
            DataSync.clearUserData();
        }
        this.setChanged();
        this.notifyObservers();
    }

    public boolean isLoggedIn() {
        this.checkLogin();
        return this.token != null;
    }

    public String getAccount(boolean isCheck) {
        if (isCheck) {
            this.checkLogin();
        }
        return account;
    }

    /**
     * Does the same as logout(true).
     */
    public void clear() {
        this.account = "";
        this.token = null;
        this.shopToken = null;
        this.accessKey = null;
        this.addresses.clear();
        this.saleTele = "";
        DataSync.clearUserData();
        this.setChanged();
        this.notifyObservers();
    }

    public void setShopMember(int shopMember) {
        this.shopMember = shopMember;
    }

    /**
     * Breaking right after remove stops the for-each over a modified list, which would otherwise
     * throw ConcurrentModificationException. The save runs even when no id matched.
     */
    public void removeAddress(AddressData data) {
        this.checkLogin();
        for (AddressData addressData : this.addresses) {
            if (addressData.getAddressId() == data.getAddressId()) {
                this.addresses.remove(addressData);
                break;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSync.saveUserData(UserSession.getInstance());
            }
        }).start();
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * Restores a session from stored JSON whose USER_DATA_ keys differ from the server keys used
     * by loadCustomerInfo. A missing credential comes back as null, so a missing token still
     * counts as logged out, and observers are not notified. The stored address array replaces the
     * list only when it is present and non-empty; a failing entry leaves the entries read so far.
     */
    public void loadUserData(JSONObject data) {
        try {
            this.account = data.optString("USER_DATA_ACCOUNT", "");
            this.realName = data.optString("USER_DATA_REAL_NAME", "");
            this.phone = data.optString("USER_DATA_PHONE", "");
            this.company = data.optString("USER_DATA_COMPANY", "");
            this.setAddress(data.optString("USER_DATA_COMPANY_ADDR", ""));
            this.email = data.optString("USER_DATA_EMAIL", "");
            this.fax = data.optString("USER_DATA_FAX", "");
            this.wx = data.optString("USER_DATA_WX", "");
            this.qq = data.optString("USER_DATA_QQ", "");
            this.saleTele = data.optString("USER_DATA_SALE_TELE", "");
            this.token = data.optString("USER_DATA_TOKEN", null);
            this.shopToken = data.optString("USER_DATA_SHOP_TOKEN", null);
            this.accessKey = data.optString("USER_DATA_ACCESS_KEY", null);
            this.loginTime = data.optLong("USER_DATA_LOGIN_TIME", 0L);
            this.lastShopId = data.optLong("USER_DATA_LAST_SHOPID", 0L);
            this.checkInfo = data.optString("USER_DATA_CHECK_INFO", "");
            this.isNoScoreCustomer = data.optString("USER_DATA_IS_NO_SCORE_CUSTOMER", "");
            this.isBl = data.optInt("USER_DATA_IS_Bl", 0);
            this.introduceBl = data.optInt("USER_DATA_INTRODUCE_Bl", 0);
            this.shopMember = data.optInt("USER_DATA_SHOP_MEMBER", 0);
            JSONArray addressArray = data.optJSONArray("USER_DATA_ADDR");
            if (addressArray != null && addressArray.length() > 0) {
                this.addresses.clear();
                for (int i = 0; i < addressArray.length(); i++) {
                    JSONObject addressObject = addressArray.getJSONObject(i);
                    AddressData addressData = new AddressData();
                    addressData.setAddressId(addressObject.optLong("USER_DATA_ADDR_ID", 0L));
                    addressData.setName(addressObject.optString("USER_DATA_ADDR_NAME", ""));
                    addressData.setPhone(addressObject.optString("USER_DATA_ADDR_PHONE", ""));
                    addressData.setEmail(addressObject.optString("USER_DATA_ADDR_EMAIL", ""));
                    addressData.setAddress(addressObject.optString("USER_DATA_ADDR_FULL", ""));
                    addressData.setIsDefault(addressObject.optBoolean("USER_DATA_ADDR_DEFAULT", false));
                    this.addresses.add(addressData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getLastShopId() {
        return lastShopId;
    }

    public String getRealName(boolean isCheck) {
        if (isCheck) {
            this.checkLogin();
        }
        return realName;
    }

    public void setIntroduceBl(int introduceBl) {
        this.introduceBl = introduceBl;
    }

    public void setCheckInfo(String checkInfo) {
        this.checkInfo = checkInfo;
    }

    /**
     * Moves the first address flagged default to index 0 and keeps the others in order: [A,
     * B(default), C] becomes [B, A, C]. A default already at 0, or no default at all, leaves the
     * list unchanged, and other default flags are not cleared.
     */
    public void moveDefaultAddressToTop() {
        AddressData default_address = null;
        for (AddressData address : this.addresses) {
            if (address.getIsDefault()) {
                default_address = address;
                break;
            }
        }
        if (default_address != null) {
            int position = this.addresses.indexOf(default_address);
            if (position > 0) {
                this.addresses.remove(default_address);
                this.addresses.add(0, default_address);
            }
        }
    }

    public String getCheckInfo(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return checkInfo;
    }

    public void setIsNoScoreCustomer(String isNoScoreCustomer) {
        this.isNoScoreCustomer = isNoScoreCustomer;
    }

    public String getIsNoScoreCustomer(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return isNoScoreCustomer;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getIsBl(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return isBl;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getShopMember(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return shopMember;
    }

    /**
     * The Address is created once, as an inner instance of a throwaway AddressData, and then
     * reused. initAddress runs on every call, including the first, right after construction from
     * the same string.
     */
    public void setAddress(String addressString) {
        if (this.address == null) {
            AddressData addressData = new AddressData();
            this.address = addressData.new Address(addressString);
        }
        this.address.initAddress(addressString);
    }

    public int getIntroduceBl(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return introduceBl;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getPhone(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return phone;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }

    public String getCompany(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return company;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public AddressData.Address getAddress(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQq(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return qq;
    }

    public void setShopToken(String shopToken) {
        this.shopToken = shopToken;
    }

    public String getWx(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return wx;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getFax(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return fax;
    }

    /**
     * Stamping loginTime here makes both checkLogin conditions false, so checked getters stop
     * reloading.
     */
    public void setToken(String token) {
        this.token = token;
        this.loginTime = System.currentTimeMillis();
    }

    /**
     * An empty or null sale phone falls back to the value of AppConfig.getPublicTelphone(true).
     */
    public String getSaleTele(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        if (this.saleTele == null || this.saleTele.equals("")) {
            return AppConfig.getInstance().getPublicTelphone(true);
        }
        return this.saleTele;
    }

    public String getEmail(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return email;
    }

    public String getToken(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return token;
    }

    public String getShopToken(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return shopToken;
    }

    public String getAccessKey(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return accessKey;
    }

    public long getLoginTime(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return loginTime;
    }

    /**
     * Returns the live list, so edits by the caller change the session without any save.
     */
    public List<AddressData> getAddresses(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        return addresses;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Scans for the first flagged address rather than taking index 0, and returns null when none
     * is flagged or the list is empty.
     */
    public AddressData getDefaultAddress(boolean isCheck) {
        if (isCheck) {
            checkLogin();
        }
        for (AddressData addressData : this.addresses) {
            if (addressData.getIsDefault()) {
                return addressData;
            }
        }
        return null;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once, even across threads.
     */
    private static class UserSessionHolder {
        static final UserSession INSTANCE = new UserSession();
    }
}
