/*
 * Stand-in for the PDF viewer's DefaultScrollHandle (com.github.barteksc:android-pdf-viewer), which
 * no registry here serves. The stand-in viewer draws no pages, so there is nothing to scroll.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * A plain object, while the library's handle is a view.
 */
public class DefaultScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
