package filter;

/** The filters whose previews FilterCheckPreview.kt writes: the adapter's list. */
public interface FilterList {
    int getCount();

    FilterSetting getItem(int index);
}
