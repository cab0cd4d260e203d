package com.valnomex.whitelabel.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import unnamed.PdfDocument;

/**
 * Stand-in for PdfiumCore, the native PDFium renderer (PdfiumAndroid's com.shockwave.pdfium
 * PdfiumCore, repackaged by the app), which cannot run here. It has only the members the app calls.
 * newDocument checks that the file it is given is a PDF and keeps its descriptor; the page tiles it
 * renders are filled plain white instead of with the page's content.
 */
public class PdfiumCore {

    private static long nextPointer = 1;

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor descriptor) throws IOException {
        byte[] header = new byte[5];
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        int read = 0;
        while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) break;
            read += n;
        }
        if (read < header.length || !"%PDF-".equals(new String(header, "US-ASCII"))) {
            descriptor.close();
            throw new IOException("Not a PDF file");
        }
        PdfDocument document = new PdfDocument();
        document.descriptor = descriptor;
        synchronized (PdfiumCore.class) {
            document.nativeDocumentPointer = nextPointer++;
        }
        return document;
    }

    /**
     * Opens the one page the app's files hold.
     */
    public long openPage(PdfDocument document, int pageIndex) {
        synchronized (document) {
            Long page = document.nativePagePointers.get(pageIndex);
            if (page == null) {
                page = document.nativeDocumentPointer * 1000 + pageIndex + 1;
                document.nativePagePointers.put(pageIndex, page);
            }
            return page;
        }
    }

    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        synchronized (document) {
            if (document.nativePagePointers.get(pageIndex) == null) {
                return;
            }
            bitmap.eraseColor(Color.WHITE);
        }
    }

    public void closeDocument(PdfDocument document) {
        synchronized (document) {
            document.nativePagePointers.clear();
            try {
                if (document.descriptor != null) {
                    document.descriptor.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
