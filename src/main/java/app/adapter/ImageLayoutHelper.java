/*
 * Sizes an image view and the views around it inside list rows, and prepares HTML text for
 * display. applyImageLayout reads the source size from the image's tag string and picks either a
 * full-width size or a size fitted into a box beside an info layout. It then writes the tag back
 * through buildSizeTag, so a later call reads the same values. toUnderlineFreeSpannable turns HTML
 * into a Spannable whose links are drawn without underline.
 */
package app.adapter;

import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Element;
import app.text.TextUtils2;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;

public class ImageLayoutHelper extends ArrayAdapter {

    protected ImageLayoutHelper() {
        super(null,0);
    }

    /**
     * Does nothing unless img and imgHolderLayout are both non-null. isImage selects the
     * full-width layout. Otherwise the image is fitted into a box twice baseHeight high and twice
     * that wide, then shrunk again to fit beside layoutInfo when it is given.
     */
    public static void applyImageLayout(ImageView img, LinearLayout imgHolderLayout, TextView tv, LinearLayout layoutInfo, boolean isImage, BaseActivity ctx, int paddingLeft, boolean isHeightSpecList)
    {
        if ((img != null)&&(imgHolderLayout != null)) {
            // y1 and y2 are the source width and height. They stay 0 without a tag, which selects
            // the fallback sizes below, and diw then stays -1.
            int y1=0,y2=0; int diw=-1;
            img.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams imgPrm =(LinearLayout.LayoutParams) img.getLayoutParams();
            if (imgPrm == null)
            {
                imgPrm =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            String st = (String)img.getTag();
            if (st != null)
            {
                // tag format: aow=<width>;aoh=<height>;diw=<value>
                TextUtils2.StringScanner ss = new TextUtils2.StringScanner(st);
                String sst = ss.readUntilString(";").replace("aow=","");
                y1 = TextUtils2.parseIntOrDefault(sst,0);
                sst = ss.readUntilString(";").replace("aoh=","");
                y2 = TextUtils2.parseIntOrDefault(sst,0);

                sst = ss.readUntilString(";").replace("diw=","");
                diw = TextUtils2.parseIntOrDefault(sst,-1);
            }
            int nw = 0; int nh =0;
            int mmffPadding = 0;
            float screenWidth = ctx.getDisplaySize().x;

            if (isImage)
            {
                mmffPadding = TextScaler.dpToPx(5,ctx);
                imgHolderLayout.setPadding(0,0,0, mmffPadding);
                if ((y1>0)&&(y2>0)) {
                    // scale to full screen width keeping the aspect ratio
                    float dw = screenWidth / (float) y1 * (float) y2;
                    // Example: a screen width of 1080 and a 540x300 source give height
                    // 1080/540*300 = 600 and width 1080.
                    imgPrm.height = (int) dw;
                    imgPrm.width = (int) screenWidth;
                }
                else
                {
                    imgPrm.height=ViewGroup.LayoutParams.WRAP_CONTENT;
                    imgPrm.width=ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
            else {
                mmffPadding = paddingLeft;
                imgHolderLayout.setPadding(mmffPadding,TextScaler.dpToPx(5,ctx),TextScaler.dpToPx(10,ctx),TextScaler.dpToPx(5,ctx));
                // With baseHeight 50, ps is 100, so the default box is 200 wide by 100 high.
                int ps = ImageUtils.getInstance().baseHeight*2;
                nh = ps;
                nw = ps * 2;
                if ((y1 > 0)&&(y2 > 0))
                {
                    // A source smaller than the box on both sides keeps its own size and is not
                    // enlarged.
                    if ((y2 < ps)&&(y1<nw)) {
                        nh = y2;
                        nw = y1;
                    }
                    else
                    {
                        // dw is the width at height ps. With ps 100, a 400x300 source gives dw
                        // 133, which is under 200, so the image becomes 133x100. An 800x200 source
                        // gives dw 400, so the width stays 200 and the height becomes 200/800*200
                        // = 50.
                        float dw = (float) ps / (float) y2 * (float) y1;
                        if (dw < nw)
                        {
                            nh=ps;
                            nw = (int)dw;
                        }
                        else
                        {
                            nh = (int) ((float) nw / (float) y1 * (float) y2);
                        }
                    }
                }
                if (layoutInfo != null) {
                    // shrink the image to fit beside the info layout
                    int mlinfo = TextScaler.dpToPx(15, ctx);
                    int mlimg = paddingLeft;
                    // The room left is the screen width minus the image's left padding, a 15dp gap
                    // and the info layout's measured width.
                    int ww = (int) screenWidth - mlimg - mlinfo;
                    layoutInfo.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int xx = layoutInfo.getMeasuredWidth();
                    ww-=xx;
                    // dw is taken from the current height-to-width ratio before nw changes, so the
                    // shrink keeps the aspect ratio.
                    float dw = (float)nh/(float)nw * (float)ww;
                    if (nw > ww) {
                        nw = ww;
                        nh = (int) dw;
                    }
                }

                imgPrm.height = nh;
                imgPrm.width = nw;
            }
            imgPrm.setMargins(0,0,0,0);

            img.setLayoutParams(imgPrm);

            // Rewrites the same three fields the parsing above reads, plus a large flag. With no
            // tag at the start, the tag becomes aow=0;aoh=0;diw=-1 followed by the flag.
            img.setTag(ImageLayoutHelper.buildSizeTag(y1, y2, diw, isImage));

            int showCaption = View.GONE;
            // The caption shows only in the boxed layout, and only when tv's tag is non-null; that
            // tag must be an Element or null for the cast to pass. This visibility goes to
            // layoutInfo, while tv follows isHeightSpecList.
            if ((!isImage) && (tv != null)&&((Element) tv.getTag()!=null))
            {
                showCaption = View.VISIBLE;
            }
            if (tv != null) {
                tv.setVisibility(isHeightSpecList ? View.VISIBLE : View.GONE);

            }
            if (layoutInfo != null) {
                layoutInfo.setVisibility(showCaption);
            }
        }
    }
    /**
     * Null input yields an empty Spannable. Each URLSpan stays in place, and a span that clears
     * the underline flag when drawn is added over the same range.
     */
    public static Spannable toUnderlineFreeSpannable(String html) {
        if (html == null)
            return (Spannable)Html.fromHtml("");
        final Spannable spannable = (Spannable)Html.fromHtml(html);
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (final URLSpan origUrlSpan : urlSpans) {
            spannable.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, spannable.getSpanStart(origUrlSpan), spannable.getSpanEnd(origUrlSpan), 0);
        }
        return spannable;
    }
    /**
     * Example: 540, 300, -1, true gives aow=540;aoh=300;diw=-1;large=true.
     */
    public static String buildSizeTag(int w, int h,int orgWidth, boolean isBigList)
    {
        return(String.format("aow=%d;aoh=%d;diw=%d;large=%s", w, h, orgWidth,isBigList ? "true" : "false"));
    }
}
