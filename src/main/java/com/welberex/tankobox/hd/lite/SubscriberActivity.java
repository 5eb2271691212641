/*
 * Shows the headlines of a feed whose address is a string resource. onCreate puts up an empty
 * ListView, then a background thread downloads and pull-parses the feed and posts the result to
 * the UI thread. There showTitles fills the list, or on null replaces the screen with an
 * unavailable message.
 */
package com.welberex.tankobox.hd.lite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welberex.sparky.R;
import com.welberex.sparky.ZunaActivity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * The news screen: loads the maker's RSS 2.0 feed off the UI thread and lists its items' titles.
 */
public class SubscriberActivity extends Activity {
	private ListView list = null;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		list = new ListView(this);
		setContentView(list);

		final String feedUrl = getString(R.string.news_url);
		// The network read runs off the main thread, where Android does not allow networking.
		new Thread() {
			public void run() {
				final List<String> titles = readTitles(feedUrl);
				// Views may only be touched on the UI thread, so the result is handed back there.
				runOnUiThread(new Runnable() {
					public void run() {
						showTitles(titles);
					}
				});
			}
		}.start();
	}

	private void showTitles(List<String> titles) {
		if (titles == null) {
			TextView message = new TextView(this);
			message.setText(R.string.news_unavailable);
			setContentView(message);
		} else {
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		}
	}

	/**
	 * @return the titles of the feed's items, or null when the feed can't be had
	 */
	private List<String> readTitles(String feedUrl) {
		List<String> titles = new ArrayList<String>();
		try {
			InputStream is = new URL(feedUrl).openConnection().getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new InputStreamReader(is));
				// Only title tags inside an item count, so the channel's own title is skipped.
				boolean inItem = false;
				int event = parser.next();
				while (event != XmlPullParser.END_DOCUMENT) {
					if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("item")) {
						inItem = true;
					} else if (event == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item")) {
						inItem = false;
					} else if (event == XmlPullParser.START_TAG && inItem && parser.getName().equalsIgnoreCase("title")) {
						// nextText returns the element's text and leaves the parser on the closing
						// title tag, which the next() call below then steps past.
						titles.add(parser.nextText());
					}
					event = parser.next();
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			ZunaActivity.Log("News feed not loaded: " + e);
			// Any failure, from the connection to malformed XML, yields null rather than the
			// titles read so far.
			return null;
		}
		return titles;
	}
}
