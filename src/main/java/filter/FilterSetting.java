package filter;

/**
 * A filter as the preview and commit steps read it (FilterCheckPreview.kt, FilterCommit.kt),
 * implemented by FilterParams. getThumbState 1 = preview file still to be written, and
 * getBrightness/getContrast/getSaturation/getGamma are the four tables passed by position to
 * HamProcessing.applyFilter and makeFilterPreview.
 */
public interface FilterSetting {
    int getUid();

    int getThumbState();

    int[] getBrightness();

    int[] getContrast();

    int[] getSaturation();

    int[] getGamma();
}
