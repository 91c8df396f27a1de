/*
 * Lazily creates one shared holder whose ApiService is built once from RetrofitClient's Retrofit
 * instance and is then handed out unchanged.
 */
package cn.bribetec.mby.common;

public class ApiServiceHolder {
    /**
     * Being volatile lets the double-checked creation in getInstance give other threads a fully
     * built holder, and the second null check inside the lock stops two threads from each creating
     * one.
     */
    private static volatile ApiServiceHolder instance = null;
    private ApiService apiService;

    private ApiServiceHolder() {
        apiService = RetrofitClient.getInstance().getRetrofit().create(ApiService.class);
    }

    public static ApiServiceHolder getInstance() {
        if (instance == null) {
            synchronized (ApiServiceHolder.class) {
                if (instance == null) {
                    instance = new ApiServiceHolder();
                }
            }
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }
}
