package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that turns reading activity in an opened magazine into Google Analytics events and
 * timings. Most hits go to both the app tracker and the global tracker.
 */
public class AnalyticsManager
{
	/**
	 * Set once by init(). If getInstance() runs before that, it logs an error and returns null.
	 */
	private static AnalyticsManager instance;

	private final GoogleAnalytics analytics;

	/**
	 * Set by onMagazineOpened and never cleared in this class, so after any magazine has been
	 * opened every header tap is labelled as coming after reading.
	 */
	boolean magazineOpen = false;
	boolean magazineVisible = false;

	public enum TrackerType
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		DEBUG_TRACKER
	}

	private HashMap<TrackerType, Tracker> trackers = new HashMap<>();

	private String previousSection; //!< A reference in order to determine when section has changed
	private String currentSection; //!< The most recent section (of this page)
	SparseArray<String> sectionTitles; //!< Cache of titles for each section, keyed by page number
	private String magazineTitle; //!< The title of the current magazine

	private Stopwatch pageTimer;
	private Stopwatch sectionTimer;
	private Stopwatch magazineTimer;

	/**
	 * -1 means no page has been seen since the magazine was opened. setPage never sends a page
	 * timing while it holds -1.
	 */
	private int currentPage = -1; //!< The most recent page in the magazine
	/**
	 * Last value passed to setPage in the open magazine. A repeated call with the same page returns
	 * at once, so timers are not restarted or reported twice.
	 */
	private int requestedPage = -1;

	class PendingHit
	{
		public Map<String, String> params;
		public TrackerType trackerType;

		public PendingHit(Map<String, String> params, TrackerType trackerType)
		{
			this.params = params;
			this.trackerType = trackerType;
		}
	}

	/**
	 * Hits whose tracker could not be built because its tracking ID was empty. sendPendingHits
	 * retries them.
	 */
	private ArrayList<PendingHit> pendingHits = new ArrayList<>();

	private AnalyticsManager(Context context)
	{
		analytics = GoogleAnalytics.getInstance(context);

		analytics.setLocalDispatchPeriod(20); // Set dispatch period

		analytics.setDryRun(false);

		pageTimer = new Stopwatch();
		sectionTimer = new Stopwatch();
		magazineTimer = new Stopwatch();

		if (analytics.isDryRunEnabled())
			Logger.logDebug("GoogleAnalyticsManager", "Google Analytics is running in dry mode.");
	}

	public static void init(Context context)
	{
		if (instance == null)
		{
			instance = new AnalyticsManager(context);
		}
	}

	public static AnalyticsManager getInstance()
	{
		if (instance == null)
			Logger.logError("Error calling GoogleAnalyticsManager.getInstance() before GoogleAnalyticsManager.init()");

		return instance;
	}

	public void onMagazineOpened(Issue magazine)
	{
		magazineTitle = magazine.getName();

		magazineOpen = true;
		magazineVisible = true;

		// Per-magazine state is reset so that timings from a previous magazine are not credited to
		// this one.
		currentSection = null;
		previousSection = null;

		currentPage = -1;
		requestedPage = -1;

		// The timers start before setSections, which restarts sectionTimer only if the magazine
		// has sections.
		magazineTimer.start(); // Start the magazine (total) timer before anything else.
		pageTimer.start(); // Start the page timer before we can send any timings

		// Runs after currentPage is reset to -1, so it never looks up a section for a page of the
		// previous magazine.
		setSections(magazine.getXFormArticles());

		// Send information about Magazine data
		if (!TextUtils.isEmpty(magazineTitle))
		{
			// What issue has been opened
			sendHitAll(new HitBuilders.EventBuilder("Magazine Opened", "Name")
				.setLabel(magazineTitle)
				.build());
		}

		Calendar calendar = Calendar.getInstance();

		// Send the day, e.g. Monday
		final String day = dayOfWeekName(calendar.get(Calendar.DAY_OF_WEEK));
		if (day != null)
		{
			sendHitAll(new HitBuilders.EventBuilder("Magazine Opened", "Day")
				.setLabel(day)
				.build());
		}

		// Send the hour, e.g. 23:00-00:00
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// The hour bucket wraps at midnight: hour 23 gives "23:00-00:00".
		sendHitAll(new HitBuilders.EventBuilder("Magazine Opened", "Time")
			.setLabel( String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour, (hour+1)%24) )
			.build());

		// Send the date, e.g. 10/03
		int date = calendar.get(Calendar.DATE);
		// Calendar.MONTH is zero-based, so 1 is added. The label is month first: 10 March gives
		// "03/10".
		int month = calendar.get(Calendar.MONTH) + 1;
		sendHitAll(new HitBuilders.EventBuilder("Magazine Opened", "Date")
			.setLabel( String.format(Locale.ENGLISH, "%02d/%02d", month, date) )
			.build());
	}

	/**
	 * Builds one tracker per type on first use and caches it. For APP_TRACKER or GLOBAL_TRACKER
	 * with an empty configured ID it returns null without caching, so the next call reads the
	 * settings again.
	 */
	private Tracker getTracker(TrackerType trackerType)
	{
		Tracker tracker = trackers.get(trackerType);

		if (trackers.containsKey(trackerType) == false || tracker == null)
		{
			AppSettings settings = SettingsManager.getInstance().getSettings(true);

			switch (trackerType)
			{
				case APP_TRACKER:
					String trackingId = settings.getGoogleAnalyticsTrackingId();

					if (!TextUtils.isEmpty(trackingId))
					{
						tracker = analytics.newTracker(trackingId);
					}
					else
						return null;

					break;

				case GLOBAL_TRACKER:
					String globalId = settings.getGlobalGoogleAnalyticsTrackingId();

					if (!TextUtils.isEmpty(globalId))
					{
						tracker = analytics.newTracker(globalId);
					}
					else
						return null;

					break;

				case DEBUG_TRACKER:
					tracker = analytics.newTracker("UA-00000000-0");
					break;
			}

			trackers.put(trackerType, tracker);
		}

		tracker = trackers.get(trackerType);

		if (tracker != null)
		{
			// Applied on every call, so a login or logout since the last hit changes the client ID
			// of the next hit.
			tracker.enableAdvertisingIdCollection(false);
			tracker.setUseSecure(true); // Send hits via https

			if (LoginManager.getInstance().isUserLoggedIn())
			{
				tracker.setClientId(LoginManager.getInstance().getAccount().getUserId());
			}
			else
				tracker.setClientId(null);
		}
		else
			trackers.remove(trackerType);

		return tracker;
	}

	/**
	 * When the page changes, this reports the time spent on the page and section being left, then
	 * restarts those timers. The first call with a real page only records its section. Later calls
	 * send the previous section's time when the section title differs.
	 */
	public void setPage(int page)
	{
		if (page == requestedPage)
			return;

		requestedPage = page;

		if (sectionTitles != null)
		{
			// Both are set once a section has been recorded, so the new title is compared against
			// it below.
			if (currentSection != null && previousSection != null)
			{
				currentSection = findSectionTitle(page);
			}
			else if (page != -1)
			{
				currentSection = findSectionTitle(page);
				previousSection = currentSection;
			}
			if (currentSection != null && previousSection != null && currentSection.equals(previousSection) == false)
			{
				sendArticleTiming(previousSection, sectionTimer.getElapsed());
				sectionTimer.start();
			}
			previousSection = currentSection;
		}

		// Example: going from page 4 to page 5 sends page 4's elapsed time and restarts pageTimer.
		if (currentPage != -1 && currentPage != page)
		{
			sendPageTiming(currentPage, pageTimer.getElapsed());
			pageTimer.start();
		}

		currentPage = page;
	}

	public void sendGlobalHit(Map<String, String> params)
	{
		sendHit(params, TrackerType.GLOBAL_TRACKER);
	}

	public void sendHitAll(Map<String, String> params)
	{
		sendHit(params, TrackerType.APP_TRACKER);
		sendHit(params, TrackerType.GLOBAL_TRACKER);
	}

	/**
	 * Null params are neither sent nor queued. An unavailable tracker queues the hit under its
	 * tracker type, so sendHitAll can queue the same map twice, once per type.
	 */
	private void sendHit(Map<String, String> params, TrackerType trackerType)
	{
		Tracker tracker = getTracker(trackerType);

		if (params != null)
		{
			if (tracker != null)
				tracker.send(params);
			else
				pendingHits.add(new PendingHit(params, trackerType));
		}
	}

	/**
	 * Sends the stored timings off to the Google Analytics servers.
	 */
	private void sendTimings()
	{
		/* Send all the timings */
		if (pageTimer != null)
			sendPageTiming(currentPage, pageTimer.getElapsed());

		// The current page and section are reported without restarting their timers. The magazine
		// total is only sent when its elapsed time is between 3 s and 4 h.
		if (sectionTimer != null)
			sendArticleTiming(currentSection, sectionTimer.getElapsed());

		/* Send Magazine Open/Read Time Values */
		if (magazineTimer != null && !TextUtils.isEmpty(magazineTitle) && magazineTimer.getElapsed() >= 3000 && magazineTimer.getElapsed() <= 4 * DateUtils.HOUR_IN_MILLIS)
		{
			//3s - 4hours
			sendHitAll(new HitBuilders.TimingBuilder("Magazine Time", magazineTitle, magazineTimer.getElapsed())
				.setLabel(magazineTitle)
				.build());
		}
	}

	/**
	 * Called when the magazine leaves view. The timers keep running, so a later pause reports time
	 * measured from the same starts.
	 */
	public void pauseTracking()
	{
		magazineVisible = false;
		// Timings are queued first so they go out in the dispatchLocalHits call below.
		sendTimings();
		// Send stack of hits immediately
		analytics.dispatchLocalHits();
	}

	/**
	 * Tracks hit when a header is tapped.
	 */
	public void trackHeaderTap()
	{
		if (magazineOpen)
			sendHitAll(new HitBuilders.EventBuilder("Header Tapped", "Tapped")
				.setLabel("Tapped after reading a magazine.")
				.build());
		else
			sendHitAll(new HitBuilders.EventBuilder("Header Tapped", "Tapped")
				.setLabel("Tapped before reading a magazine.")
				.build());

		Calendar calendar = Calendar.getInstance();

		// Send the day, e.g. Monday
		final String day = dayOfWeekName(calendar.get(Calendar.DAY_OF_WEEK));
		if (day != null)
		{
			sendHitAll(new HitBuilders.EventBuilder("Header Tapped", "Day")
				.setLabel(day)
				.build());
		}

		// Send the hour, e.g. 23:00-00:00
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		sendHitAll(new HitBuilders.EventBuilder("Header Tapped", "Time")
			.setLabel( String.format(Locale.ENGLISH, "%02d:00-%02d:00", hour, (hour+1)%24) )
			.build());
	}

	/**
	 * Sends a hit to the dashboard when the hotspot is tapped or passed over.
	 * @param hotItem  The hotitem we're looking to track.
	 * @param action   The event action.
	 * @param label    Optional information appended to the event label.
	 */
	public void trackHotspot(HotItem hotItem, final String action, final String label)
	{
		String eventLabel;

		eventLabel = magazineTitle;

		// Returns null when no sections are set, and the section part of the label is then left
		// out.
		String sectionTitle = findSectionTitle(hotItem.getPage());

		if (!TextUtils.isEmpty(sectionTitle))
			eventLabel += ", " + sectionTitle;

		// Example label: "Title, Intro, Page: 3 - zoom".
		eventLabel += ", Page: " + hotItem.getPage();

		/* Optional param */
		if (!TextUtils.isEmpty(label))
			eventLabel += " - " + label;

		sendHitAll(new HitBuilders.EventBuilder("Hotspot", action)
			.setLabel(eventLabel)
			.build());
	}

	public void trackDynamicContentClick(DynamicContent dynamicContent)
	{
		String eventLabel;

		eventLabel = String.format(Locale.UK, "%s Ad \"%s\" in %s, Page: %d", AppUtils.toTitleCase(dynamicContent.getType()), dynamicContent.getName(), magazineTitle, dynamicContent.getPage());

		sendHitAll(new HitBuilders.EventBuilder("Dynamic Content", "Clicked")
			.setLabel(eventLabel)
			.build());
	}

	/**
	 * Searches the {@link SparseArray} of page numbers and matches them with its relevant title.
	 * @param pageNumber The page number of the section we're searching for.
	 * @return The name of the section or null if not found.
	 */
	private String findSectionTitle(int pageNumber)
	{
		// Example: with sections starting at pages 2 and 10, page 7 walks back to 2 and returns
		// that title. Page 1 returns null, as does page 0 unless a section starts there.
		if (sectionTitles == null)
			return null;

		String title = sectionTitles.get(pageNumber);

		int index = pageNumber;

		// Walk back down to page 0 until a section starts
		while (title == null && index > 0)
		{
			index--;
			title = sectionTitles.get(index);
		}

		return title;
	}

	/**
	 * Replaces the whole map. A null or empty list leaves sectionTitles null, which turns off
	 * section tracking in setPage and findSectionTitle. If two sections share a page, the later
	 * title wins.
	 */
	public void setSections(List<XFormArticle> sections)
	{
		//reset section title list
		sectionTitles = null;

		if (sections != null && !sections.isEmpty())
		{
			sectionTitles = new SparseArray<>();
			for (XFormArticle section : sections)
			{
				sectionTitles.put(section.getPage(), section.getTitle());
			}

			// Get the current section title.
			if (currentPage != -1)
				currentSection = findSectionTitle(currentPage);

			// The section timer is restarted only when sections exist.
			sectionTimer.start();
		}
	}

	/**
	 * Sends the given page timing to Google Analytics.
	 * @param pageNumber The page number on which our user stayed; This adds an average calculation in the dashboard.
	 * @param timeSpent The time in milliseconds that the user stayed on the given page number.
	 */
	private void sendPageTiming(int pageNumber, long timeSpent)
	{
		/* Make sure we have required data before continuing! */
		if (TextUtils.isEmpty(magazineTitle))
		{
			Logger.logWarning("GoogleAnalyticsManager", "The magazineTitle is empty! Did the magazine load correctly?");
			return;
		}

		if (pageNumber == -1)
		{
			Logger.logWarning("GoogleAnalyticsManager", "Trying to send a page hit with pageNumber -1!");
			return;
		}

		// Page timings under 1.5 s or over 60 min are dropped, for example quick flips while
		// paging.
		if (timeSpent < 1500 || timeSpent > 60 * DateUtils.MINUTE_IN_MILLIS) // 1500ms =~ 1.5sec
			return;

		sendHitAll(new HitBuilders.TimingBuilder("Page Time", magazineTitle, timeSpent)
			.setLabel(String.valueOf(pageNumber))
			.build());
	}

	/**
	 * Sends the given section (article) timing to Google Analytics.
	 * @param sectionName The name of the section (article) on which our user stayed; This adds an average calculation in the dashboard.
	 * @param timeSpent The time in milliseconds that the user stayed on the given section name.
	 */
	private void sendArticleTiming(String sectionName, long timeSpent)
	{
		/* Make sure we have required data before continuing! */
		if (TextUtils.isEmpty(magazineTitle))
		{
			Logger.logWarning("GoogleAnalyticsManager", "The magazineTitle is null! Did the magazine load correctly?");
			return;
		}

		if (TextUtils.isEmpty(sectionName))
		{
			Logger.logWarning("GoogleAnalyticsManager", "Trying to send an article hit with null title!");
			return;
		}

		// Article timings are kept only between 2 s and 20 h.
		if (timeSpent < 2000 || timeSpent > 20 * DateUtils.HOUR_IN_MILLIS) //2000ms =~ 2sec
			return;

		sendHitAll(new HitBuilders.TimingBuilder("Article Time", magazineTitle, timeSpent)
			.setLabel(sectionName)
			.build());
	}

	/**
	 * Retries queued hits in order. Hits whose tracker is still unavailable stay queued for a
	 * later call.
	 */
	public void sendPendingHits()
	{
		if (!pendingHits.isEmpty())
		{
			Logger.logDebug("GoogleAnalyticsManager", "Attempting to send " + pendingHits.size() + " pending hit" + (pendingHits.size() > 1 ? "s" : "" ));

			Iterator<PendingHit> iterator = pendingHits.iterator();

			while (iterator.hasNext())
			{
				try
				{
					PendingHit pendingHit = iterator.next();
					Tracker tracker = getTracker(pendingHit.trackerType);

					if (tracker != null)
					{
						tracker.send(pendingHit.params);
						iterator.remove();
					}
				}
				catch (ConcurrentModificationException cme)
				{
					continue;
				}
			}
		}
	}

	/**
	 * Returns the name of the day of the week for a given number.
	 */
	private String dayOfWeekName(int day)
	{
		// Returns null for any value outside Calendar.SUNDAY to SATURDAY, and callers then skip
		// the day hit.
		String name = null;
		switch (day)
		{
			case Calendar.SUNDAY:    name = "Sunday";    break;
			case Calendar.MONDAY:    name = "Monday";    break;
			case Calendar.TUESDAY:   name = "Tuesday";   break;
			case Calendar.WEDNESDAY: name = "Wednesday"; break;
			case Calendar.THURSDAY:  name = "Thursday";  break;
			case Calendar.FRIDAY:    name = "Friday";    break;
			case Calendar.SATURDAY:  name = "Saturday";  break;

			default:
				Logger.logWarning("dayOfTheWeek() returns null! Value: " + String.valueOf(day));
		}

		return name;
	}
}
