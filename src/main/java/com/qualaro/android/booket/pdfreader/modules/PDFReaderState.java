/*
 * Mutable view state for one reader session, seeded from PDFReaderOptions: toggles for zoom,
 * annotation, crop, night mode and the panel, the layout and scroll position, search progress, and
 * the current annotation tool and colour.
 */
package com.qualaro.android.booket.pdfreader.modules;

import java.io.Serializable;

public class PDFReaderState implements Serializable {

    public String bookToken;

    public boolean zoomEnable;
    public boolean annotationEnable;
    public boolean cropEnable;
    public boolean nightmodeEnable;
    public boolean panelIsOpen ;
    public boolean annotationDoneLoadingEnable;
    public boolean bookmarkLoadingEnable;
    public boolean bookmarkEnable;
    public boolean firstTimeInSearch;

    public String searchText;
    public int layoutState ;
    public int currentEBookPage ;
    public int currentEBookPageScrollY ;
    public int annotationSelectedColor ;
    public int currentSearchPage ;
    public int currentSearchPageIndex ;
    public int currentSearchIndex ;
    public int searchTotalCount ;

    public String filterType;
    public String annotationType;
    public String annotationText;

    /**
     * Search indices start at -1 to mean no hit is selected yet, with a total of zero. layoutState
     * starts at 1, page and scroll at 0, filterType at none and annotationType at highlight.
     */
    public PDFReaderState(PDFReaderOptions options) {
        this.bookToken = options.getBookToken();
        this.searchText = options.getSearch();

        this.zoomEnable = false;
        this.annotationEnable = false;
        this.cropEnable = false;
        this.nightmodeEnable = false;
        this.panelIsOpen = true;
        this.annotationDoneLoadingEnable = false;
        this.bookmarkLoadingEnable = false;
        this.bookmarkEnable = false;
        this.firstTimeInSearch = true;

        this.layoutState = 1;
        this.currentEBookPage = 0;
        this.currentEBookPageScrollY = 0;
        this.annotationSelectedColor = 0;

        this.currentSearchPage = -1;
        this.currentSearchPageIndex = -1;
        this.currentSearchIndex = -1;
        this.searchTotalCount = 0;

        this.filterType = "none";
        this.annotationType = "highlight";

        this.annotationText = null;

    }

    /**
     * Resets transient UI and search state to the constructor's values but keeps bookToken,
     * searchText, crop and night mode, the current page and scroll, the selected colour and the
     * annotation type, so the reader stays at the same place with the same display settings.
     */
    public void mellowReset() {
        this.zoomEnable = false;
        this.annotationEnable = false;
        this.panelIsOpen = true;
        this.annotationDoneLoadingEnable = false;
        this.bookmarkLoadingEnable = false;
        this.bookmarkEnable = false;
        this.firstTimeInSearch = true;

        this.layoutState = 1;
        this.currentSearchPage = -1;
        this.currentSearchPageIndex = -1;
        this.currentSearchIndex = -1;
        this.searchTotalCount = 0;

        this.filterType = "none";

        this.annotationText = null;
    }
}
