/*
 * Shows the consent page in a full-screen, non-cancelable dialog and records the user's choice.
 * onCreate sets margins from the current activity's requested orientation, wires both buttons to
 * handleChoice, and loads a page whose address is built from GdprConfig, revealing the WebView
 * once loading finishes. handleChoice saves and broadcasts the choice through PluginCore, then
 * clears dialogShowing and dismisses. The shared dialogShowing flag keeps PluginCore's delayed
 * fallback from notifying while the dialog is up.
 */
package com.zenratra.core.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenratra.core.R;
import com.zenratra.utils.DLog;
import com.zenratra.utils.DeviceUtils;

public class ProtocolDialog extends Dialog {

    private WebView webView;
    private View progressBar;

    public ProtocolDialog(Context context) {
        super(context);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zenratra_protocol_dialog);
        //设置margin
        int dip2H = 32;
        int dip2W = 24;
        // Example: landscape gives 32 dp side and 24 dp top and bottom margins, portrait the
        // reverse, and any other orientation or no activity 24 dp all round.
        Activity activity = PluginCore.currentActivity;
        if(null != activity) {
            int orientation = activity.getRequestedOrientation();
            switch(orientation){
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    dip2H = 24;
                    dip2W = 32;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    dip2H = 32;
                    dip2W = 24;
                    break;
                default:
                    dip2H = 24;
                    dip2W = 24;
                    break;
            }
        }else{
            dip2H = 24;
            dip2W = 24;
        }

        // Converted to pixels for the screen density; one value serves both sides, the other top
        // and bottom.
        int w = DeviceUtils.dip2px(getContext(), dip2W);
        int h = DeviceUtils.dip2px(getContext(), dip2H);
        LinearLayout layout = findViewById(R.id.zenratra_rootView);
        // The cast requires the root view's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        p.setMargins(w, h, w, h);

        progressBar = findViewById(R.id.zenratra_progressbar);
        View disagreeButton = findViewById(R.id.zenratra_disagree);
        View agreeButton = findViewById(R.id.zenratra_agree);

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProtocolDialog.this.handleChoice(false);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProtocolDialog.this.handleChoice(true);
            }
        });

        webView = findViewById(R.id.zenratra_webView);
        webView.setWebViewClient(new WebViewClient() {
            // The progress bar is swapped for the WebView only when the page finishes, so the page
            // stays hidden while loading.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.WHITE);
        String url = "https://img." + GdprConfig.serverDomain + "/res/gdpr/" + GdprConfig.gdprPage + ".html";
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        // Not cancelable, so back presses and outside taps do not close it; the buttons are the
        // way out.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set on creation so PluginCore's delayed fallback skips its own notification.
        PluginCore.dialogShowing = true;
    }

    public void show() {
        super.show();
        // Applied after super.show(), once the window exists, so the dialog fills the screen.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(attributes);
    }

    public void handleChoice(boolean agree) {
        try {
            //非欧盟渠道弹窗自动隐藏即可
            if(GdprConfig.gdprRequired && GdprConfig.isEu == 0){
                // When consent is required but isEu is 0, the dialog just closes: nothing is
                // stored or notified and confirmedGdpr keeps its value.
                PluginCore.dialogShowing = false;
                dismiss();
                return;
            }
            // The choice is written to the cache before callbacks run, as in
            // PluginCore.setConsent.
            GdprConfig.agreePolicy = agree;
            AppInitializer.cache.putBoolean("agree_policy", GdprConfig.agreePolicy);
            GdprConfig.confirmedGdpr = true;
            AppInitializer.cache.putBoolean("confirm_gdpr", GdprConfig.confirmedGdpr);
            if (agree) {
                PluginCore.notifyAgree();
            } else {
                PluginCore.notifyDisagree();
            }
            // 确认后回调
            if(GdprConfig.notifyOnConsent && null != PluginCore.initCallback){
                PluginCore.initCallback.onCall();
            }
            if (DLog.isDebug()) {
                DLog.d("gdpr set confirm_gdpr=" + GdprConfig.confirmedGdpr + ",agree=" + GdprConfig.agreePolicy);
            }
            // Cleared just before dismiss; if anything above throws, the catch leaves
            // dialogShowing true and the dialog open.
            PluginCore.dialogShowing = false;
            dismiss();
        } catch (Exception e) {
            DLog.e(e);
        }
    }

}
