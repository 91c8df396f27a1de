/*
 * Handles uncaught exceptions for the whole process once init() has stored the context and the
 * previous default handler. On a crash it fills the shared infos map with the package version and
 * the Build fields. It sends those lines, with the stack traces of the exception chain, to
 * MobclickAgent and writes the same text to external storage. It then runs
 * MBYApplication.cleanup() and kills the process.
 */
package cn.bribetec.mby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * app未捕获异常处理器
 * 1负责自动退出程序和记录错误信息
 * 2负责记录应用崩溃时的应用信息和异常信息，并上报异常信息。 
 */
public class CrashHandler implements UncaughtExceptionHandler {
	
	public static final String TAG = "a";
	private UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类
	private Context context; // app上下文
	/**
	 * The map is shared across calls and never cleared, so a later crash overwrites entries that
	 * have the same key. Because it is a HashMap, the key=value lines come out in no fixed order.
	 */
	private Map<String, String> infos = new HashMap<String, String>(); // 用来存储设备信息和异常信息
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA); // 用于格式化日期,作为日志文件名的一部分
	
	// 单例模式，保证CrashHandler只有一个实例
	private static class InstanceHolder {
		/**
		 * The instance is created on the first getInstance() call, because the JVM initializes the
		 * holder class only when it is first used.
		 */
		public static CrashHandler INSTANCE = new CrashHandler();
	}
	private CrashHandler() {}
	public static CrashHandler getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	// 异常发生后，我们自己的处理，清除登录信息和提交异常信息
	private boolean handleException(Throwable ex) {
		// Returning false here is the only path that lets uncaughtException hand the error to the
		// previous handler.
		if (ex == null) {
			return false;
		}
		// Device info must be in infos before both the report and the file are built from it.
		collectDeviceInfo(context); // 收集设备参数信息
		postCrashLog(ex); // 上报异常信息
		saveCrashInfoToFile(ex); // 保存错误报告文件
		MBYApplication.cleanup(); // 退出前进行清理工作，清空登录数据
		return true;
	}
	
	// 保存错误信息到文件中
  	private String saveCrashInfoToFile(Throwable ex) {
  		StringBuffer sb = new StringBuffer();
  		for (Map.Entry<String, String> entry : infos.entrySet()) {
  			String key = entry.getKey();
  			String value = entry.getValue();
  			sb.append(key + "=" + value + "\n");
  		}
  		Writer writer = new StringWriter();
  		PrintWriter printWriter = new PrintWriter(writer);
  		Throwable cause = ex;
  		// The do-while dereferences ex at once; handleException guarantees it is non-null before
  		// calling here.
  		do {
	  		cause.printStackTrace(printWriter);
	  		cause = cause.getCause();
  		} while (cause != null);
  		printWriter.close();
  		sb.append(writer.toString());
  		try {
  			long timestamp = System.currentTimeMillis();
  			String time = dateFormat.format(new Date());
  			// Example: a formatted time T and a millisecond value M give the name crash-T-M.log.
  			String fileName = "crash-" + time + "-" + timestamp + ".log";
  			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
  				String path = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/";
  				File dir = new File(path);
  				if (!dir.exists()) {
  					dir.mkdirs();
  				}
  				FileOutputStream fos = new FileOutputStream(path + "/" + fileName);
  				try {
  					fos.write(sb.toString().getBytes());
  				} finally {
  					// The stream is closed even when write throws; that exception still reaches
  					// the outer catch, which logs it and makes the method return null.
  					fos.close();
  				}
  			}
  			return fileName;
  		} catch (Exception e) {
  			Log.e(TAG, "an error occured while writing file...", e);
  		}
  		return null;
  	}
  	
  	private void postCrashLog(Throwable ex) {
  		StringBuffer sb = new StringBuffer();
  		for (Map.Entry<String, String> entry : infos.entrySet()) {
  			String key = entry.getKey();
  			String value = entry.getValue();
  			sb.append(key + "=" + value + "\n");
  		}
  		Writer writer = new StringWriter();
  		PrintWriter printWriter = new PrintWriter(writer);
  		Throwable cause = ex;
  		do {
	  		cause.printStackTrace(printWriter);
	  		cause = cause.getCause();
  		} while (cause != null);
  		printWriter.close();
  		sb.append(writer.toString());
  		
  		MobclickAgent.reportError(context, sb.toString());
  	}
  	
  	public void init(Context context) {
  		this.context = context;
  		// The previous handler is kept so that a null exception can still be handed to whichever
  		// handler was installed before this one.
  		defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // 获取系统默认的UncaughtException处理器
  		Thread.setDefaultUncaughtExceptionHandler(this); // 设置该CrashHandler为系统默认的
  	}

  	// 收集设备参数信息
  	public void collectDeviceInfo(Context context) {
  		try {
  			PackageManager pm = context.getPackageManager();
  			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
  			if (pi != null) {
  				// A missing versionName is stored as the text null, so this entry never holds a
  				// null value.
  				String versionName = pi.versionName == null ? "null" : pi.versionName;
  				String versionCode = pi.versionCode + "";
  				infos.put("versionName", versionName);
  				infos.put("versionCode", versionCode);
  			}
  		} catch (NameNotFoundException e) {
  			Log.e(TAG, "an error occured when collect package info", e);
  		}
  		// Each declared Build field is read with get(null), which works for static fields. A field
  		// that throws, such as an instance field or one whose value is null when toString is
  		// called, is logged and skipped while the loop goes on.
  		Field[] fields = Build.class.getDeclaredFields();
  		for (Field field : fields) {
  			try {
  				field.setAccessible(true);
  				infos.put(field.getName(), field.get(null).toString());
  				Log.d(TAG, field.getName() + " : " + field.get(null));
  			} catch (Exception e) {
  				Log.e(TAG, "an error occured when collect crash info", e);
  			}
  		}
  	}

  	@Override
  	public void uncaughtException(Thread thread, Throwable ex) {
  		// handleException returns false only for a null exception. When it returns true, or when
  		// there is no previous handler, the else branch ends the process.
  		if (!handleException(ex) && defaultHandler != null) {
  			defaultHandler.uncaughtException(thread, ex);
  		} else { // 结束当前进程
  			try {
  				// The three-second pause comes before the kill; an interrupt cuts it short and is
  				// only logged.
  				Thread.sleep(3000); // 暂停3秒
  			} catch (InterruptedException e) {
  				Log.e(TAG, "error : ", e);
  			}
  			MobclickAgent.onKillProcess(context);
  			Process.killProcess(Process.myPid());
  			System.exit(1);
  		}
  	}

}
