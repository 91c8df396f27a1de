/*
 * Application entry point. onCreate initializes the shared libraries and static helpers. A static
 * list tracks live activities, so cleanup() runs when the last activity is removed, on exit(), or
 * from CrashHandler. cleanup() cancels requests, clears the login state and closes the region
 * database.
 */
package cn.bribetec.mby;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.bribetec.base.store.FileUtils;
import cn.bribetec.base.store.SystemInfo;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.RegionDatabase;
import cn.bribetec.mby.data.AppConfig;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * @class app入口类
 * 
 */
public class MBYApplication extends Application {

	private static MBYApplication instance; // app入口单例
	private static LinkedList<Activity> activities = new LinkedList<Activity>();

	/**
	 * Works only between onCreate, which sets instance, and exit(), which sets it back to null.
	 */
	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static void addActivity(Activity act) {
		// Duplicate registrations are ignored, so each activity appears in the list once.
		if (!activities.contains(act)) {
			activities.add(act);
		}
	}

	public static void initImageLoader(Context context) {
		// Example: a 256 MB heap limit gives memClass 256; half of that is 128, so the memory
		// cache gets 134217728 bytes.
		int memClass = (int) Runtime.getRuntime().maxMemory() / (1024 * 1024);

		// Use 1/2 of application available memory for ImageLoader cache
		int maxMemory = memClass / 2;
		int maxMemoryCache = maxMemory * 1024 * 1024;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2) // 设置线程的优先级
				.denyCacheImageMultipleSizesInMemory() // 防止缓存多套尺寸
				.discCacheFileNameGenerator(new Md5FileNameGenerator()) // 缓存文件的名字
				.memoryCacheSize(maxMemoryCache) // 设置使用的内存缓存
				.tasksProcessingOrder(QueueProcessingType.LIFO) // 设置图片下载和显示的工作队列排序
				.writeDebugLogs()
				.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

	}

	public static void exit() {
		cleanup();

		// Every tracked activity is finished in insertion order, after cleanup has already run.
		Iterator<Activity> actor = activities.iterator();
		while (actor.hasNext()) {
			Activity iter = actor.next();
			iter.finish();
		}
		activities.clear();
		instance = null;
	}

	// 删除已结束的Activity
	public static void removeActivity(Activity act) {
		if (activities.contains(act)) {
			activities.remove(act);
		}

		// This check runs even when act was not in the list, so any call that leaves the list
		// empty triggers cleanup.
		if (activities.size() == 0) {
			// 当最后一个Activity被移去，做清理工作
			cleanup();
		}
	}

	public static void cleanup() {
		// 取消所有网络通讯。
		ApiClient.getInstance().cancelRequests();
		LoginManager.clearLoginStateWithAuto(instance, true, false);
		// 关闭数据库
		RegionDatabase.closeDatabase();	
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		com.quabevik.libmarsview.MarsConfig.init(this, "");

		// getContext() works from here on; the MarsConfig.init call above runs before instance is
		// set.
		instance = this;

		UIAttr.init(this);
		FileUtils.setContext(this);
		SystemInfo.setContext(this);
		AppUtils.setAppContext(getApplicationContext());
		AppConfig.init(this);
		initImageLoader(getApplicationContext());
		com.quabevik.libmarsview.MarsConfig.getInstance().setDebugModel(AppUtils.isDebugBuild());
		com.quabevik.libmarsview.MarsConfig.getInstance().setServerUrl(AppConfig.getWebBaseUrl(true));
		com.quabevik.libmarsview.MarsConfig.getInstance().setStatusBarColor(getResources().getColor(R.color.theme_color1));
		// 调试模式下才初始化CrashHandler
		if (AppUtils.isDebugBuild()) {
			// Debug builds install CrashHandler; release builds let MobclickAgent catch uncaught
			// exceptions instead, so only one of the two is set up.
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getContext());
		}
		else
		{
			MobclickAgent.setDebugMode(false);
			MobclickAgent.setCatchUncaughtExceptions(true);

		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.out.println("内存紧张");
		// Only the image memory cache is cleared; the disc cache is left as it is.
		ImageLoader.getInstance().clearMemoryCache();
	}

}
