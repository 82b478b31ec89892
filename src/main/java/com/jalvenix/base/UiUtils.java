package com.jalvenix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.jalvenix.content.BaseContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The screens' shared helpers: toasts and messages, checking a server reply, sizes in pixels, the
 * soft keyboard, number parsing and formatting, times, files and folders.
 */
public class UiUtils {

	/** The errorcode with which the server refuses a token that is no longer valid. */
	public static final String ERROR_TOKEN_EXPIRED = "60042";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static Context appContext() {
		return ContextHolder.getInstance().getContext();
	}

	// ---- toasts and messages ----

	/** Shows text in a toast; duration 10 and every other value show it briefly. */
	public static void showToast(final String text, int duration) {
		final Context context = appContext();
		if (context == null || text == null || text.equals("")) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			mainHandler.post(show);
		}
	}

	public static void showToast(Context context, String text) {
		showToast(text, 10);
	}

	/** Shows message in a dialog with one button that closes it. */
	public static void showMessage(Activity activity, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	// ---- server replies ----

	/**
	 * True when content is a successful reply. Otherwise, with showToast, the server's message is
	 * shown; a refused token signs the user out.
	 */
	public static boolean checkResult(BaseContent content, Activity activity, boolean showToast) {
		if (content == null) {
			return false;
		}
		if (content.isSuccess()) {
			return true;
		}
		if (ERROR_TOKEN_EXPIRED.equals(content.getErrorcode()) && activity != null) {
			handleTokenExpired(activity);
		} else if (showToast) {
			showToast(content.getMessage(), 10);
		}
		return false;
	}

	public static boolean checkResponse(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	public static boolean isResultOk(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	public static boolean isResultSuccess(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	public static boolean isRequestSuccess(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	public static boolean isResponseOk(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	public static boolean handleResponse(BaseContent content, Activity activity, boolean showToast) {
		return checkResult(content, activity, showToast);
	}

	/** The server no longer takes the user's token: the user signs in again. */
	public static void handleTokenExpired(Activity activity) {
		UserSession.clearSession(activity);
		ActivityLifecycleHelper.finishAll();
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
	}

	/** Serializes content sent back to the server without the reply's envelope (status, errorcode, message). */
	public static class AppJsonFilter implements PropertyFilter {
		@Override
		public boolean apply(Object object, String name, Object value) {
			if (object instanceof BaseContent) {
				return !(name.equals("status") || name.equals("errorcode") || name.equals("message")
						|| name.equals("success"));
			}
			return true;
		}
	}

	public static class JsonSerializeFilter extends AppJsonFilter {
	}

	/** A click listener that does nothing: it keeps the click from reaching the views below. */
	public static class NoOpClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

	public static class EmptyClickListener extends NoOpClickListener {
	}

	// ---- sizes ----

	private static DisplayMetrics metrics(Context context) {
		Context c = context != null ? context : appContext();
		return c != null ? c.getResources().getDisplayMetrics() : null;
	}

	private static float density(Context context) {
		DisplayMetrics dm = metrics(context);
		return dm != null ? dm.density : 1.0f;
	}

	public static int dip2px(float dp) {
		return (int) (dp * density(null) + 0.5f);
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * density(context) + 0.5f);
	}

	public static int dipToPx(float dp) {
		return dip2px(dp);
	}

	public static int dipToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dpToPx(float dp) {
		return dip2px(dp);
	}

	public static int dpToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dp2px(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dp(float dp) {
		return dip2px(dp);
	}

	public static int dip2pxByDensity(float dp) {
		return (int) (dp * density(null));
	}

	public static int dpToPixelHeight(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int getPixelSize(Context context, int dimenRes) {
		return context.getResources().getDimensionPixelSize(dimenRes);
	}

	public static int getDimensionValue(Context context, int dimenRes) {
		return (int) context.getResources().getDimension(dimenRes);
	}

	public static int getDimen(Context context, int dimenRes) {
		return getDimensionValue(context, dimenRes);
	}

	/** The screen's width in pixels less minusDp. */
	public static int getScreenWidth(Context context, int minusDp) {
		DisplayMetrics dm = metrics(context);
		return (dm != null ? dm.widthPixels : 0) - dip2px(context, minusDp);
	}

	public static int getScreenWidth() {
		return getScreenWidth(null, 0);
	}

	public static int getScreenHeight(Context context, int minusDp) {
		DisplayMetrics dm = metrics(context);
		return (dm != null ? dm.heightPixels : 0) - dip2px(context, minusDp);
	}

	public static int getScreenWidthMinus(Context context, int minusDp) {
		return getScreenWidth(context, minusDp);
	}

	public static int getAvailableWidth(Context context, int minusDp) {
		return getScreenWidth(context, minusDp);
	}

	public static int getContentWidth(Context context, int minusDp) {
		return getScreenWidth(context, minusDp);
	}

	/** The screen's size in pixels: which 0 is the width, any other value the height. */
	public static int getScreenSize(Context context, int which) {
		DisplayMetrics dm = metrics(context);
		if (dm == null) {
			return 0;
		}
		return which == 0 ? dm.widthPixels : dm.heightPixels;
	}

	public static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/** The screen's height less the status bar and minusDp. */
	public static int getFillHeight(Activity activity, int minusDp) {
		return getScreenHeight(activity, minusDp) - getStatusBarHeight(activity);
	}

	// ---- the soft keyboard ----

	public static void hideSoftInput(Activity activity, View view) {
		if (activity == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity, View view) {
		hideSoftInput(activity, view);
	}

	public static void showSoftInput(Activity activity, View view) {
		if (activity == null || view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void showKeyboard(Activity activity, View view) {
		showSoftInput(activity, view);
	}

	// ---- numbers ----

	public static int parseInt(String text, int def) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static int parseIntOrDefault(String text, int def) {
		return parseInt(text, def);
	}

	public static int parseIntOr(String text, int def) {
		return parseInt(text, def);
	}

	public static int getIntOrDefault(String text, int def) {
		return parseInt(text, def);
	}

	public static float parseFloat(String text, float def) {
		try {
			return Float.parseFloat(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static double parseDouble(String text, double def) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static Double toDouble(String text, double def) {
		return parseDouble(text, def);
	}

	public static long toLong(String text, long def) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static long parseTimeMillis(String text, long def) {
		return toLong(text, def);
	}

	public static boolean isNumeric(String text) {
		if (text == null || text.trim().equals("")) {
			return false;
		}
		try {
			Double.parseDouble(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isValidNumber(String text) {
		return isNumeric(text);
	}

	/** text as a number with scale decimals (rounded half up); text itself when it is no number. */
	public static String formatDecimal(String text, int scale) {
		try {
			return new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return text;
		}
	}

	public static String formatNumber(String text, int scale) {
		return formatDecimal(text, scale);
	}

	public static String formatMoney(String text, int scale) {
		return formatDecimal(text, scale);
	}

	/** A number below ten with a leading zero ("05"). */
	public static String formatNumber(int number) {
		return number < 10 && number >= 0 ? "0" + number : String.valueOf(number);
	}

	public static String randomId(int length) {
		String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// ---- text ----

	public static boolean isEmpty(String text) {
		return text == null || text.trim().equals("");
	}

	/** The length of text where each character outside ASCII counts two. */
	public static int getTextLength(String text) {
		if (text == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.charAt(i) < 128 ? 1 : 2;
		}
		return length;
	}

	public static int getStringLength(String text) {
		return getTextLength(text);
	}

	public static int getDisplayLength(String text) {
		return getTextLength(text);
	}

	public static String joinList(List<String> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	public static void copyToClipboard(Context context, String text, String toast) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
			showToast(toast, 10);
		}
	}

	public static void copyText(Context context, String text, String toast) {
		copyToClipboard(context, text, toast);
	}

	public static boolean isRemoteUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean isNetUrl(String url) {
		return isRemoteUrl(url);
	}

	public static boolean isHttpUrl(String url) {
		return isRemoteUrl(url);
	}

	public static String toP2pGroupId(String userId) {
		return "p2p_" + userId;
	}

	public static String getPersonalGroupId(String userId) {
		return toP2pGroupId(userId);
	}

	// ---- device and network ----

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Without a network, shows toast (when not empty); true when the network is there. */
	public static boolean isNetworkAvailable(Context context, String toast) {
		boolean available = isNetworkAvailable(context);
		if (!available && toast != null) {
			showToast(toast, 10);
		}
		return available;
	}

	public static boolean isStorageReady() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || appContext() != null;
	}

	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceNo() {
		return UserSession.getDeviceId();
	}

	// ---- files and folders ----

	/** Makes the folder path (and its parents) when missing. */
	public static boolean ensureDirectory(String path) {
		if (path == null || path.equals("")) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static String getFileName(String pathOrUrl) {
		if (pathOrUrl == null) {
			return "";
		}
		String name = pathOrUrl;
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** A file name for url that is the same for the same url. */
	private static String cacheName(String url) {
		String name = getFileName(url);
		return Integer.toHexString(url == null ? 0 : url.hashCode()) + "_" + name;
	}

	public static String getImageCachePath(String url) {
		ensureDirectory(AppConstants.IMAGE_DIR);
		return AppConstants.IMAGE_DIR + cacheName(url);
	}

	public static String getVoiceCachePath(String url) {
		ensureDirectory(AppConstants.AUDIO_DIR);
		return AppConstants.AUDIO_DIR + cacheName(url);
	}

	public static String getFileCachePath(String url) {
		ensureDirectory(AppConstants.FILE_DIR);
		return AppConstants.FILE_DIR + cacheName(url);
	}

	public static String getCacheFilePath(String url) {
		return getFileCachePath(url);
	}

	public static String getDownloadPath(String url) {
		return getFileCachePath(url);
	}

	/** A path for a temporary file called name. */
	public static String getTempFilePath(String name) {
		ensureDirectory(AppConstants.FILE_DIR);
		return AppConstants.FILE_DIR + name;
	}

	public static String getTempPath(String name) {
		return getTempFilePath(name);
	}

	public static boolean copyFile(String from, String to) {
		if (from == null || to == null) {
			return false;
		}
		File target = new File(to);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	public static boolean isImageFile(String path) {
		if (path == null) {
			return false;
		}
		String p = path.toLowerCase(Locale.US);
		return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif")
				|| p.endsWith(".bmp") || p.endsWith(".webp");
	}

	public static boolean isImagePath(String path) {
		return isImageFile(path);
	}

	public static boolean isVoiceFile(String path) {
		if (path == null) {
			return false;
		}
		String p = path.toLowerCase(Locale.US);
		return p.endsWith(".amr") || p.endsWith(".mp3") || p.endsWith(".aac") || p.endsWith(".m4a")
				|| p.endsWith(".wav");
	}

	// ---- bitmaps ----

	public static Bitmap decodeBitmap(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static Bitmap loadBitmap(String path) {
		return decodeBitmap(path);
	}

	/** The rotation (0, 90, 180, 270) that the photo's EXIF data asks for. */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	public static int getPictureDegree(String path) {
		return readPictureDegree(path);
	}

	public static int getImageDegree(String path) {
		return readPictureDegree(path);
	}

	public static int getRotateDegree(String path) {
		return readPictureDegree(path);
	}

	public static int getRotationDegree(String path) {
		return readPictureDegree(path);
	}

	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Writes bitmap as a JPEG file at path; true when it was written. */
	public static boolean saveBitmap(String path, Bitmap bitmap) {
		if (path == null || bitmap == null) {
			return false;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		}
	}

	/** Tells the media store about the file at path, so that the gallery shows it. */
	public static void scanMediaFile(Context context, String path) {
		if (context == null || path == null) {
			return;
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	public static void refreshGallery(Context context, String path) {
		scanMediaFile(context, path);
	}

	public static void addToGallery(Context context, String path) {
		scanMediaFile(context, path);
	}

	// ---- times ----

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	/** The server's time text (seconds since 1970, or "yyyy-MM-dd HH:mm[:ss]") as a date; null when it is neither. */
	public static Date parseServerTime(String text) {
		if (text == null || text.trim().equals("")) {
			return null;
		}
		String t = text.trim();
		if (t.matches("\\d{9,11}")) {
			return new Date(Long.parseLong(t) * 1000L);
		}
		if (t.matches("\\d{12,14}")) {
			return new Date(Long.parseLong(t));
		}
		String[] patterns = { DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(t);
			} catch (java.text.ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** Now, as the server's time text (seconds since 1970). */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	public static String getCurrentTimeText() {
		return format("yyyy-MM-dd HH:mm", new Date());
	}

	public static String formatDateTime(String time) {
		Date date = parseServerTime(time);
		return date == null ? "" : format("yyyy-MM-dd HH:mm", date);
	}

	public static String formatDate(String time) {
		Date date = parseServerTime(time);
		return date == null ? "" : format("yyyy-MM-dd", date);
	}

	public static String formatDisplayDate(String time) {
		return formatDate(time);
	}

	/** Today's date moved by offset days, as "MM-dd". */
	public static String formatDateByOffset(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, offset);
		return format("MM-dd", calendar.getTime());
	}

	/** Days from today to time (0 today, 1 tomorrow, -1 yesterday). */
	public static int getDayOffset(String time) {
		Date date = parseServerTime(time);
		if (date == null) {
			return 0;
		}
		return (int) ((startOfDay(date) - startOfDay(new Date())) / 86400000L);
	}

	public static int getDaysFromToday(String time) {
		return getDayOffset(time);
	}

	public static int daysFromToday(String time) {
		return getDayOffset(time);
	}

	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The start of today, as the server's time text. */
	public static String getTodayStartTime() {
		return String.valueOf(startOfDay(new Date()) / 1000L);
	}

	/** The last second of today, as the server's time text. */
	public static String getTodayEndTime() {
		return String.valueOf((startOfDay(new Date()) + 86400000L) / 1000L - 1);
	}

	public static String getTodayDateText() {
		return format("yyyy-MM-dd", new Date());
	}

	/**
	 * A time for lists: "HH:mm" today, "MM-dd HH:mm" this year, "yyyy-MM-dd" before.
	 */
	public static String formatTime(String time) {
		Date date = parseServerTime(time);
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		if (startOfDay(date) == startOfDay(now.getTime())) {
			return format("HH:mm", date);
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format("MM-dd HH:mm", date);
		}
		return format("yyyy-MM-dd", date);
	}

	public static String formatListTime(String time) {
		return formatTime(time);
	}

	public static String formatMessageTime(String time) {
		return formatTime(time);
	}

	public static String formatDetailTime(String time) {
		return formatDateTime(time);
	}
}
