package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Makes the magazine grid adapter of a category gallery for the given context.
 */
public class MagazineAdapterFactory {

	private final Context context;

	private MagazineAdapterFactory(Context context) {
		this.context = context;
	}

	public static MagazineAdapterFactory create(Context context) {
		return new MagazineAdapterFactory(context);
	}

	public MagazineAdapter createAdapter(Runnable lastItemCallback) {
		return new MagazineAdapter(context instanceof Activity ? (Activity) context : null, lastItemCallback);
	}
}
