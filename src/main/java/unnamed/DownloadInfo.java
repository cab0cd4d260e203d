package unnamed;

import android.os.ParcelFileDescriptor;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * pageSizes is final, so only its contents change. ArrayMap keeps small maps compact.
 */
public class DownloadInfo
{
	public ParcelFileDescriptor descriptor;
	public long size;
	public final Map<Integer, Long> pageSizes = new ArrayMap<>();
}
