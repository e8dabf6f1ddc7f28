/*
 * Shows one promoted app from an AppInfo list. showAd inflates it as a row into a caller's
 * LinearLayout, and the static startBanner starts a BannerActivity with the app's icon URL, market
 * URI and title as extras. In showAd the whole container is clickable: a click first reports to
 * the optional AdClickListener and then opens the market URI through IntentUtil. Both paths show
 * the first list element after an in-place shuffle, so they can change the caller's list order.
 */
package com.velvitia.face.paste.moreapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.velvitia.base.moreapp.AppInfo;
import com.velvitia.base.ui.BannerActivity;
import com.velvitia.base.util.DebugLog;
import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.IntentUtil;
import com.velvitia.face.paste.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoreAppView {

    static final String APP_TAG = "pbapp";

    Activity activity;
    Context context;
    LayoutInflater inflater = null;

    AdClickListener listener = null;

    public MoreAppView(Context con, Activity act){
        context = con;
        activity = act;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadIcon(final ImageView imgView, String url){
        // With a null URL no load starts, so the image view keeps its current drawable.
        if(url == null) return;

        // the signature changes daily so the cached icon is refreshed once a day
        String signKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        ObjectKey key = new ObjectKey(signKey);

        Glide.with(context)
                .asDrawable()
                .load(url)
                .signature(key)
                .into(imgView);
    }

    static void openMarketFrom(MoreAppView view, String marketUri){
        view.openMarket(marketUri);
    }

    /**
     * Any choiceMode other than 1 keeps the list order, so the current first element is shown;
     * mode 1 reorders the caller's list.
     */
    public static void startBanner(Activity activity, Context context, List<AppInfo> appList, int choiceMode){
        if(appList == null || appList.size() == 0) return;

        // mode 1 picks a random app
        if(choiceMode == 1){
            Collections.shuffle(appList);
        }

        if(appList.size() > 0){
            AppInfo appInfo = appList.get(0);
            Intent intent = new Intent(context, BannerActivity.class);
            intent.putExtra("icon_path", appInfo.iconUrl);
            intent.putExtra("market_uri", appInfo.marketUri);
            intent.putExtra("market_title", appInfo.title);
            activity.startActivity(intent);
        }
    }

    private void openMarket(String marketUri){
        IntentUtil.startMarket(activity, marketUri);
    }

    public void setListener(AdClickListener lis){
        listener = lis;
    }

    /**
     * Returns false without touching the container when the list is null or empty; otherwise it
     * replaces the container's children and returns true.
     */
    public boolean showAd(LinearLayout container, List<AppInfo> appList, String pkgName){
        if(appList == null || appList.size() == 0 ) return false;

        container.removeAllViews();

        Collections.shuffle(appList);

        final AppInfo appInfo = appList.get(0);

        // The listener field is read at click time, so a setListener call made after showAd still
        // takes effect.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdClicked(APP_TAG, appInfo.title, appInfo.marketUri);
                }
                openMarketFrom(MoreAppView.this, appInfo.marketUri);
            }
        });

        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the container's whole subtree.
        LinearLayout moreLayout = (LinearLayout) inflater.inflate(R.layout.moreapp_more, container, true);

        ((TextView)moreLayout.findViewById(R.id.moreapp_from_text)).setText("(AD) " + pkgName);
        ImageView imgView = (ImageView)moreLayout.findViewById(R.id.moreapp_marketicon);

        // The icon is forced to a 64 dp square with 7 dp left and right margins, converted to
        // pixels for the screen density.
        int imgSize = DensityUtil.dpToPx(context, 64);
        int sideMargin = DensityUtil.dpToPx(context, 7);
        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(imgSize, imgSize);
        imgParam.setMargins(sideMargin, 0, sideMargin, 0);

        imgView.setLayoutParams(imgParam);

        loadIcon(imgView, appInfo.iconUrl);

        TextView txtView = (TextView)moreLayout.findViewById(R.id.moreapp_marketname);
        txtView.setText(appInfo.title);

        DebugLog.log("found index : " + 0);

        return true;
    }
}
