/*
 * Downloads and parses the feed on a background thread and hands the outcome back on the Handler's
 * thread. run opens the connection with the app's user agent and passes the stream to parse. It
 * then posts a Runnable that notifies the RssObservable holding the observer given to the
 * constructor. The observer receives either an ArrayList of Podcast or the exception, so it has to
 * check the type. The class must be started with start(), since calling run directly would do the
 * network work on the calling thread.
 */
package ixrobex.twis.minions;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observer;

/**
 * Fetches the RSS feed on its own thread and parses its items into Podcasts. The observer gets
 * the ArrayList of podcasts on the given Handler's thread, or, when the fetch or the parse fails,
 * the exception instead of a list.
 */
class RSSHandler extends Thread 
{
	private URL mUrl;
	/**
	 * The Handler decides which thread sees the result. The fetch thread itself never calls the
	 * observer.
	 */
	private Handler mHandler;
	private RssObservable mObservable = new RssObservable();

	public RSSHandler(URL url, Observer observer, Context ctx, Handler handler) 
	{
		mUrl = url;
		mHandler = handler;
		mObservable.addObserver(observer);
	}

	public void run() 
	{
		Object result;
		InputStream is = null;
		try 
		{
			URLConnection urlc = mUrl.openConnection();
			urlc.setRequestProperty("User-Agent", TWISMinions.sUserAgentString);
			is = urlc.getInputStream();
			result = parse(is);
		} 
		catch (Exception e) 
		{
			Log.e(TWISMinions.APP_TAG, "Feed update failed: " + e);
			result = e;
		}
		finally 
		{
			// Close failures are ignored so that they cannot replace a result that has already
			// been decided.
			try { if (is != null) is.close(); } catch (Exception e) {}
		}
		// The result is copied into a final local so that the anonymous Runnable can capture it.
		final Object data = result;
		mHandler.post(new Runnable() {
			public void run() {
				mObservable.notifyObservers(data);
			}
		});
	}

	/**
	 * Reads each RSS 2.0 item: title, description, link, pubDate, comments and the enclosure's
	 * url, length and type. An unparsable link or date is left null.
	 */
	private ArrayList<Podcast> parse(InputStream is) throws Exception 
	{
		ArrayList<Podcast> podcasts = new ArrayList<Podcast>();
		// Locale.US keeps the day and month names in English whatever the device locale is. A date
		// that does not fit this pattern throws, and the pubDate branch swallows that.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding makes the parser detect the encoding from the stream.
		parser.setInput(is, null);
		Podcast podcast = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) 
		{
			// getName is null for text events, so the name is only compared inside the START_TAG
			// and END_TAG branches, where it is set.
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) 
			{
				// A new item start drops any unfinished item. Only an item whose end tag is
				// reached gets added.
				if (name.equals("item")) 
				{
					podcast = new Podcast();
					podcast.fromRSS = true;
				} 
				else if (podcast == null) 
				{
					// Elements outside an item, such as the channel's own title, are skipped
					// because podcast is null there.
					continue;
				} 
				else if (name.equals("title")) 
				{
					// nextText reads the element's text and moves to its end tag, so markup nested
					// inside these elements throws and fails the whole parse.
					podcast.mTitle = parser.nextText().trim();
				} 
				else if (name.equals("description")) 
				{
					podcast.description = parser.nextText().trim();
				} 
				else if (name.equals("comments")) 
				{
					podcast.comments = parser.nextText().trim();
				} 
				else if (name.equals("link")) 
				{
					// A bad link is caught, leaving link null.
					try { podcast.link = new URL(parser.nextText().trim()); } catch (Exception e) {}
				} 
				else if (name.equals("pubDate")) 
				{
					try { podcast.pubdate = rfc822.parse(parser.nextText().trim()); } catch (Exception e) {}
				} 
				else if (name.equals("enclosure")) 
				{
					// Unlike link and date, a missing or malformed enclosure url is not caught:
					// new URL throws and the whole fetch fails.
					podcast.mUrl = new URL(parser.getAttributeValue(null, "url"));
					podcast.type = parser.getAttributeValue(null, "type");
					// A missing or non-numeric length leaves length unchanged. FeedTest shows that
					// a length of 0 gives "0 of 0 kb 0%".
					try { podcast.length = Long.parseLong(parser.getAttributeValue(null, "length")); } catch (Exception e) {}
				}
			} 
			else if (event == XmlPullParser.END_TAG && name.equals("item") && podcast != null) 
			{
				podcasts.add(podcast);
				podcast = null;
			}
		}
		return podcasts;
	}
}
