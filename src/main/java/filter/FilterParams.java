package filter;

/**
 * One item of the filter strip. uid 1 is "no filter", uids below 3000 are table filters, uids
 * from 3000 are FilterEngine presets. Thumb state: 1 = preview file still to be written, 0 =
 * thumbPath set, 2 = the item the forward button scrolls to.
 *
 * The four tables are 256-entry lookup tables, passed by position to
 * HamProcessing.applyFilter(src, dst, ytable, ytableSoftLight, uvPointTableY, uvPointTableUV):
 * brightness = the luma curve, contrast = a second luma curve applied after it, saturation = the
 * chroma gain by luma in 1/256 (256 = unchanged), gamma = the U/V curve (128 neutral).
 */
public class FilterParams implements FilterSetting {
    private final int uid;
    private final String name;
    private int thumbState;
    private String thumbPath;
    private final int[] brightness;
    private final int[] contrast;
    private final int[] saturation;
    private final int[] gamma;

    public FilterParams(int uid, String name, int thumbState, int[] brightness, int[] contrast,
                        int[] saturation, int[] gamma) {
        this.uid = uid;
        this.name = name;
        this.thumbState = thumbState;
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.gamma = gamma;
    }

    @Override
    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getThumbState() {
        return thumbState;
    }

    public void setThumbState(int thumbState) {
        this.thumbState = thumbState;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    @Override
    public int[] getBrightness() {
        return brightness;
    }

    @Override
    public int[] getContrast() {
        return contrast;
    }

    @Override
    public int[] getSaturation() {
        return saturation;
    }

    @Override
    public int[] getGamma() {
        return gamma;
    }
}
