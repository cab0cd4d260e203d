package unnamed;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.pdfium.PdfiumCore;
import com.valnomex.whitelabel.reader.renderer.PageView;

import java.io.File;

/**
 * Opens the local PDF of each page in the background. A page whose PDF is not on disk yet gets no
 * document (only its image is shown). The result goes to the page view on the main thread.
 */
public class PageLoadTask extends AsyncTask<Void, Void, PdfDocument[]> {

    private final Page firstPage;
    private final Page secondPage;
    private final PageView pageView;
    private final PdfiumCore pdfiumCore;

    private int errorPage;
    private Throwable error;

    public PageLoadTask(Page firstPage, Page secondPage, PageView pageView, PdfiumCore pdfiumCore) {
        this.firstPage = firstPage;
        this.secondPage = secondPage;
        this.pageView = pageView;
        this.pdfiumCore = pdfiumCore;
    }

    @Override
    protected PdfDocument[] doInBackground(Void... params) {
        PdfDocument[] documents = new PdfDocument[2];
        Page[] pages = {firstPage, secondPage};
        for (int i = 0; i < pages.length && !isCancelled(); i++) {
            if (pages[i] == null || TextUtils.isEmpty(pages[i].getPdf())) {
                continue;
            }
            File file = new File(pages[i].getPdf());
            if (!file.exists()) {
                continue;
            }
            try {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                documents[i] = pdfiumCore.newDocument(descriptor);
            } catch (Exception e) {
                errorPage = i;
                error = e;
                onCancelled(documents);
                return null;
            }
        }
        return documents;
    }

    @Override
    protected void onPostExecute(PdfDocument[] documents) {
        if (documents == null) {
            pageView.reportError(errorPage, error);
        } else {
            pageView.onPagesLoaded(documents[0], documents[1]);
        }
    }

    /**
     * Closes what was opened when the result is not delivered.
     */
    @Override
    protected void onCancelled(PdfDocument[] documents) {
        if (documents != null) {
            for (PdfDocument document : documents) {
                if (document != null) pdfiumCore.closeDocument(document);
            }
        }
    }
}
