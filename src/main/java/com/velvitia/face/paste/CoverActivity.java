/*
 * Shows a two-page intro pager of LayoutChoiceFragment pages, with one bottom button and two dot
 * indicators. onCreate reads the from_infor extra, sets the layout and calls initViews. initViews
 * wires the button and installs the adapter and page listener. Selecting a page repaints the dots,
 * and scrolling relabels the button. A button click moves forward one page, or finishes the
 * activity from the last page.
 */
package com.velvitia.face.paste;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CoverActivity extends FragmentActivity implements View.OnClickListener {

  @Override
  public void onClick(View v) {
    // getCurrentPageNumber is one-based, so it is also the zero-based index of the next page. From
    // index 0 it returns 1, and setCurrentItem(1) moves to the second page. From index 1 it
    // returns 2, equal to PAGE_COUNT, and the activity finishes.
    final int currentPage = getCurrentPageNumber();

    switch (v.getId()) {
    case R.id.button_bottom_center:
      if (currentPage < PAGE_COUNT) {
        this.pager.setCurrentItem(currentPage, true);
      }
      if (currentPage >= PAGE_COUNT) {
        finish();
      }
      break;
    }

  }

  // Own members
  // ###########
  private class CoverPagerAdapter extends FragmentPagerAdapter {

    public CoverPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int i) {
      // Each fragment learns its variant from its position, 0 or 1. FragmentPagerAdapter calls
      // getItem only when it holds no fragment for that position yet.
      LayoutChoiceFragment fragment = new LayoutChoiceFragment();
      fragment.setLayoutVariant(i);
      return fragment;
    }

  }

  /**
   * The page listener calls these with CoverActivity.this, and they forward to the private
   * instance methods.
   */
  static void updateIndicators(CoverActivity cover, int page) {
    cover.updateIndicatorViews(page);
  }

  static void updateButtonLabel(CoverActivity cover, int page) {
    cover.updateButtonText(page);
  }

  private static final int PAGE_COUNT = 2;
  private ViewPager pager = null;
  private PagerAdapter pagerAdapter = null;
  /**
   * Stays false when the intent carries no FROM_INFOR_KEY extra.
   */
  boolean fromInfor = false;

  // Methods
  // #######

  private void initViews() {
    // 1. Move button
    findViewById(R.id.button_bottom_center).setOnClickListener(this);

    // 2. PageView
    this.pager = (ViewPager) findViewById(R.id.pager);
    this.pagerAdapter = new CoverPagerAdapter(getSupportFragmentManager());
    this.pager.setAdapter(this.pagerAdapter);

    this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageSelected(int position) {
        // update the page indicators
        CoverActivity.updateIndicators(CoverActivity.this, position);
      }

      @Override
      public void onPageScrolled(int page, float offset, int offsetPixels) {
        // onPageScrolled reports the index of the leftmost visible page, so the label can change
        // during a swipe before any page is selected.
        CoverActivity.updateButtonLabel(CoverActivity.this, page);
      }

    });

  }

  private int getCurrentPageNumber() {
    return this.pager.getCurrentItem() + 1;
  }

  /**
   * Both dots are reset to dot5 first, then one is set to dot6. Index 1 lights indicator2, and any
   * other index lights indicator1.
   */
  private void updateIndicatorViews(int page) {
    int idDeactived = R.drawable.dot5;
    int idActived = R.drawable.dot6;

    findViewById(R.id.indicator1).setBackgroundResource(idDeactived);
    findViewById(R.id.indicator2).setBackgroundResource(idDeactived);

    if (page == 1) {
      findViewById(R.id.indicator2).setBackgroundResource(idActived);
    } else {
      findViewById(R.id.indicator1).setBackgroundResource(idActived);
    }
  }

  /**
   * Index 1 shows the platform OK string and index 0 shows R.string.go. Indexes at or above
   * PAGE_COUNT leave the text unchanged.
   */
  private void updateButtonText(int page) {
    if (page < PAGE_COUNT) {
      if (page == 1) {
        ((TextView) findViewById(R.id.button_bottom_center)).setText(android.R.string.ok);
      } else {
        ((TextView) findViewById(R.id.button_bottom_center)).setText(R.string.go);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature has to come before setContentView, because the framework throws once
    // content has been added.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_cover);

    fromInfor = getIntent().getBooleanExtra(FROM_INFOR_KEY, false);

    initViews();
  }

  public static final String FROM_INFOR_KEY = "from_infor";
}
