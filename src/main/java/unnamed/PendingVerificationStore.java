package unnamed;

import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PendingVerificationStore acts as a data store for {@link PendingVerification} objects built from
 * {@link com.valnomex.whitelabel.managers.inappbilling.util.Purchase} objects.
 * The objects are stored in shared preferences and removed once verified.
 */
class PendingVerificationStore
{
	/**
	 * Loads all pending purchases from shared preferences as a list of {@link PendingVerification} objects.
	 *
	 * @return List of all pending purchases
	 */
	static List<PendingVerification> loadPending()
	{
		// An entry that is not a JSON object is logged and skipped, so one bad entry does not hide
		// the rest. The result is never null; an empty list means nothing is pending.
		List<PendingVerification> purchases = new ArrayList<>();

		JSONArray jsonArray = loadArray();
		for (int i = 0; i < jsonArray.length(); ++i)
		{
			try
			{
				purchases.add(new PendingVerification( jsonArray.getJSONObject(i) ) );
			}
			catch (JSONException e)
			{
				Logger.logVerbose(e);
			}
		}

		return purchases;
	}

	/**
	 * Adds a pending verification to all other pending verifications already stored and saves them to shared preferences.
	 * @param purchase Purchase we need to verify
	 */
	static void addPending(Purchase purchase, String productId, long nonce)
	{
		Logger.logDebug("Adding pending verification: " + purchase.toString());

		// No duplicate check: adding the same purchase twice stores two entries, and one
		// removePending call drops both.
		JSONArray jsonArray = loadArray();
		try
		{
			PendingVerification pendingVerification = new PendingVerification( purchase, productId, nonce );
			jsonArray.put( pendingVerification.toJson() );
			save(jsonArray);
		}
		catch (JSONException jsonException)
		{
			Logger.logDebug(jsonException);
		}
	}

	/**
	 * Stores a given json array in shared preferences.
	 */
	private static void save(JSONArray jsonArray)
	{
		// apply() writes to disk later but updates the in-memory preferences at once, so a
		// following loadArray already sees the new value.
		SettingsManager.getInstance().getPreferences()
				.edit()
				.putString( "pending_verifications", jsonArray.toString() )
				.apply();
	}

	/**
	 * Removes a pending purchase verification from the local store.
	 * This should be called when a purchase has been successfully verified.
	 * @param verification Purchase we need to remove
	 */
	static void removePending(PendingVerification verification)
	{
		Logger.logDebug("Removing pending verification: " + verification.toString());

		//Load all
		JSONArray jsonArray = loadArray();
		// Rebuilt from every stored entry not equal to verification, keeping each entry's original
		// JSON. Entries that are not JSON objects are dropped here.
		JSONArray filteredArr = new JSONArray();

		for ( int i = 0; i < jsonArray.length(); ++i )
		{
			try
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonObject != null)
				{
					if ( ! new PendingVerification(jsonObject).equals(verification) )
					{
						filteredArr.put( jsonArray.get(i) );
					}
				}
			}
			catch (JSONException jsonException)
			{
				Logger.logVerbose(jsonException);
			}
		}

		//Store back
		save(filteredArr);
	}

	/**
	 * Loads the pending verifications stored in shared preferences as a single JSONArray.
	 * @return JSONArray comprising all PendingVerifications
	 */
	private static JSONArray loadArray()
	{
		String pendingVerificationsString = SettingsManager.getInstance().getPreferences()
				.getString(
						"pending_verifications",
						null
				);
		JSONArray pendingVerificationsJson;
		// Stored text that fails to parse is treated as an empty list, and the next save
		// overwrites it.
		if( pendingVerificationsString == null )
		{
			// Nothing stored yet
			pendingVerificationsJson = new JSONArray();
		}
		else
		{
			try
			{
				pendingVerificationsJson = new JSONArray( pendingVerificationsString );
			}
			catch ( JSONException e )
			{
				e.printStackTrace();

				pendingVerificationsJson = new JSONArray();
			}
		}

		return pendingVerificationsJson;
	}
}
