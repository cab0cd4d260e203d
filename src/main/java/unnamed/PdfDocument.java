package unnamed;

import android.os.ParcelFileDescriptor;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * A PDF file opened by PdfiumCore: its descriptor, the native document pointer and the native
 * pointers of the pages opened so far, by page index.
 */
public class PdfDocument
{
	public ParcelFileDescriptor descriptor;
	public long nativeDocumentPointer;
	public final Map<Integer, Long> nativePagePointers = new ArrayMap<>();
}
