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

	/** dp in pixels (the chat page's picture box: 120 dp). */
	public static int getPixelSize(Context context, int dp) {
		return dip2px(context, dp);
	}

	/** A size in dp as pixels (its callers pass plain dp numbers, 40 and 0, not resource ids). */
	public static int getDimensionValue(Context context, int dp) {
		return dip2px(context, dp);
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

	/** The file in which ImageLoader keeps the image of url. */
	public static String getImageCachePath(String url) {
		return BitmapLoader.getCacheFile(url).getAbsolutePath();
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

	/** Now, as the server's time text ("yyyy-MM-dd HH:mm:ss"). */
	public static String getCurrentTime() {
		return format(DATE_TIME, new Date());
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
		return format(DATE_TIME, new Date(startOfDay(new Date())));
	}

	/** The last second of today, as the server's time text. */
	public static String getTodayEndTime() {
		return format(DATE_TIME, new Date(startOfDay(new Date()) + 86400000L - 1000L));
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

	// ---- captured photos ----

	/** The file that a camera capture writes to. */
	public static String cameraFile = "";

	/**
	 * Turns a captured photo into the image that the app sends: upright as its EXIF data says and
	 * sampled down, saved as a new JPEG in the image folder. The path of that file; path itself
	 * when it can't be decoded; "" when there is no such file.
	 */
	public static String processCapturedPhoto(String path) {
		if (!BitmapLoader.fileExists(path)) {
			return "";
		}
		Bitmap bitmap = BitmapLoader.decodeFile(path);
		if (bitmap == null) {
			return path;
		}
		bitmap = rotateBitmap(readPictureDegree(path), bitmap);
		String target = AppConstants.IMAGE_DIR + System.currentTimeMillis() + ".jpg";
		return saveBitmap(target, bitmap) ? target : path;
	}

	public static String getCapturedPath(String path) {
		return processCapturedPhoto(path);
	}

	public static String processCapturedImage(String path) {
		return processCapturedPhoto(path);
	}

	public static String processCameraImage(String path) {
		return processCapturedPhoto(path);
	}

	public static String processPhoto(String path) {
		return processCapturedPhoto(path);
	}

	public static String preparePhoto(String path) {
		return processCapturedPhoto(path);
	}

	public static String prepareImageFile(String path) {
		return processCapturedPhoto(path);
	}

	public static String handleCapturedPhoto(String path) {
		return processCapturedPhoto(path);
	}

	public static String resolveImagePath(String path) {
		return processCapturedPhoto(path);
	}

	public static String compressCapturedImage(String path) {
		return processCapturedPhoto(path);
	}

	/** A shrunk copy of the image at path for upload; path when it can't be shrunk. */
	public static String compressImage(String path) {
		String target = getTempFilePath(System.currentTimeMillis() + "_" + getFileName(path));
		if (copyFile(path, target) && BitmapLoader.compress(target)) {
			return target;
		}
		return path;
	}

	/** path when a file is there, else "". */
	public static String getValidPath(String path) {
		return BitmapLoader.fileExists(path) ? path : "";
	}

	public static String getExistingPath(String path) {
		return getValidPath(path);
	}

	public static String getRealPath(String path) {
		return getValidPath(path);
	}

	public static String toFilePath(String path) {
		return getValidPath(path);
	}

	/** {width, height} of the image file at path; {0, 0} when it can't be read. */
	public static int[] getImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (path != null) {
			BitmapFactory.decodeFile(path, options);
		}
		return new int[] { Math.max(options.outWidth, 0), Math.max(options.outHeight, 0) };
	}

	/** The size in bytes of the file at path. */
	public static long getResourceLength(String path) {
		return path == null ? 0 : new File(path).length();
	}

	// ---- caches of the server's files ----

	public static String cachePathForUrl(String url) {
		return getImageCachePath(url);
	}

	public static String mediaCachePathForUrl(String url) {
		return getVoiceCachePath(url);
	}

	public static String cacheFolderForUrl(String url) {
		return getFileCachePath(url);
	}

	public static boolean copyToCache(String path, String cachePath) {
		return copyFile(path, cachePath);
	}

	public static boolean copyToCacheFolder(String path, String cachePath) {
		return copyFile(path, cachePath);
	}

	public static boolean copyDocument(String path, String cachePath) {
		return copyFile(path, cachePath);
	}

	/** Fetches url into file; true when it was saved. */
	public static boolean downloadFile(String url, File file) {
		return com.jalvenix.net.ApiClient.download(url, file);
	}

	public static boolean downloadToFile(String url, File file) {
		return downloadFile(url, file);
	}

	/** The full-size image of url (the server keeps one size of each image). */
	public static String getOriginalImageUrl(String url) {
		return url == null ? "" : url;
	}

	public static boolean isRingtoneExist(String uri) {
		Context context = appContext();
		if (context == null || uri == null || uri.equals("")) {
			return false;
		}
		try {
			return android.media.RingtoneManager.getRingtone(context, Uri.parse(uri)) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ---- views ----

	/** Draws view into a new bitmap over background colour (0: transparent). */
	public static Bitmap captureView(View view, int background) {
		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			width = Math.max(1, view.getMeasuredWidth());
			height = Math.max(1, view.getMeasuredHeight());
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		if (background != 0) {
			canvas.drawColor(background);
		}
		view.draw(canvas);
		return bitmap;
	}

	public static Bitmap viewToBitmap(View view, int background) {
		return captureView(view, background);
	}

	/** Moves view up or down by translation pixels. */
	public static void translateView(View view, int translation) {
		view.setTranslationY(translation);
	}

	public static void configureWebView(android.webkit.WebView webView) {
		android.webkit.WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new android.webkit.WebViewClient());
	}

	// ---- the app in front or behind ----

	/** True when none of the app's screens is in front. */
	public static boolean isAppInBackground(Context context) {
		android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || am.getRunningAppProcesses() == null) {
			return true;
		}
		for (android.app.ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			if (info.processName.equals(context.getPackageName())) {
				return info.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public static boolean isBackground(Context context) {
		return isAppInBackground(context);
	}

	public static boolean isAppInForeground(Context context) {
		return !isAppInBackground(context);
	}

	// ---- dates ----

	private static final String[] WEEK_DAYS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	/** The name of a date4j weekday (1 Sunday ... 7 Saturday). */
	public static String getWeekDayName(Integer weekDay) {
		if (weekDay == null || weekDay < 1 || weekDay > 7) {
			return "";
		}
		return WEEK_DAYS[weekDay - 1];
	}

	public static String getWeekDayText(Integer weekDay) {
		return getWeekDayName(weekDay);
	}

	/** The weekday of today moved by offset days. */
	public static String getDayLabel(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, offset);
		return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** Today's date moved by offset days, as "yyyy-MM-dd". */
	public static String getDateText(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, offset);
		return format("yyyy-MM-dd", calendar.getTime());
	}

	/** Now, as "HH:mm". */
	public static String getTimeText() {
		return format("HH:mm", new Date());
	}

	/** The latest date a date picker offers: today. */
	public static hirondelle.date4j.DateTime getMaxDate() {
		return hirondelle.date4j.DateTime.today(java.util.TimeZone.getDefault());
	}

	/** The earliest date a date picker offers: the first of January 2000. */
	public static hirondelle.date4j.DateTime getEarliestDate() {
		return hirondelle.date4j.DateTime.forDateOnly(2000, 1, 1);
	}

	/** The feed key of a second-kind flow app's module ("iflow" and a marker, then the app id): "iflow" and the app id. */
	public static String getModuleKeyFromIflow(String module) {
		return module.length() > 6 && module.startsWith("iflow") ? "iflow" + module.substring(6) : module;
	}

	/**
	 * Whether name may be a person's name (registration): at most 20 characters, none of them
	 * punctuation or symbols; a refused name is told in a toast.
	 */
	public static boolean checkName(String name) {
		if (name.length() > 20) {
			showToast("姓名不能超过20个字", 10);
			return false;
		}
		if (!name.matches("[\\p{L}\\p{N} ·.]+")) {
			showToast("姓名只能包含文字、字母和数字", 10);
			return false;
		}
		return true;
	}

	/** The default time span of a new task: from now to the end of today. */
	public static String getDefaultStartTime() {
		return getCurrentTime();
	}

	public static String getDefaultEndTime() {
		return getTodayEndTime();
	}

	public static String getDefaultStartDate() {
		return getDefaultStartTime();
	}

	public static String getDefaultEndDate() {
		return getDefaultEndTime();
	}

	public static String getDefaultTaskStart() {
		return getDefaultStartTime();
	}

	public static String getDefaultTaskEnd() {
		return getDefaultEndTime();
	}

	public static String getDefaultOwner() {
		return getDefaultStartTime();
	}

	public static String getDefaultParticipants() {
		return getDefaultEndTime();
	}

	/** The title of the task-list section of tasks due offset days from today. */
	public static String getSectionTitle(int offset) {
		if (offset <= 0) {
			return "今天";
		}
		if (offset == 1) {
			return "明天";
		}
		return formatDateByOffset(offset);
	}

	// ---- gates: what the signed-in user may do ----

	/**
	 * True when the signed-in user may go on. Nobody signed in, or a demo account (which only
	 * shows the app), may not: message (when not empty) says why.
	 */
	public static boolean checkAccess(Activity activity, String message) {
		if (UserSession.isLoggedIn() && !UserSession.isTestAccount()) {
			return true;
		}
		if (message != null) {
			showToast(message, 10);
		}
		return false;
	}

	public static boolean checkPermission(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean hasPermission(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkCanCreate(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkCreatePermission(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkCanOperate(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkLogin(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkLoginOrRedirect(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkAvailable(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkWorkAccess(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkCrmAccess(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean checkTaskAccess(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean isActionAllowed(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean isAllowed(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean canCreateTask(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean canCreateProject(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean canCreateSaleChance(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean canCreateWorkRecord(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	public static boolean canOperate(Activity activity, String message) {
		return checkAccess(activity, message);
	}

	/** True with a network; without one, message (when not null) says so. */
	public static boolean checkNetwork(Activity activity, String message) {
		return isNetworkAvailable(activity, message);
	}

	// ---- names ----

	private static String join(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (name == null || name.equals("")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("、");
			}
			sb.append(name);
		}
		return sb.toString();
	}

	/** The nicknames of the users with these ids, as far as the organization knows them. */
	public static String getUserNames(List<String> userIds) {
		ArrayList<String> names = new ArrayList<String>();
		if (userIds != null) {
			for (String id : userIds) {
				com.jalvenix.content.GroupInfoContent.GroupUser user = com.jalvenix.service.DataService.getInstance().getGroupUser(id);
				if (user != null) {
					names.add(user.getNickname());
				}
			}
		}
		return join(names);
	}

	public static String joinUserNames(List<String> userIds) {
		return getUserNames(userIds);
	}

	/** The names of the groups with these ids. */
	public static String getGroupNames(List<String> groupIds) {
		ArrayList<String> names = new ArrayList<String>();
		if (groupIds != null) {
			for (String id : groupIds) {
				com.jalvenix.content.GroupInfoContent.GroupInfo group = com.jalvenix.service.DataService.getInstance().getGroupInfo(id);
				if (group != null) {
					names.add(group.getGroup_name());
				}
			}
		}
		return join(names);
	}

	public static String getGroupNames(ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		ArrayList<String> names = new ArrayList<String>();
		if (groups != null) {
			for (com.jalvenix.content.GroupInfoContent.GroupInfo group : groups) {
				names.add(group.getGroup_name());
			}
		}
		return join(names);
	}

	public static String joinGroupNames(ArrayList<com.jalvenix.content.GroupInfoContent.GroupInfo> groups) {
		return getGroupNames(groups);
	}

	public static String getNicknames(List<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		ArrayList<String> names = new ArrayList<String>();
		if (users != null) {
			for (com.jalvenix.content.GroupInfoContent.GroupUser user : users) {
				names.add(user.getNickname());
			}
		}
		return join(names);
	}

	public static String getUserNickNames(List<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		return getNicknames(users);
	}

	public static String joinNicknames(List<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		return getNicknames(users);
	}

	public static String joinGroupUserNames(List<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		return getNicknames(users);
	}

	/** The owners of a task of group groupId. */
	public static String getOwnersText(String groupId, List<com.jalvenix.content.GroupInfoContent.GroupUser> owners) {
		return getNicknames(owners);
	}

	// ---- tasks ----

	public static String getJobContent(com.jalvenix.content.JobListContent.JobItemContent job) {
		return job == null || job.getContent() == null ? "" : job.getContent();
	}

	public static String getJobContent(com.jalvenix.content.JobListContent.JobItemContent job, Context context) {
		return getJobContent(job);
	}

	public static String getJobContentText(com.jalvenix.content.JobListContent.JobItemContent job, Context context) {
		return getJobContent(job);
	}

	public static String getJobTitleText(com.jalvenix.content.JobListContent.JobItemContent job, Context context) {
		return getJobContent(job);
	}

	public static String getJobName(com.jalvenix.content.JobListContent.JobItemContent job) {
		return getJobContent(job);
	}

	public static String buildSubtaskText(com.jalvenix.content.JobListContent.JobItemContent job) {
		return getJobContent(job);
	}

	public static com.jalvenix.content.JobListContent.JobItemContent toJobItem(com.jalvenix.content.JobListContent.JobItemContent job) {
		return job;
	}

	/**
	 * True when job is due today; with includeExpired also when it was due before and is not
	 * complete.
	 */
	public static boolean isTodayTask(com.jalvenix.content.JobListContent.JobItemContent job, boolean includeExpired) {
		if (job == null) {
			return false;
		}
		Date end = parseServerTime(job.getEnd_date());
		if (end == null) {
			return false;
		}
		int offset = (int) ((startOfDay(end) - startOfDay(new Date())) / 86400000L);
		return offset == 0 || (includeExpired && offset < 0);
	}

	// ---- more text ----

	/** The name of an approval flow type (1 leave, 2 work, 3 travel, 4 out of office, 5 expenses, 6 purchase). */
	public static String getFlowTypeName(String flowType) {
		if ("1".equals(flowType)) {
			return "请假";
		} else if ("2".equals(flowType)) {
			return "工作";
		} else if ("3".equals(flowType)) {
			return "出差";
		} else if ("4".equals(flowType)) {
			return "外出";
		} else if ("5".equals(flowType)) {
			return "报销";
		} else if ("6".equals(flowType)) {
			return "采购";
		}
		return "";
	}

	private static final String[] CHINESE_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/** number (0 to 99) in Chinese numerals. */
	public static String toChineseNumber(int number) {
		if (number < 0 || number > 99) {
			return String.valueOf(number);
		}
		if (number < 10) {
			return CHINESE_DIGITS[number];
		}
		String tens = number / 10 == 1 ? "十" : CHINESE_DIGITS[number / 10] + "十";
		return number % 10 == 0 ? tens : tens + CHINESE_DIGITS[number % 10];
	}

	/** A duration in days: a positive number in steps of half a day. */
	public static boolean isValidDuration(String days) {
		double value = parseDouble(days, -1);
		return value > 0 && value * 2 == Math.floor(value * 2);
	}

	/** A nickname of 1 to 20 (non-ASCII characters counting two); otherwise a toast says why. */
	public static boolean isValidNickname(String nickname) {
		if (nickname == null || nickname.trim().equals("")) {
			showToast("昵称不能为空", 10);
			return false;
		}
		if (getTextLength(nickname.trim()) > 20) {
			showToast("昵称过长", 10);
			return false;
		}
		return true;
	}

	/** The first line of a task's text: its title. */
	public static String getContentTitle(String content) {
		if (content == null) {
			return "";
		}
		int newline = content.indexOf('\n');
		return newline < 0 ? content : content.substring(0, newline);
	}

	/** What follows the first line of a task's text. */
	public static String getContentRichBody(String content) {
		if (content == null) {
			return "";
		}
		int newline = content.indexOf('\n');
		return newline < 0 ? "" : content.substring(newline + 1);
	}

	/** A task's text as it is sent: trimmed. */
	public static String formatContent(String content) {
		return content == null ? "" : content.trim();
	}

	/** The text of a reminder set minutes before a task's end ("0": at the end). */
	public static String getRemindTimeText(String minutes) {
		int value = parseInt(minutes, 0);
		return value <= 0 ? "到期提醒" : "提前" + value + "分钟提醒";
	}

	/** The text of a task that ends in minutes. */
	public static String getExpireTimeText(String minutes) {
		int value = parseInt(minutes, 0);
		return value <= 0 ? "已到期" : value + "分钟后到期";
	}

	/** A birthday ("yyyy-MM-dd" or "MM-dd") as "MM-dd". */
	public static String formatBirthday(String birthday) {
		Calendar next = nextBirthday(birthday);
		return next == null ? (birthday == null ? "" : birthday) : format("MM-dd", next.getTime());
	}

	/** Days from today to the next birthday (0 today); -1 when birthday can't be read. */
	public static int getDaysToBirthday(String birthday) {
		Calendar next = nextBirthday(birthday);
		if (next == null) {
			return -1;
		}
		return (int) ((next.getTimeInMillis() - startOfDay(new Date())) / 86400000L);
	}

	private static Calendar nextBirthday(String birthday) {
		if (birthday == null) {
			return null;
		}
		String[] parts = birthday.trim().split("[-/ ]");
		if (parts.length < 2) {
			return null;
		}
		int month = parseInt(parts[parts.length == 2 ? 0 : 1], 0);
		int day = parseInt(parts[parts.length == 2 ? 1 : 2], 0);
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			return null;
		}
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(startOfDay(new Date()));
		next.set(Calendar.MONTH, month - 1);
		next.set(Calendar.DAY_OF_MONTH, day);
		if (next.getTimeInMillis() < startOfDay(new Date())) {
			next.add(Calendar.YEAR, 1);
		}
		return next;
	}

	/** The group a new task goes to when the company allows no private tasks: the company's own group. */
	public static String getDefaultGroupId(String userId) {
		com.jalvenix.content.GroupInfoContent.GroupInfo root = com.jalvenix.service.DataService.getInstance().getRootGroupInfo();
		return root == null ? toP2pGroupId(userId) : root.getGroup_id();
	}

	// ---- identify ids: what a notice is about ("customer_<id>", "<group or user id>_<yyyy-MM-dd>") ----

	/** The id in an identify id "<kind>_<id>". */
	public static String getIdFromIdentify(String identifyId) {
		if (identifyId == null) {
			return "";
		}
		int sep = identifyId.indexOf('_');
		return sep < 0 ? identifyId : identifyId.substring(sep + 1);
	}

	public static String parseIdentifyId(String identifyId) {
		return getIdFromIdentify(identifyId);
	}

	public static String normalizeId(String identifyId) {
		return getIdFromIdentify(identifyId);
	}

	/** The group (or user) of a day's identify id "<id>_<yyyy-MM-dd>". */
	public static String getGroupIdFromIdentify(String identifyId) {
		if (identifyId == null) {
			return "";
		}
		int sep = identifyId.lastIndexOf('_');
		return sep < 0 ? identifyId : identifyId.substring(0, sep);
	}

	public static String getUserIdFromIdentify(String identifyId) {
		return getGroupIdFromIdentify(identifyId);
	}

	/** The day of a day's identify id "<id>_<yyyy-MM-dd>"; today when it names none. */
	public static hirondelle.date4j.DateTime getDateFromIdentify(String identifyId) {
		String day = identifyId == null ? "" : identifyId.substring(identifyId.lastIndexOf('_') + 1);
		if (hirondelle.date4j.DateTime.isParseable(day)) {
			return new hirondelle.date4j.DateTime(day);
		}
		return hirondelle.date4j.DateTime.today(java.util.TimeZone.getDefault());
	}

	// ---- chat ----

	/** The time of a chat message, whose id (mid) is its sending time in milliseconds; "" while it is not sent. */
	public static String getChatTime(String mid) {
		long millis = toLong(mid, -1);
		if (millis <= 0) {
			return "";
		}
		return formatTime(format(DATE_TIME, new Date(millis)));
	}

	public static java.io.File getVoiceCacheFile(String url) {
		return new java.io.File(getVoiceCachePath(url));
	}

	/** {width, height} of the emoji drawable resId. */
	public static int[] getEmojiSize(android.content.res.Resources resources, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		return new int[] { Math.max(options.outWidth, 0), Math.max(options.outHeight, 0) };
	}

	// ---- more files ----

	public static String getCachePathForUrl(String url) {
		return getImageCachePath(url);
	}

	/** The image of url as a list shows it (the server keeps one size of each image). */
	public static String getThumbnailUrl(String url) {
		return url == null ? "" : url;
	}

	public static String toImageUrl(String url) {
		return getThumbnailUrl(url);
	}

	/** True for files that a web view can show (pages, PDF, text and images). */
	public static boolean isWebViewable(String url) {
		if (url == null) {
			return false;
		}
		String u = getFileName(url).toLowerCase(Locale.US);
		return u.endsWith(".pdf") || u.endsWith(".txt") || u.endsWith(".html") || u.endsWith(".htm") || isImageFile(u);
	}

	/** The file path of a file:// uri; other uris as text. */
	public static String getPathFromUri(Uri uri, Context context) {
		if (uri == null) {
			return "";
		}
		return "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
	}

	public static String formatRichContent(String content) {
		return content == null ? "" : content;
	}

	// ---- chat bubbles ----

	/**
	 * Makes the web addresses and phone numbers in a message's text open on a tap, while a long
	 * press on the text still reaches the message's bubble (container).
	 */
	public static void bindTextLinks(TextView textView, final View container) {
		android.text.util.Linkify.addLinks(textView, android.text.util.Linkify.WEB_URLS | android.text.util.Linkify.PHONE_NUMBERS);
		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return container.performLongClick();
			}
		});
	}

	public static void setupTextBubble(TextView textView, View container) {
		bindTextLinks(textView, container);
	}

	// ---- after a task was created ----

	/** Opens the detail of the task just created, from the screen in front. */
	public static void onJobCreated(String jobId) {
		Activity activity = com.gardatra.groups.GroupsBaseActivity.currentActivity;
		if (activity != null && jobId != null && !jobId.equals("")) {
			ActivityNavigator.openTaskDetail(activity, jobId);
		}
	}

	public static void showJobDetail(String jobId) {
		onJobCreated(jobId);
	}

	public static void openJobDetail(String jobId) {
		onJobCreated(jobId);
	}

	public static void notifyTaskCreated(String jobId) {
		onJobCreated(jobId);
	}

	/** Leaves the screen in front for the group (groupId) it was opened from. */
	public static void backToGroup(String groupId) {
		Activity activity = com.gardatra.groups.GroupsBaseActivity.currentActivity;
		if (activity != null) {
			activity.finish();
		}
	}

	// ---- chat voice and photos ----

	/** Voice messages play on the music stream, so the volume keys control them. */
	public static void prepareVoicePlay(Context context) {
		if (context instanceof Activity) {
			((Activity) context).setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		}
	}

	/** Keeps the screen on while a voice message plays. */
	public static void setVoicePlaying(Context context, boolean playing) {
		if (context instanceof Activity) {
			if (playing) {
				((Activity) context).getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				((Activity) context).getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/** The picture to send for a camera photo at path (processCapturedPhoto). */
	public static String getRealImagePath(String path) {
		return processCapturedPhoto(path);
	}

	// ---- sending into a group's chat ----

	/** Opens the chat of group groupId; text (when not empty) is sent into it once it shows. */
	public static void openGroupChat(Activity activity, String groupId, String text) {
		Intent intent = new Intent().setClassName(activity, "com.jalvenix.activity.ChatActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_CHAT_CONTENT_KEY", text);
		activity.startActivity(intent);
	}

	public static void shareTextToGroup(Activity activity, String groupId, String text) {
		openGroupChat(activity, groupId, text);
	}

	/** Opens the chat of group groupId and forwards file into it. */
	public static void shareFileToGroup(Activity activity, String groupId,
			com.jalvenix.content.GroupFileListContent.GroupFileContent file) {
		Intent intent = new Intent().setClassName(activity, "com.jalvenix.activity.ChatActivity");
		intent.putExtra("INTENT_GROUP_ID_KEY", groupId);
		intent.putExtra("INTENT_GROUP_FILE_KEY", (java.io.Serializable) file);
		activity.startActivity(intent);
	}

	/** A tap that opens a new task, when the signed-in user may create one. */
	public static class CreateJobClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getContext() instanceof Activity) {
				Activity activity = (Activity) v.getContext();
				if (checkCanCreate(activity, null)) {
					ActivityNavigator.openCreateJob(activity, "", "", true);
				}
			}
		}
	}

	/** Opens the private (self-destructing) chat with the first of users who is not the user. */
	public static void startPrivateChat(Activity activity,
			List<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		for (com.jalvenix.content.GroupInfoContent.GroupUser user : users == null
				? new java.util.ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser>() : users) {
			if (!user.getUser_id().equals(UserSession.getUserId())) {
				ActivityNavigator.openPrivateChat(activity, user.getUser_id());
				return;
			}
		}
	}

	/**
	 * Asks where an upload comes from: the camera (result 15, the photo in cameraFile), the album
	 * (result 17, "key_photos") or a file (result 31, INTENT_CHOOSE_FILE_KEY); each flag offers one.
	 */
	public static void refreshUser(final Activity activity, boolean camera, boolean album, boolean file) {
		final List<String> sources = new java.util.ArrayList<String>();
		if (camera) {
			sources.add("拍照");
		}
		if (album) {
			sources.add("相册");
		}
		if (file) {
			sources.add("文件");
		}
		DialogUtils2.createTitledBuilder(activity, "上传").setItems(sources.toArray(new CharSequence[sources.size()]),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						String source = sources.get(which);
						if (source.equals("拍照")) {
							ensureDirectory(AppConstants.IMAGE_DIR);
							cameraFile = AppConstants.IMAGE_DIR + "camera_" + System.currentTimeMillis() + ".jpg";
							Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFile)));
							activity.startActivityForResult(intent, 15);
						} else if (source.equals("相册")) {
							ActivityNavigator.openPhotoPicker(activity, 17);
						} else {
							ActivityNavigator.openFileChooser(activity, 31);
						}
					}
				}).create().show();
	}

	/** A tap on a subtask's text acts as a tap on its row (row). */
	public static void adjustSubtaskItem(TextView textView, final View row) {
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				row.performClick();
			}
		});
	}

	/** True when the group groupId ("": none) is still in the signed-in user's organization. */
	public static boolean isGroupAvailable(String groupId) {
		return groupId == null || groupId.equals("")
				|| com.jalvenix.service.DataService.getInstance().getGroupInfo(groupId) != null;
	}

	/** Shows the keyboard for view (context being the screen it is on). */
	public static void showSoftInput(android.content.Context context, View view) {
		if (context instanceof Activity) {
			showSoftInput((Activity) context, view);
		}
	}

	/**
	 * A pomodoro runs on the task jobId since startTime (ms): the signed-in profile carries it
	 * (tomato_task) until it is finished or stopped.
	 */
	public static void scheduleTomato(String groupId, String projectId, String jobId, String jobContent, Long startTime) {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		if (user == null) {
			return;
		}
		com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent task = new com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent();
		task.setId(jobId == null ? "" : jobId);
		task.setContent(jobContent == null ? "" : jobContent);
		task.setFrom_group_id(groupId == null ? "" : groupId);
		task.setProject_id(projectId == null ? "" : projectId);
		task.setClock_start(String.valueOf(startTime == null ? System.currentTimeMillis() : startTime));
		user.setTomato_task(task);
	}

	/** Meters between two positions (degrees), on a sphere of the earth's radius. */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/**
	 * Whole meters from the position to the nearest office of the signed-in user's attendance rule;
	 * Integer.MAX_VALUE when the rule has no office.
	 */
	public static int getDistanceToCompany(String latitude, String longitude) {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		int best = Integer.MAX_VALUE;
		if (user == null || user.getCom_info() == null || user.getCom_info().getAtd_config() == null
				|| user.getCom_info().getAtd_config().getCompany_address_list() == null) {
			return best;
		}
		for (com.jalvenix.content.CheckinSettingContent.AddressContent address : user.getCom_info().getAtd_config().getCompany_address_list()) {
			double meters = getDistance(parseDouble(address.getLatitude(), 0), parseDouble(address.getLongitude(), 0),
					parseDouble(latitude, 0), parseDouble(longitude, 0));
			best = Math.min(best, (int) Math.round(meters));
		}
		return best;
	}

	public static int getOfficeDistance(String latitude, String longitude) {
		return getDistanceToCompany(latitude, longitude);
	}

	/** A chosen value's name as it is sent on (trimmed; "" for none). */
	public static String formatValueName(String name) {
		return name == null ? "" : name.trim();
	}

	// ---- slide animations (add to UiUtils together with SmartCoverTabActivity) ----

	/**
	 * Slides view (from) by offset pixels times ratio: up when show, back when not; listener hears
	 * the start and the end. Without animation it jumps there at once.
	 */
	public static void playCoverAnimation(int offset, View from, View to, float ratio, boolean show, boolean animation,
			Activity activity, final com.jalvenix.activity.SmartCoverTabActivity.PresentationListener listener) {
		// ratio scales the offset; a ratio that is no number (the covers' dp ratio over 0 dp) leaves it as is.
		float target = show ? offset * (Float.isInfinite(ratio) || Float.isNaN(ratio) ? 1.0f : ratio) : 0;
		listener.onPresentationStart();
		if (!animation) {
			from.setTranslationY(target);
			listener.onPresentationEnd();
			return;
		}
		from.animate().translationY(target).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				listener.onPresentationEnd();
			}
		}).start();
	}

	/** Slides the screen (root) up by the title's height (show) or back, as playCoverAnimation. */
	public static void animateSearchTitle(int titleHeight, View root, View button, float ratio, boolean show, boolean animation,
			Activity activity, final com.jalvenix.activity.SmartCoverTabActivity.PresentationListener listener) {
		playCoverAnimation(-titleHeight, root, button, 1.0f, show, animation, activity, listener);
	}

	public static void animateSearchTitleWithoutMargin(int titleHeight, View root, View button, float ratio, boolean show,
			boolean animation, Activity activity, final com.jalvenix.activity.SmartCoverTabActivity.PresentationListener listener) {
		animateSearchTitle(titleHeight, root, button, ratio, show, animation, activity, listener);
	}

	/** Starts a discussion with users and opens its chat (DiscussionTask); the picker closes. */
	public static void startGroupChat(Activity activity, ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		com.jalvenix.request.DiscussionTask.start(activity, "", users);
	}

	public static void startNewConversation(Activity activity, ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		startGroupChat(activity, users);
	}

	/** Adds users to the discussion groupId (DiscussionTask); the picker closes with RESULT_OK. */
	public static void addGroupChatMembers(Activity activity, String groupId,
			ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		com.jalvenix.request.DiscussionTask.start(activity, groupId, users);
	}

	public static void addDiscussionMembers(Activity activity, String groupId,
			ArrayList<com.jalvenix.content.GroupInfoContent.GroupUser> users) {
		addGroupChatMembers(activity, groupId, users);
	}

	/** The pomodoro on task ended on the server: the signed-in profile (kept) no longer runs it. */
	public static void applyStatus(com.jalvenix.content.TomatoTaskListContent.TomatoTaskContent task) {
		com.jalvenix.content.UserProfile user = UserSession.getUserProfile();
		if (task != null && user != null && user.getTomato_task() != null && user.getTomato_task().getId().equals(task.getId())) {
			user.setTomato_task(null);
			UserSession.setCurrentUser(user, true);
		}
	}

	/** A content text as a content view of textSize dp shows it: its web addresses and phone numbers made links. */
	public static CharSequence setContentText(String content, int textSize) {
		android.text.SpannableString text = new android.text.SpannableString(content == null ? "" : content);
		android.text.util.Linkify.addLinks(text, android.text.util.Linkify.WEB_URLS | android.text.util.Linkify.PHONE_NUMBERS);
		return text;
	}
}
