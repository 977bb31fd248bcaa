/*
 * Data holder for one entry in the message list, filled by fastjson from the server's "result"
 * array; every field is a string, including the status code and read flag that the list screen
 * compares against literal values.
 */
package com.fenvitro.bwc.me;

public class MessageItem {

	private String id;
	private String content;
	private String time;
	/**
	 * Compared against "0" to "5" to choose the list icon.
	 */
	private String status;
	/**
	 * "0" gives the title colour, and any other value gives the normal colour.
	 */
	private String is_read;

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getIs_read() {
		return is_read;
	}

	public String getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setIs_read(String is_read) {
		this.is_read = is_read;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
