package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.contacts.TechInfoClickHandler;
import app.ui.CheckPasswordDialog;
import app.model.ElementFactory;

/** Technical information screen: the server in use, clear ini, font test (behind its password), send log or screenshot. */
public class TechInfoActivity extends BaseActivity {
    private TechInfoClickHandler clickHandler;

    /** The diagnostics password, when the server's settings hold one; no password means the check never passes. */
    public static String buildInfoString() {
        String code = ElementFactory.getStoredString("RVS_SETTINGS_TYPE", "TECH_INFO_CODE", "");
        return code != null && code.trim().length() > 0 ? code.trim() : null;
    }

    private TextView button(int id, String caption) {
        TextView tv = new TextView(this);
        tv.setId(id);
        tv.setText(caption);
        tv.setTextColor(Color.BLACK);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8f);
        bg.setColor(Color.LTGRAY);
        tv.setBackground(bg);
        return tv;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        TextView clearIni = button(R.id.activityTechInfoClearIni, "Очистить ini");
        TextView fontTest = button(R.id.activityTechInfoFontTest, "Тест шрифтов");
        TextView sendLog = button(R.id.activityTechInfoSendLog, "Отправить лог");
        TextView screenshot = button(R.id.activityTechInfoSendScreenshot, "Отправить снимок экрана");
        TextView[] views = {title, fontTest, clearIni, sendLog, screenshot};
        for (TextView v : views) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, pad / 2, 0, pad / 2);
            root.addView(v, lp);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        setScreenTitle("Техническая информация");

        clickHandler = new TechInfoClickHandler(this, new TechInfoClickHandler.FontTestListener() {
            @Override
            public void onFontTest() {
                // the font test stays behind the same code check as on the About screen
                CheckPasswordDialog.showCheckPasswordDialog(TechInfoActivity.this, new CheckPasswordDialog.PasswordVerifier() {
                    @Override
                    public int verify(String input) {
                        if (input == null || input.trim().length() == 0) {
                            return 0;
                        }
                        return input.equals(buildInfoString()) ? 2 : 1;
                    }
                }, new CheckPasswordDialog.ActionCallback() {
                    @Override
                    public void onAction(int code) {
                        if (code == 0) {
                            startActivityLogged(TechInfoActivity.this, new Intent(TechInfoActivity.this, FontTestActivity.class), "tia:font_test");
                        }
                    }
                });
            }
        });
        clickHandler.bindViews(title, fontTest, clearIni, sendLog, screenshot);
        clearIni.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public String getScreenName() {
        return "TechInfoActivity";
    }
}
