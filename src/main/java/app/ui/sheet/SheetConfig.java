package app.ui.sheet;

/**
 * Settings of a sheet, as given to SheetBuilder.
 */
class SheetConfig {
    SlideUpSheet.SheetCallbacks callbacks;
    int peekHeight;
    boolean draggable = true;
    boolean dimBackground;
    boolean cancelable = true;
    SlideUpSheet.SheetState initialState = SlideUpSheet.SheetState.HIDDEN;
}
