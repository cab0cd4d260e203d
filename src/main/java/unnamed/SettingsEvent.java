/*
 * Tells observers of SettingsManager whether an AppSettings came from a fresh server fetch or from
 * the cached copy.
 */
package unnamed;

public class SettingsEvent {

	public final static int SETTINGS_EVENT_SYNCED = 1;
	public final static int SETTINGS_EVENT_CACHED = 2;

	private int type = -1;
	private AppSettings settings;

	public SettingsEvent(int type, AppSettings settings) {
		this.type = type;
		this.settings = settings;
	}

	public int getType() {
		return type;
	}

	public AppSettings getSettings() {
		return settings;
	}
}
