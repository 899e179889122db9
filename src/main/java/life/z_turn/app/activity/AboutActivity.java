/*
 * Shows the app's about screen: a header image stretched across the screen width in a 16:9 band
 * and loaded by Picasso, the installed version name, and five rows whose clicks all go to the
 * single onClick below. Two rows copy a QQ number to the clipboard. Two open dialogs that hand off
 * to the dialer, a mail app or a browser. One opens the app's own market listing. The toolbar's
 * home button closes the screen.
 */
package life.z_turn.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.ToastUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the installed version with a "v" prefix; it is set once in initView and hidden if the
     * package lookup fails.
     */
    private TextView mTextAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initView, because its findViewById calls would otherwise
        // find no views.
        setContentView(R.layout.activity_about);
        setupToolbar();
        initView();
    }

    private void initView() {
        int displayWidthPixels = DisplayUtil.getDisplayWidthPixels(this);
        // The height keeps a 16:9 ratio to the full display width using integer math, so a
        // 1080-pixel width gives 9*1080/16 = 607 (607.5 truncated).
        int imgHeight = 9 * displayWidthPixels / 16;
        ImageView imgAboutImage = (ImageView) findViewById(R.id.img_about_image);
        // The cast requires the image's parent in the layout to be a FrameLayout; any other parent
        // type throws ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imgAboutImage.getLayoutParams();
        layoutParams.width = displayWidthPixels;
        layoutParams.height = imgHeight;
        imgAboutImage.setLayoutParams(layoutParams);
        // The 16:9 placeholder fills the sized view until the download finishes, so the band does
        // not jump in size.
        Picasso.with(this).load("http://cdn.example/about_img.jpg").placeholder(R.drawable.default_img_16_9).into(imgAboutImage);

        mTextAppVersion = (TextView) findViewById(R.id.text_app_version);

        // All five rows share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.llayout_product_communication).setOnClickListener(this);
        findViewById(R.id.llayout_contact_us).setOnClickListener(this);
        findViewById(R.id.llayout_market_cooperation).setOnClickListener(this);
        findViewById(R.id.llayout_join_us).setOnClickListener(this);
        findViewById(R.id.llayout_support_us).setOnClickListener(this);

        PackageManager packageManager = getPackageManager();
        try {
            // Flag 0 asks for no extra package data, since only versionName is read; a version
            // name of "1.2" is shown as "v1.2".
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            mTextAppVersion.setText("v" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of its own package fails, the version line is removed instead of being
            // left blank.
            mTextAppVersion.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean needCallParent = true;

        // The toolbar home arrow finishes the activity and consumes the event; every other item is
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            needCallParent = false;
        }

        return needCallParent ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onClick(View v) {
        // The clipboard is fetched on every click, but only the two copy cases use it.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        switch (v.getId()) {
            case R.id.llayout_product_communication:
                // The clip label is the "QQ group number" string and the content is the group
                // number itself; a toast confirms the copy.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.qq_group_number), getString(R.string.product_communication_qq_group_number)));
                ToastUtil.show(AboutActivity.this, R.string.qq_group_number_has_been_copied);
                break;

            case R.id.llayout_contact_us:
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.qq_number), getString(R.string.app_contact_qq_number)));
                ToastUtil.show(AboutActivity.this, R.string.qq_number_has_been_copied);
                break;

            case R.id.llayout_market_cooperation:
                AlertDialog.Builder marketCooperationBuilder = new AlertDialog.Builder(this);
                marketCooperationBuilder.setTitle(getString(R.string.market_cooperation));
                marketCooperationBuilder.setMessage(getString(R.string.market_cooperation_message));
                marketCooperationBuilder.setPositiveButton(getString(R.string.contact_us), new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records an analytics event through TCAgent, then uses ACTION_DIAL, which
                        // opens the dialer with the number filled in but does not place the call.
                        TCAgent.onEvent(AboutActivity.this, "点击关于页市场合作");
                       //调用打电话功能
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:12300000000"));
                        startActivity(phoneIntent);
                    }
                });
                marketCooperationBuilder.show();
                break;

            case R.id.llayout_join_us:
                AlertDialog.Builder joinUsBuilder = new AlertDialog.Builder(this);
                joinUsBuilder.setTitle(getString(R.string.join_us));
                joinUsBuilder.setMessage(getString(R.string.join_us_message));
                joinUsBuilder.setPositiveButton(getString(R.string.send_job_email), new DialogInterface.OnClickListener() {
                    //发送求职邮件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_SENDTO with a mailto URI lets only email apps answer. When none
                        // is installed, startActivity throws, and the catch shows a toast instead
                        // of crashing.
                        Intent data=new Intent(Intent.ACTION_SENDTO);
                        data.setData(Uri.parse("mailto:join@mail.example"));
                        try {
                            startActivity(data);
                        } catch (Exception e) {
                            ToastUtil.show(AboutActivity.this, "未安装邮件应用");
                        }
                    }
                });
                // The neutral button opens the recruitment web page in whatever app handles
                // ACTION_VIEW for http links.
                joinUsBuilder.setNeutralButton(getString(R.string.more_job_information), new DialogInterface.OnClickListener() {
                    //点击进入招聘页面
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("http://jobs.example/company.html");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                });
                joinUsBuilder.show();
                break;
            case R.id.llayout_support_us:
                //获取当前应用的包名
                CharSequence url="market://details?id=" + getPackageName();
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                try{
                    startActivity(intent);
                }catch (Exception e) {
                    ToastUtil.show(this, "未安装应用市场");
                }
                break;
        }
    }
}
