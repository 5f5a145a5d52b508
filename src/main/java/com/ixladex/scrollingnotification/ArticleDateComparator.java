package com.ixladex.scrollingnotification;

import com.ixladex.scrollingnotification.util.Article;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orders articles by publication date, oldest first.
 */
class ArticleDateComparator implements Comparator<Article> {
    @Override
    public int compare(Article x, Article y) {
    	
    	// Expects RFC 822 style dates such as "Tue, 10 Jun 2003 04:00:00 GMT", with English
    	// names. An article whose date is missing or can't be read counts as the oldest.
    	DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    	Date xDate = new Date(0);
    	Date yDate = new Date(0);
    	try {
			xDate = formatter.parse(x.getPubDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	try {
			yDate = formatter.parse(y.getPubDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return xDate.compareTo(yDate);
    }
}
