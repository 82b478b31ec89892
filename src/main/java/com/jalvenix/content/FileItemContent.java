package com.jalvenix.content;

import java.io.Serializable;

/**
 * One attachment of a form (task, project, plan, customer, approval...): a local file (file_path)
 * until it is uploaded (file_url) and registered on the server (file_id). type is "1" a picture,
 * "2" a voice recording, "3" any other file.
 */
public class FileItemContent extends BaseContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String file_id = "";
	private String file_url = "";
	private String file_path = "";
	private String file_name = "";
	private String type = "";
	private String width = "";
	private String height = "";
	private String size = "";
	private String length = "";
	private String created = "";

	public String getFile_id() { return file_id; }
	public void setFile_id(String file_id) { this.file_id = file_id; }
	public String getFile_url() { return file_url; }
	public void setFile_url(String file_url) { this.file_url = file_url; }
	public String getFile_path() { return file_path; }
	public void setFile_path(String file_path) { this.file_path = file_path; }
	public String getFile_name() { return file_name; }
	public void setFile_name(String file_name) { this.file_name = file_name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getWidth() { return width; }
	public void setWidth(String width) { this.width = width; }
	public String getHeight() { return height; }
	public void setHeight(String height) { this.height = height; }
	public String getSize() { return size; }
	public void setSize(String size) { this.size = size; }
	public String getLength() { return length; }
	public void setLength(String length) { this.length = length; }
	public String getCreated() { return created; }
	public void setCreated(String created) { this.created = created; }

	/** The upload type of type: "pic", "voice" or "files". */
	public String getShowType() {
		if ("1".equals(type)) {
			return "pic";
		} else if ("2".equals(type)) {
			return "voice";
		}
		return "files";
	}

	/** The item's id as the attachment lists count it: its file id ("" until uploaded). */
	public String get_id() {
		return file_id;
	}
}
