/*
 * Holds one RSS item as strings. The constructor sets them once, and the getters only read them
 * back.
 */
package com.ixladex.scrollingnotification.util;

/**
 * One item of an RSS feed.
 */
public class Article {
	private String title;
	private String link;
	private String description;
	private String pubDate;

	public Article(String title, String link, String description, String pubDate) {
		this.title = title;
		this.link = link;
		this.description = description;
		this.pubDate = pubDate;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getDescription() {
		return description;
	}

	public String getPubDate() {
		return pubDate;
	}
}
