/*
 * Keeps one list of files and redraws both roots from it on every change: type "1" files go into
 * the picture row, and all others go in as name lines. Voice lines (type "2") play through the
 * helper, and other items open their address on tap. showItems also records the object each file
 * was built from, so a removal tap hands that object back. removeFile can then take either the
 * file or that object.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.gardatra.image.ImageLoader;

import java.util.ArrayList;

/**
 * The attachment strip of a form or detail page: pictures in a horizontal row (scroll, picRoot),
 * other files and voice recordings as lines (filesRoot). Editable strips tell the listener when the
 * user taps an item to remove it; the owner then calls removeFile.
 */
public class AttachmentManager {

	/**
	 * A removed file and a finished upload. Its callers name these differently (the CRM screens:
	 * onAttachmentChanged / onItemChanged / onDeleteFile, onUploadResult / onUploadDone): each
	 * overrides the names it uses.
	 */
	public interface AttachmentListener {
		/**
		 * Dispatches one removal to every alias, so an implementation receives it under whichever
		 * single name it overrides; overriding several names runs each of them.
		 */
		default void onRemove(Object item) {
			onAttachmentChanged(item);
			onItemChanged(item);
			onDeleteFile(item);
			onDelete(item);
			onFileChanged(item);
			onAttachmentRemoved(item);
		}

		/**
		 * Like onRemove, this fans one finished upload out to all of its alias names.
		 */
		default void onUploaded(Object item, UploadFileResultContent result, String path) {
			onUploadResult(item, result, path);
			onUploadDone(item, result, path);
			onUploadFinished(item, result, path);
			onUploadSuccess(item, result, path);
			onUploadComplete(item, result, path);
		}

		/** The approval forms' names. */
		default void onDelete(Object item) {
		}

		default void onFileChanged(Object item) {
		}

		default void onAttachmentRemoved(Object item) {
		}

		default void onUploadFinished(Object item, UploadFileResultContent result, String path) {
		}

		default void onUploadSuccess(Object item, UploadFileResultContent result, String path) {
		}

		default void onUploadComplete(Object item, UploadFileResultContent result, String path) {
		}

		default void onAttachmentChanged(Object item) {
		}

		default void onItemChanged(Object item) {
		}

		default void onDeleteFile(Object item) {
		}

		default void onUploadResult(Object item, UploadFileResultContent result, String path) {
		}

		default void onUploadDone(Object item, UploadFileResultContent result, String path) {
		}
	}

	/**
	 * Adds nothing, so it can be used anywhere an AttachmentListener is expected.
	 */
	public interface OnAttachmentListener extends AttachmentListener {
	}

	/** The views of one voice attachment, for the voice player. */
	public static class VoiceViewHolder {
		public View itemView;
		public ImageView icon;
		public ImageView playingIcon;
		public ProgressBar loadingView;
		public String url = "";
		public int state = 0;
	}

	private final Activity activity;
	private final boolean editable;
	private final HorizontalScrollView scroll;
	private final LinearLayout picRoot;
	private final LinearLayout filesRoot;
	private final ActivityHelper helper;
	private AttachmentListener listener;
	/**
	 * Holds the shown files in display order; every mutator ends in refresh, so the views always
	 * follow this list.
	 */
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();

	public AttachmentManager(Activity activity, boolean editable, HorizontalScrollView scroll, LinearLayout picRoot,
			LinearLayout filesRoot, ActivityHelper helper, AttachmentListener listener) {
		this.activity = activity;
		this.editable = editable;
		this.scroll = scroll;
		this.picRoot = picRoot;
		this.filesRoot = filesRoot;
		this.helper = helper;
		this.listener = listener;
	}

	public void setListener(AttachmentListener listener) {
		this.listener = listener;
	}

	public ArrayList<FileItemContent> getFiles() {
		// Returns a copy, so callers editing the returned list do not change what is shown.
		return new ArrayList<FileItemContent>(files);
	}

	public ArrayList<FileItemContent> getAttachments() {
		return getFiles();
	}

	public void setFiles(ArrayList<FileItemContent> list) {
		// The given list is copied, and null becomes an empty list, so later edits to the caller's
		// list do not reach the strip.
		files = new ArrayList<FileItemContent>();
		if (list != null) {
			files.addAll(list);
		}
		refresh();
	}

	public void setAttachments(ArrayList<FileItemContent> list) {
		setFiles(list);
	}

	public void loadAttachments(ArrayList<FileItemContent> list) {
		setFiles(list);
	}

	public void addItem(FileItemContent item) {
		files.add(item);
		refresh();
	}

	public void addFile(FileItemContent item) {
		addItem(item);
	}

	public void addAttachment(FileItemContent item) {
		addItem(item);
	}

	/**
	 * The item is first removed as a file itself. If that fails, it is taken to be a source object
	 * handed to showItems: the matching entry (same object or equal) is found, and its file and
	 * mapping are dropped. A tap's onRemove argument therefore round-trips back here.
	 */
	public void removeFile(Object item) {
		if (!files.remove(item)) {
			for (java.util.Iterator<java.util.Map.Entry<FileItemContent, Object>> it = sources.entrySet().iterator(); it.hasNext();) {
				java.util.Map.Entry<FileItemContent, Object> entry = it.next();
				if (entry.getValue() == item || (item != null && item.equals(entry.getValue()))) {
					files.remove(entry.getKey());
					it.remove();
					break;
				}
			}
		}
		refresh();
	}

	public void removeAttachment(Object item) {
		removeFile(item);
	}

	private void refresh() {
		picRoot.removeAllViews();
		filesRoot.removeAllViews();
		int pictures = 0;
		for (final FileItemContent file : files) {
			View view;
			// Only type "1" counts as a picture; a null or any other type is drawn as a name line.
			if ("1".equals(file.getType())) {
				ImageView image = new ImageView(activity);
				// A file with no address yet, such as one picked from the phone, is loaded from
				// its local path.
				if (file.getFile_url().equals("")) {
					ImageLoader.getInstance().displayLocalImage(file.getFile_path(), image, null, null);
				} else {
					ImageLoader.getInstance().displayImage(file.getFile_url(), image, null, null);
				}
				// Each picture is a 60dp square in the horizontal row.
				picRoot.addView(image, new LinearLayout.LayoutParams(UiUtils.dip2px(activity, 60), UiUtils.dip2px(activity, 60)));
				view = image;
				pictures++;
			} else {
				TextView name = new TextView(activity);
				name.setText(file.getFile_name());
				filesRoot.addView(name);
				view = name;
				// Voice playback needs a helper; without one, a voice line has no tap action when
				// not editable.
				if ("2".equals(file.getType()) && helper != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							helper.playVoice(file.getFile_url(), file);
						}
					});
				}
			}
			// In an editable strip this replaces the voice click set above, so every item, voice
			// included, reports a removal on tap. The listener receives the original showItems
			// object when one was recorded, otherwise the file itself.
			if (editable) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onRemove(sources.containsKey(file) ? sources.get(file) : file);
						}
					}
				});
			} else if (!"2".equals(file.getType())) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!file.getFile_url().equals("")) {
							FileOpener.getInstance().openFile(file.getFile_url(), file.getFile_name());
						}
					}
				});
			}
		}
		// The row and the list each hide when empty. For example, 3 files with 2 pictures show
		// both; 2 files that are both pictures hide filesRoot because files.size() equals
		// pictures.
		scroll.setVisibility(pictures > 0 ? View.VISIBLE : View.GONE);
		filesRoot.setVisibility(files.size() > pictures ? View.VISIBLE : View.GONE);
	}

	/** What showItems was given (a path or a CreateAndModifyTask.FileContent) for each shown file: a removal hands it back. */
	private final java.util.IdentityHashMap<FileItemContent, Object> sources = new java.util.IdentityHashMap<FileItemContent, Object>();

	/**
	 * Sources are dropped along with the files, so a later removal cannot match an object from an
	 * earlier batch.
	 */
	public void clear() {
		sources.clear();
		setFiles(null);
	}

	/** Shows paths on the phone or addresses (String) and CreateAndModifyTask.FileContent items. */
	public void showItems(ArrayList<Object> items) {
		for (Object item : items) {
			// A FileContent contributes its path; any other item is turned into a string.
			String path = item instanceof CreateAndModifyTask.FileContent ? ((CreateAndModifyTask.FileContent) item).getPath() : String.valueOf(item);
			FileItemContent file = new FileItemContent();
			// Paths starting with "http" are treated as remote addresses, and everything else as a
			// local file path.
			if (path.startsWith("http")) {
				file.setFile_url(path);
			} else {
				file.setFile_path(path);
			}
			file.setFile_name(new java.io.File(path).getName());
			// The type comes from the path: "1" for an image, "2" for a voice file, "3" otherwise.
			file.setType(UiUtils.isImageFile(path) ? "1" : UiUtils.isVoiceFile(path) ? "2" : "3");
			sources.put(file, item);
			// Items are appended to the files already shown, not put in their place.
			files.add(file);
		}
		refresh();
	}
}
