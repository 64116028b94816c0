/*
 * Shows the image named by the "uriImage" extra, an animated gift link and a five-column grid of
 * share targets, and sends the image to the chosen target. initViews builds every view; the
 * adapter reports a grid position, which ClickCounter gates before onShareOptionSelected maps it
 * to a share method. The order of shareIcons and the switch cases must stay aligned, since both
 * use the same index. Targeted shares list ACTION_SEND handlers through the PackageManager and pin
 * the first matching component. Facebook and Twitter fall back to opening a web share URL, while
 * WhatsApp and Instagram show a toast instead.
 */
package com.zalratec.pip.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.zalratec.pip.adapter.ShareOptionAdapter;
import com.zalratec.pip.listener.ItemClickListener;
import com.zalratec.pip.utils.ClickCounter;
import com.zalratec.pip.utils.ConnectionUtils;
import com.zalratec.pip.utils.CrashHandler;
import com.pipcamera.alphaphoto.pipcamera_collagemaker.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareActivity extends ToolsActivity {

    /**
     * Set in initViews from the intent extra and read by every share method.
     */
    Uri imageUri;
    ImageView createdImageView , homeButton,giftView;
    /**
     * Index order is the switch order in onShareOptionSelected: 0 Facebook, 1 WhatsApp, 2
     * Instagram, 3 Twitter, 4 generic; a new icon needs a matching case.
     */
    int[] shareIcons = {
            R.drawable.ic_social_facebook,
            R.drawable.ic_social_whatsapp,
            R.drawable.ic_social_instagram,
            R.drawable.ic_social_twitter,
            R.drawable.ic_social_more};
    RecyclerView recyclerView;

    /**
     * The package is pinned, so when no such app is installed startActivity throws and the catch
     * turns that into a toast.
     */
    private void shareInstagram() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setPackage("com.instagram.android");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.err_instagram_not_installed), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareGeneric()
    {
        ConnectionUtils.shareImage(this, getString(R.string.txt_app_share_info), imageUri);
    }

    /**
     * Picks the first resolved handler whose package name contains "com.whatsapp" after
     * lower-casing, so a package such as "com.whatsapp.w4b" matches too.
     */
    private void shareWhatsapp()
    {

        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (imageUri != null) {

            // A wildcard type is used when a stream is attached; text-only shares use text/plain.
            share.setType("*/*");

            share.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            share.setType("text/plain");
        }
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info));

        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Queried before any component is set, so the list holds every app that accepts this send
        // intent.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : resInfos) {
            if (info.activityInfo.packageName.toLowerCase().contains("com.whatsapp")) {
                final ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                share.setComponent(componentName);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
                found = true;
                break;
            }
        }

        if (!found)
            Toast.makeText(this, getString(R.string.err_whatsapp_not_installed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Matches only the exact activity class name; if none resolves, a browser intent opens the web
     * tweet form with the share text.
     */
    private void shareTwitter()
    {
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        tweetIntent.setType("text/plain");
        tweetIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        tweetIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info));
        if(imageUri!=null)
            tweetIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        PackageManager packManager = getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  0);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if("com.twitter.android.PostActivity".equals(resolveInfo.activityInfo.name)){
                final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // setFlags overwrites the flags from the earlier setFlags call rather than adding
                // to them.
                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                tweetIntent.setComponent(componentName);
                tweetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(tweetIntent);
                resolved = true;
                break;
            }
        }
        if(!resolved){
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info));

            intent.setAction(Intent.ACTION_VIEW);
            // The text is URL-encoded, so "Hi there" becomes "Hi+there" in the query string.
            intent.setData(Uri.parse("https://twitter.com/intent/tweet?text="+encodeUrl(getString(R.string.txt_app_share_info))));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Encodes with UTF-8, which every Java platform supports, so the empty-string fallback should
     * not occur in practice.
     */
    private String encodeUrl(String text){
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TAG", "UTF-8 should always be supported", e);
            return "";
        }
    }

    /**
     * Picks the first resolved activity whose class name contains "facebook" in any case; if none,
     * it opens the web sharer URL with the encoded share text as its u parameter.
     */
    public void shareFacebook()
    {
        boolean resolved = false;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        if (imageUri != null) {

            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            share.setType("text/plain");
        }
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info));

        PackageManager packManager = getPackageManager();
        List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(share,  0);
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if(resolveInfo.activityInfo.name.toLowerCase().contains("facebook")){
                final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                share.addCategory(Intent.CATEGORY_LAUNCHER);
                // setFlags replaces any flags on this intent rather than adding to them.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                share.setComponent(componentName);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(share);
                resolved = true;
                break;
            }
        }
        if(!resolved){
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_app_share_info));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/sharer/sharer.php?u="+encodeUrl(getString(R.string.txt_app_share_info))));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Positions outside 0 to 4 fall through the switch and do nothing.
     */
    public void onShareOptionSelected(int position)
    {
        switch (position)
        {
            case 0:
                shareFacebook();
                break;
            case 1:
                shareWhatsapp();
                break;
            case 2:
                shareInstagram();
                break;
            case 3:
                shareTwitter();
                break;
            case 4:
                shareGeneric();
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        initViews();
        findViewById(R.id.ivHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation happens only inside the callback, so it waits until ClickCounter
                // calls onCounted for this key.
                ClickCounter.countClick("PREF_ON_HOME_CLICKS", 1, new ClickCounter.Callback() {
                    @Override
                    public void onCounted() {
                        goToMain();
                    }
                });
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen, but the item is still passed to super, and super's
        // result is returned.
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public void goToMain()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity in the task and finishes the activities
        // above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);

    }

    public void initViews()
    {
        createdImageView = (ImageView) findViewById(R.id.iv_create);
        homeButton = (ImageView) findViewById(R.id.ivHome);
        // Uses the same extra as the photo viewer; Uri.parse throws if it is absent.
        imageUri = Uri.parse(getIntent().getStringExtra("uriImage"));

        giftView = (ImageView)findViewById(R.id.iv_gift);
        // The layout must give this view an AnimationDrawable background, or the cast throws
        // ClassCastException.
        AnimationDrawable frameAnimation = (AnimationDrawable) giftView.getBackground();
        // Start the gift animation.
        frameAnimation.start();

        findViewById(R.id.iv_giftlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              openUrl(getString(R.string.txt_share_app_via_gift));
            }
        });

        setupBannerAd((AdView) findViewById(R.id.adView));

        // Glide decodes the image as a bitmap off the main thread and sets it on the view when
        // ready.
        Glide.with(this).asBitmap().load(imageUri).into(createdImageView);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerViewShare);
        RecyclerView.LayoutManager mLayoutManager= new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        ShareOptionAdapter adapter = new ShareOptionAdapter(this,shareIcons, new ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // The position is final so the callback can use it after ClickCounter decides to
                // proceed.
                ClickCounter.countClick("PREF_ON_SHARE_CLICKS", 2, new ClickCounter.Callback() {
                    @Override
                    public void onCounted() {
                        onShareOptionSelected(position);
                    }
                });
            }
        });
        // Five spans and five icons at the default span size of one put every option in a single
        // row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
}
