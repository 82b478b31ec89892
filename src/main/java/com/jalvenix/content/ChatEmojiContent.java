package com.jalvenix.content;

import java.io.Serializable;

/**
 * One face of the chat's face panel: its image (a drawable id), the code that stands for it in
 * message text ("[name]"; empty for the sticker faces) and the sticker's size.
 */
public class ChatEmojiContent implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id = 0;
	private String character = "";
	private String width = "";
	private String height = "";

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCharacter() { return character; }
	public void setCharacter(String character) { this.character = character; }
	public String getWidth() { return width; }
	public void setWidth(String width) { this.width = width; }
	public String getHeight() { return height; }
	public void setHeight(String height) { this.height = height; }
}
