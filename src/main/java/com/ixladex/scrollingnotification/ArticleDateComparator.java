package com.ixladex.scrollingnotification;

import com.ixladex.scrollingnotification.util.Article;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders articles by publication date, oldest first.
 */
class ArticleDateComparator implements Comparator<Article> {
    @Override
    public int compare(Article x, Article y) {
    	
    	// Expects RFC 822 style dates such as "Tue, 10 Jun 2003 04:00:00 GMT", with names in the
    	// default locale.
    	DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    	Date xDate = null;
    	Date yDate = null;
    	try {
			xDate = formatter.parse(x.getPubDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	try {
			yDate = formatter.parse(y.getPubDate());
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	
    	return xDate.compareTo(yDate);
    }
}
