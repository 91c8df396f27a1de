/*
 * Gives a WebView page control of a label printer through the methods marked @JavascriptInterface.
 * Each bridge pairs one IDzPrinter with a LabelPrinter built around it, and the two fields are
 * shared by every call. Connection calls go straight to the printer. Drawing calls scale the
 * page's floating-point values by 100 into integers, forward them to the LabelPrinter, and report
 * true only when it returns 0. A job runs as startJob, startPage and drawing calls, endPage, then
 * commitJob, which ends the job and passes the built commands to the printer.
 */
package com.syrovia.label;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.MainHandler;

import java.io.InputStream;
import java.util.List;

/**
 * JavaScript的Android平台接口类，提供js操作打印机的接口.
 */
public class PrinterBridge {
	/**
	 * 传给打印机的回调接口
	 */
	public interface PrintCommands extends IDzPrinter.Callback {
	}

	// 打印机对象
	protected final IDzPrinter printer;
	// LabelPrinter类对象
	protected final LabelPrinter commands;

	protected PrinterBridge() {
		this(null);
	}

	/**
	 * Chains to the three-argument constructor with a null printer, so the factory's shared
	 * instance is used.
	 */
	protected PrinterBridge(PrintCommands callback) {
		this(null, callback);
	}

	protected PrinterBridge(IDzPrinter printer, PrintCommands callback) {
		// Called before any printer setup; its return value is not kept.
		MainHandler.getHandler();
		if (printer == null) {
			// A null printer falls back to the factory instance, so the field is never null when
			// the LabelPrinter below is built from it.
			printer = IDzPrinter.Factory.getInstance();
		}
		this.printer = printer;
		this.commands = LabelPrinter.PrinterFactory.create(this.printer);
		// The callback reaches the printer only here, after the command builder already exists.
		this.printer.init(null, callback);
	}

	// 将浮点坐标放大100倍并取整
	private static int toUnits(double v) {
		// Multiplies by 100 and truncates toward zero: 2.5 becomes 250 and 1.239 becomes 123
		// (123.9 cut down). Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE
		// under Java's narrowing rules.
		return (int) (v * 100);
	}

	// 获取当前打印机信息
	public IDzPrinter.PrinterInfo getPrinterInfo() {
		return printer.getPrinterInfo();
	}

	// 打开指定的打印机
	public boolean openPrinterByAddress(IDzPrinter.PrinterAddress address) {
		return printer.openPrinter(address);
	}

	// 结束作业并提交给打印机
	public boolean commitJobWithOptions(Bundle options) {
		// Ends the job, as the page's endJob does, before printing; its result is discarded.
		commands.endJob();
		// The options Bundle goes to the printer unchanged; commitJob passes null here.
		return printer.print(commands, options);
	}

	// 绘制位图
	public boolean drawBitmap(Bitmap bitmap, double dx, double dy, double cx, double cy, int threshold) {
		// Not annotated with @JavascriptInterface, so on Android releases that require the
		// annotation the page cannot call it; it is reachable only from Java.
		return commands.drawBitmap(bitmap, toUnits(dx), toUnits(dy), toUnits(cx), toUnits(cy), threshold) == 0;
	}

	/**
	 * 获取打印机的当前状态
	 */
	public IDzPrinter.PrinterState getPrinterState() {
		return printer.getPrinterState();
	}

	/**
	 * 获取打印机列表，名称之间以逗号分隔
	 */
	@JavascriptInterface
	public String getAllPrinters(String filter) {
		// A null or empty result from the factory yields the empty string below.
		List<IDzPrinter.PrinterAddress> list = IDzPrinter.Factory.getAllPrinters(filter);
		String results = "";
		if ((list != null) && !list.isEmpty()) {
			for (IDzPrinter.PrinterAddress address : list) {
				results += "," + address.name;
			}
			// Each name was prefixed with a comma, so the leading one is dropped: names A and B
			// give ",A,B" and then "A,B".
			results = results.substring(1);
		}
		return results;
	}

	/**
	 * 获取打印机名称，无打印机信息时返回空字符串
	 */
	@JavascriptInterface
	public String getPrinterName() {
		IDzPrinter.PrinterInfo info = printer.getPrinterInfo();
		// A null info yields "" rather than null, so the page always receives a string.
		return info == null ? "" : info.deviceName;
	}

	/**
	 * 打开打印机，未指定时使用默认打印机
	 */
	@JavascriptInterface
	public boolean openPrinter(String filter) {
		if (TextUtils.isEmpty(filter)) {
			// Both null and "" count as empty for TextUtils.isEmpty, so either selects the default
			// printer name.
			filter = IDzPrinter.Factory.getDefaultPrinterName();
		}
		return printer.openPrinter(filter);
	}

	/**
	 * 同步打开打印机，未指定时使用默认打印机
	 */
	@JavascriptInterface
	public boolean openPrinterSync(String filter) {
		if (TextUtils.isEmpty(filter)) {
			// Same fallback as openPrinter; only the printer call differs.
			filter = IDzPrinter.Factory.getDefaultPrinterName();
		}
		return printer.openPrinterSync(filter);
	}

	/**
	 * 同步重新打开打印机
	 */
	@JavascriptInterface
	public boolean reopenPrinterSync() {
		return printer.reopenPrinterSync();
	}

	/**
	 * 重新打开打印机
	 */
	@JavascriptInterface
	public boolean reopenPrinter() {
		return printer.reopenPrinter();
	}

	/**
	 * 关闭打印机
	 */
	@JavascriptInterface
	public void closePrinter() {
		printer.closePrinter();
	}

	@JavascriptInterface
	public void quit() {
		printer.quit();
	}

	/** js接口，判断当前是否存在已连接的打印机（正在连接或已断开时返回false） */
	@JavascriptInterface
	public boolean isPrinterOpened() {
		int stateValue = 0;
		// Maps each state to a code from 0 to 6; any state not listed takes the default 0.
		switch (printer.getPrinterState()) {
		case Disconnected:
			stateValue = 6;
			break;
		case Connecting:
			stateValue = 1;
			break;
		case Connected:
			stateValue = 2;
			break;
		case Connected2:
			stateValue = 3;
			break;
		case Printing:
			stateValue = 4;
			break;
		case Working:
			stateValue = 5;
			break;
		default:
			stateValue = 0;
			break;
		}
		// Only Disconnected (6) and Connecting (1) give false. Every other state, including one
		// that hits the default 0, counts as opened; for example Printing maps to 4 and returns
		// true.
		return ((stateValue != 1) && (stateValue != 6));
	}

	/**
	 * 中断打印作业
	 */
	@JavascriptInterface
	public void abortJob() {
		commands.abortJob();
	}

	/**
	 * 结束打印作业
	 */
	@JavascriptInterface
	public void endJob() {
		commands.endJob();
	}

	/**
	 * 结束作业并提交给打印机
	 */
	@JavascriptInterface
	public boolean commitJob() {
		// Ends the job and prints with no options Bundle.
		return commitJobWithOptions(null);
	}

	/**
	 * 取消当前打印
	 */
	@JavascriptInterface
	public void cancel() {
		printer.cancel();
	}

	/**
	 * 结束当前页
	 */
	@JavascriptInterface
	public void endPage() {
		commands.endPage();
	}

	/**
	 * 开始新的一页，返回true才能继续绘制
	 */
	@JavascriptInterface
	public boolean startPage() {
		// A nonzero result from startPage means the page did not start, and the page script should
		// stop drawing.
		return commands.startPage() == 0;
	}

	@JavascriptInterface
	public int getItemOrientation() {
		return commands.getItemOrientation();
	}

	@JavascriptInterface
	public void setItemOrientation(int itemOrientation) {
		commands.setItemOrientation(itemOrientation);
	}

	@JavascriptInterface
	public int getItemVerticalAlignment() {
		return commands.getItemVerticalAlignment();
	}

	@JavascriptInterface
	public void setItemVerticalAlignment(int itemVerticalAlignment) {
		commands.setItemVerticalAlignment(itemVerticalAlignment);
	}

	@JavascriptInterface
	public int getItemHorizontalAlignment() {
		return commands.getItemHorizontalAlignment();
	}

	@JavascriptInterface
	public void setItemHorizontalAlignment(int itemHorizontalAlignment) {
		commands.setItemHorizontalAlignment(itemHorizontalAlignment);
	}

	@JavascriptInterface
	public int getItemPenAlignment() {
		return commands.getItemPenAlignment();
	}

	@JavascriptInterface
	public void setItemPenAlignment(int itemPenAlignment) {
		commands.setItemPenAlignment(itemPenAlignment);
	}

	/**
	 * 绘制矩形边框
	 */
	@JavascriptInterface
	public boolean drawRectangle(double ltx, double lty, double width, double height, double hline) {
		return commands.drawRectangleOutline(toUnits(ltx), toUnits(lty), toUnits(width), toUnits(height),
				toUnits(hline)) == 0;
	}

	/**
	 * 绘制虚线，padArr为虚线的线段与间隔长度
	 */
	@JavascriptInterface
	public boolean drawDashLine(double lx, double ty, double width, double height, double lineWidth,
			double[] padArr, int passNum) {
		// A null array returns false before anything reaches the LabelPrinter; an empty array is
		// passed on as an empty int array.
		if (padArr == null)
			return false;
		int[] arr = new int[padArr.length];
		for (int i = 0; i < arr.length; i++) {
			// Each dash or gap length is scaled separately; for example {1.5, 0.5} becomes {150,
			// 50}.
			arr[i] = toUnits(padArr[i]);
		}
		return commands.drawDashLine(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height), toUnits(lineWidth),
				arr, passNum) == 0;
	}

	/**
	 * 绘制虚线
	 */
	@JavascriptInterface
	public boolean drawDashLine2(double lx, double ty, double width, double height, double lineWidth,
			double dash, double gap) {
		return commands.drawDashLine2(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height), toUnits(lineWidth),
				toUnits(dash), toUnits(gap)) == 0;
	}

	/**
	 * 绘制虚线
	 */
	@JavascriptInterface
	public boolean drawDashLine4(double lx, double ty, double width, double height, double dash1,
			double gap1, double dash2, double gap2, double lineWidth) {
		return commands.drawDashLine4(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height), toUnits(dash1),
				toUnits(gap1), toUnits(dash2), toUnits(gap2), toUnits(lineWidth)) == 0;
	}

	/**
	 * 绘制椭圆边框
	 */
	@JavascriptInterface
	public boolean drawEllipse(double lx, double ty, double width, double height, double strokeWidth) {
		return commands.drawEllipse(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height),
				toUnits(strokeWidth)) == 0;
	}

	/**
	 * 绘制圆圈，radius为半径，strokeWidth为线宽
	 */
	@JavascriptInterface
	public boolean drawCircle(double center_x, double center_y, double radius, double strokeWidth) {
		// The radius is doubled before scaling, so the LabelPrinter receives a diameter: radius
		// 1.5 becomes 3.0 and then 300.
		return commands.drawCircle(toUnits(center_x), toUnits(center_y), toUnits(2.0 * radius),
				toUnits(strokeWidth)) == 0;
	}

	/**
	 * 绘制填充椭圆
	 */
	@JavascriptInterface
	public boolean fillEllipse(double lx, double ty, double width, double height) {
		return commands.fillEllipse(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height)) == 0;
	}

	/**
	 * 绘制填充圆，radius为半径
	 */
	@JavascriptInterface
	public boolean fillCircle(double center_x, double center_y, double radius) {
		// Same doubling as drawCircle: radius 2 is sent as 400.
		return commands.fillCircle(toUnits(center_x), toUnits(center_y), toUnits(2.0 * radius)) == 0;
	}

	/**
	 * 绘制填充圆角矩形，rx/ry为圆角半径
	 */
	@JavascriptInterface
	public boolean fillRoundRectangle(double lx, double ty, double width, double height, double rx, double ry) {
		return commands.fillRoundRectangle(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height), toUnits(rx),
				toUnits(ry)) == 0;
	}

	/**
	 * 绘制填充矩形
	 */
	@JavascriptInterface
	public boolean fillRectangle(double lx, double ty, double width, double height) {
		return commands.fillRectangle(toUnits(lx), toUnits(ty), toUnits(width), toUnits(height)) == 0;
	}

	/**
	 * 绘制直线，lineWidth为线宽
	 */
	@JavascriptInterface
	public boolean drawLine(double sx, double sy, double ex, double ey, double lineWidth) {
		return commands.drawLineSegment(toUnits(sx), toUnits(sy), toUnits(ex), toUnits(ey), toUnits(lineWidth)) == 0;
	}

	/**
	 * 绘制一维条码
	 */
	@JavascriptInterface
	public boolean draw1DBarcode(String content, int codeType, double ltx, double lty, double rbx, double rby,
			double barcodeHeight) {
		return commands.draw1DBarcode(content, codeType, toUnits(ltx), toUnits(lty), toUnits(rbx),
				toUnits(rby), toUnits(barcodeHeight)) == 0;
	}

	/**
	 * 绘制二维码，宽高相同
	 */
	@JavascriptInterface
	public boolean draw2DQRCode(String content, double lx, double ty, double width) {
		// The single width is passed as both width and height, which keeps the code square.
		return commands.draw2DQRCode(content, toUnits(lx), toUnits(ty), toUnits(width), toUnits(width)) == 0;
	}

	/**
	 * 绘制PDF417二维码
	 */
	@JavascriptInterface
	public boolean draw2DPdf417(String text, double lx, double ty, double width, double height) {
		return commands.draw2DPdf417(text, toUnits(lx), toUnits(ty), toUnits(width), toUnits(height)) == 0;
	}

	/**
	 * 绘制图片
	 */
	@JavascriptInterface
	public boolean drawImage(String imgPath, double lx, double ty, double width, double height) {
		return commands.drawImage(imgPath, toUnits(lx), toUnits(ty), toUnits(width), toUnits(height)) == 0;
	}

	/**
	 * 按阈值绘制图片
	 */
	@JavascriptInterface
	public boolean drawImageWithThreshold(String imgPath, double lx, double ty, double width, double height,
			int threshold) {
		return commands.drawImageWithThreshold(imgPath, toUnits(lx), toUnits(ty), toUnits(width), toUnits(height),
				threshold) == 0;
	}

	/**
	 * 绘制图片流
	 */
	@JavascriptInterface
	public boolean drawBitmapStream(InputStream img, double lx, double ty, double width, double height) {
		return commands.drawBitmapStream(img, toUnits(lx), toUnits(ty), toUnits(width), toUnits(height)) == 0;
	}

	/**
	 * 按图片原始尺寸绘制图片流
	 */
	@JavascriptInterface
	public boolean drawBitmapStreamWithActualSize(InputStream img, double lx, double ty) {
		return commands.drawBitmapStreamWithActualSize(img, toUnits(lx), toUnits(ty)) == 0;
	}

	/**
	 * 按阈值绘制图片流
	 */
	@JavascriptInterface
	public boolean drawBitmapStreamWithThreshold(InputStream img, double lx, double ty, double width, double height,
			int threshold) {
		return commands.drawBitmapStreamWithThreshold(img, toUnits(lx), toUnits(ty), toUnits(width), toUnits(height),
				threshold) == 0;
	}

	/**
	 * 按图片原始尺寸绘制图片
	 */
	@JavascriptInterface
	public boolean drawImageWithActualSize(String imgPath, double lx, double ty) {
		return commands.drawImageWithActualSize(imgPath, toUnits(lx), toUnits(ty)) == 0;
	}

	/**
	 * 绘制文本，使用默认样式
	 */
	@JavascriptInterface
	public boolean drawText(String content, double ltx, double lty, double rbx, double rby, double fontHeight) {
		// Delegates with alignment 0; the coordinates are scaled inside drawTextRegular, not here.
		return drawTextRegular(content, ltx, lty, rbx, rby, fontHeight, 0);
	}

	/**
	 * 绘制富文本
	 */
	@JavascriptInterface
	public boolean drawRichText(String content, double ltx, double lty, double rbx, double rby, double fontHeight,
			int align) {
		return commands.drawRichText(content, toUnits(ltx), toUnits(lty), toUnits(rbx), toUnits(rby),
				toUnits(fontHeight), align) == 0;
	}

	/**
	 * 绘制圆角矩形边框
	 */
	@JavascriptInterface
	public boolean drawRoundRectangle(double ltx, double lty, double rbx, double rby, double lineWidth, double round_x,
			double round_y) {
		return commands.drawRoundRectangle(toUnits(ltx), toUnits(lty), toUnits(rbx), toUnits(rby), toUnits(lineWidth),
				toUnits(round_x), toUnits(round_y)) == 0;
	}

	/**
	 * 绘制文本
	 */
	@JavascriptInterface
	public boolean drawTextRegular(String content, double ltx, double lty, double rbx, double rby, double fontHeight,
			int align) {
		return commands.drawTextRegular(content, toUnits(ltx), toUnits(lty), toUnits(rbx), toUnits(rby),
				toUnits(fontHeight), align) == 0;
	}

	/**
	 * 开始打印作业，先将各项对齐参数重置为0
	 */
	@JavascriptInterface
	public boolean startJob(double labelWidth, double labelHeight, int mediaType) {
		// The four item settings are reset to 0 before each job, so values a page set during an
		// earlier job do not carry over.
		commands.setItemOrientation(0);
		commands.setItemHorizontalAlignment(0);
		commands.setItemVerticalAlignment(0);
		commands.setItemPenAlignment(0);
		// Label size is scaled like drawing coordinates: a 40 by 30 label becomes 4000 by 3000.
		// The other arguments are fixed values; only mediaType comes from the page.
		int errorNum = commands.startJob(toUnits(labelWidth), toUnits(labelHeight), 0, mediaType, 1, null);
		return errorNum == 0;
	}

	/**
	 * 创建PrinterBridge的工厂类
	 */
	public static class BridgeFactory {
		public static PrinterBridge create() {
			// Uses a null callback, so the printer is initialised without one.
			return create(null);
		}

		public static PrinterBridge create(PrintCommands callback) {
			// Each call builds a new bridge and a new LabelPrinter, but every bridge made here
			// wraps the printer returned by IDzPrinter.Factory.getInstance().
			return new PrinterBridge(callback);
		}
	}
}
