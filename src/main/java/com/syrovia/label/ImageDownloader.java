/*
 * Downloads an image with an HTTP GET on its own thread and decodes it into slot 0 of the caller's
 * array. It then wakes every thread waiting on that array. The slot is written only on a 200
 * response, so a waiter must check it for null after waking.
 */
package com.syrovia.label;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从URL下载图片的线程.<br>
 * 结果存入数组的第一个元素，完成后通知在该数组上等待的线程
 */
final class ImageDownloader extends Thread {
	private final String url;
	private final Bitmap[] bitmapHolder;

	ImageDownloader(final LabelRenderer renderer, final String url, final Bitmap[] bmps) {
		this.url = url;
		this.bitmapHolder = bmps;
	}

	@Override
	public final void run() {
		InputStream openStream = null;
		try {
			//得到URL对象
			URL bitmapUrl = new URL(this.url);
			//打开链接
			HttpURLConnection conn = (HttpURLConnection) bitmapUrl.openConnection();
			//设置请求方式为GET请求
			conn.setRequestMethod("GET");
			//设置网络请求超时时间
			conn.setConnectTimeout(30 * 1000);
			// Connect and read each time out after 30 seconds (30 * 1000 ms), so a stalled server
			// throws into the catch blocks instead of hanging the thread.
			conn.setReadTimeout(30 * 1000);
			//返回响应码200，则获取相应信息
			if (conn.getResponseCode() == 200) {
				//得到输入流
				openStream = conn.getInputStream();
				final Bitmap[] bitmapHolder = this.bitmapHolder;
				//将数据解码成图片
				bitmapHolder[0] = BitmapFactory.decodeStream(openStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (openStream != null) {
				try {
					openStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after the try/finally on every path, so waiters are released even when the download
		// failed; notifyAll requires holding the array's monitor, hence the synchronized block.
		synchronized (this.bitmapHolder) {
			this.bitmapHolder.notifyAll();
		}
	}
}
