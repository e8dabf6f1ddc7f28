package filter;

/**
 * A filter as the preview and commit steps read it (FilterCheckPreview.kt, FilterCommit.kt): the
 * same object as FilterParams under other names. getId is the uid, getEnabled is the thumb state
 * (1 = preview file still to be written), and getType/getValue/getOption/getExtra are the four
 * tables passed by position to HamProcessing.applyFilter and makeFilterPreview.
 */
public interface FilterSetting {
    int getId();

    int getEnabled();

    int[] getType();

    int[] getValue();

    int[] getOption();

    int[] getExtra();
}
