/*
 * Draws one notification event into a recycled view holder and sends the user's reply. bind first
 * rebuilds the cached display data if isIncomplete says it is missing. It parses paramString by
 * eventType into tag-style intermediate strings (messageHtml, buttonsHtml, optionsHtml, noteHtml),
 * turns them into Spanned text, then shows one bottom section: quiz options, reply buttons or a
 * result note. Click handlers read their values back from view tags, call EventSender.sendEvent
 * and then setStatus, which clears the caches so the next bind rebuilds for the new status.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.apps.EventSender;
import app.contacts.FontSettingsPanel;
import app.model.ElementFactory;
import app.model.UserContact;
import app.text.TextUtils2;
import app.text.UrlParams;
import app.ui.DrawableSpan;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.R;

/**
 * Holds an event's raw fields plus lazily built display fields; the fields are public, so callers
 * can read and change them directly between binds.
 */
public class EventRenderer {
    // <editor-fold defaultstate="collapsed" desc="Поля">

    private View rootView = null;
    public int ownerId;
    public String eventType;
    /**
     * Sent with every status event and copied into each clickable view's tag so the click handler
     * can read it back.
     */
    public int lastIncrId;
    /**
     * Compared against the dialog's yes/no/ignore values to choose between a result note and
     * buttons; a value of 0 selects the new-event background.
     */
    public int status;
    /**
     * Read only through isImportant (6 and up) and isNeedAnswer (3 to 5).
     */
    public int importance;
    /**
     * Tag-style parameter source read through UrlParams; under the default event type it is shown
     * directly as HTML.
     */
    public String paramString;
    /**
     * Passed to TextUtils2.formatTimestampFlags to build the title text.
     */
    public int textId;
    public boolean isEnabled;
    public boolean flagged = false;
    public String sid = null;
    /**
     * Parsed only once, in the constructor, so later changes to paramString do not update it; a
     * positive value makes the whole content box send it on click.
     */
    public int leaveStatus;
    /**
     * Null means this section has not been built yet, while "" means it was built and is empty;
     * isIncomplete depends on this difference.
     */
    public String messageHtml = null;
    /**
     * Holds the button captions and values as tags: btn_* for the quiz OK button and
     * BTNYES_/BTNNO_/BTNIGNORE_* for the dialog.
     */
    public String buttonsHtml = null;
    public String noteHtml = null;
    /**
     * Holds rb_N_caption and rb_N_value tags for N from 1 to optionCount.
     */
    public String optionsHtml = null;
    /**
     * Starts as "" but reset sets it to null, which also makes isIncomplete true; a non-empty
     * value shows the change link under the note.
     */
    public String actionCaption = "";
    public Spanned messageText = null;
    public Spanned noteText = null;
    public Spanned actionText = null;
    /**
     * -1 means not computed yet and forces a rebuild; after a rebuild it is 0 for event types that
     * have no options.
     */
    public int optionCount = -1;
    /**
     * Measured size of the date text, kept across binds; -1 until measured, and reset returns it
     * to -1.
     */
    public int cachedWidth = -1;
    public int cachedHeight = -1;


    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Конструкторы">

    public EventRenderer(int ownerId, String paramString, String type, int lastIncrId, int status, int importance, int textId, boolean enabled, String sid)
    {
        super();
        this.ownerId = ownerId;
        this.paramString = paramString;
        this.eventType = type;
        this.lastIncrId = lastIncrId;
        this.status = status;
        this.importance = importance;
        this.textId = textId;
        this.isEnabled = enabled;
        // A missing key falls back to 0, which leaves the content box without a click listener.
        this.leaveStatus = UrlParams.getIntParam(this.paramString, "onmouseleavestatus", 0);
        this.sid = sid;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Методы">

    private int getBackgroundRes() {
        // Order of the checks gives priority: status 0 wins over importance, then important, then
        // need-answer only while status is 0 or 1. For example, importance 4 with status 2 gets
        // the default background.
        return status == 0 ? R.drawable.talvovan_notification_new
                : (isImportant() ? R.drawable.talvovan_notification_important_yellow
                : (isNeedAnswer() && (status <= 1) ? R.drawable.talvovan_notification_need_answer
                : R.drawable.talvovan_notification_default));
    }

    /**
     * Returns the fixed height that createButton stored in the layout params, or 0 when the button
     * or its params are absent.
     */
    private int getButtonHeight(Button button)
    {
        int result = 0;
        if (button != null)
        {
            LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams)button.getLayoutParams();
            if (buttonLP != null)
                result = buttonLP.height;
        }
        return result;
    }

    /**
     * Adds 5dp to the stored width to cover the right margin that createButton sets, so summed
     * widths include the spacing between buttons.
     */
    private int getButtonWidth(Button button, Context context)
    {
        // ширина вычисляется заранее (см. createButton)
        int result = 0;
        if (button != null)
        {
            LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams)button.getLayoutParams();
            if (buttonLP != null)
                result = buttonLP.width + TextScaler.dpToPx(5, context);
        }
        return result;
    }

    /**
     * Reuses the holder's button when one is given, otherwise creates a new one. Height is
     * measured from sizeCaption and width from the button's own caption, so passing the same
     * concatenated sizeCaption gives every dialog button the same height. buttonType 1 is green, 2
     * is red, 3 keeps a white fill with black text, and any other value is blue.
     */
    private Button createButton(Button button, int buttonValue, String buttonCaption, String sizeCaption, int buttonType, Context context)
    {
        if (button == null)
            button = new Button(context);
        // A null sid becomes "", and the click handler below rejects an empty sid, so such a
        // button sends nothing.
        button.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", buttonValue, lastIncrId, TextUtils2.defaultIfNull(sid, "")));
        button.setAllCaps(false);
        TextScaler.setTypefaceRecursive(button, context);
        button.setText(buttonCaption);
        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setBackgroundDrawable(null);

        button.setBackgroundResource(R.drawable.rounded_button_background);
        GradientDrawable drawable = (GradientDrawable) button.getBackground();
        // Copies the shared background through its constant state and mutates the copy, so
        // recolouring one button does not recolour other views that use the same resource.
        drawable = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
        String newColor = "#FFFFFF";
        switch (buttonType)
        {
            case 1:
                newColor = "#00B955";
                break;
            case 2:
                newColor = "#FC0000";
                break;
            // Case 3 leaves newColor white and only switches the text to black so it stays
            // readable.
            case 3:
                button.setTextColor(Color.parseColor("#000000"));
                break;
            default:
                newColor = "#007BBB";
                break;
        }
        drawable.setColor(Color.parseColor(newColor));
        DrawableUtils.setBackground(button, drawable);
        button.setIncludeFontPadding(false);
        Rect buttonBounds = new Rect();
        Paint buttonPaint = button.getPaint();
        // Uses the bounds height of sizeCaption for the button height, so a taller glyph in any
        // caption raises all buttons equally.
        buttonPaint.getTextBounds(sizeCaption, 0, sizeCaption.length(), buttonBounds);
        Rect textBounds = new Rect();
        buttonPaint.getTextBounds(button.getText().toString(), 0, button.getText().length(), textBounds);
        int paddingHorizontal = TextScaler.dpToPx(10, context);
        int paddingVertical = TextScaler.dpToPx(10, context);
        // Width is the text width plus 10dp and height is the sizeCaption height plus 10dp; with
        // 10dp equal to 20px, an 80px caption gives a 100px-wide button.
        ViewGroup.MarginLayoutParams buttonLP = new LinearLayout.LayoutParams(textBounds.width() + paddingHorizontal, buttonBounds.height() + paddingVertical);
        buttonLP.setMargins(0, 0, TextScaler.dpToPx(5, context), 0);
        button.setLayoutParams(buttonLP);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read from the tag rather than the fields because a radio button may
                // have rewritten the status part of this tag.
                if (view != null)
                {
                    String tag = view.getTag().toString();
                    int statusValue = UrlParams.getIntParam(tag, "status", -1001);
                    int lastIncrId = UrlParams.getIntParam(tag, "lastIncrId", -1001);
                    String sid = UrlParams.getStringParam(tag, "sid", null);
                    // -1001 marks a missing value; all three values must be present and sid
                    // non-empty before anything is sent.
                    if ((lastIncrId != -1001) && (statusValue != -1001) && (sid != null) && (sid.length() > 0))
                    {
                        EventSender.sendEvent(lastIncrId, statusValue, "");
                        // Updates the local status after sending; when the value changed this
                        // clears the caches, so the next bind shows the result for the new status.
                        setStatus(statusValue);
                    }
                }
            }
        });

        return button;
    }

    /**
     * The radio button's tag holds only its value. Clicking it rewrites the OK button's tag with
     * that value, so the OK click sends the chosen option. Before any option is picked, the OK
     * button keeps the btn_value that createButton gave it.
     */
    private RadioButton createRadioButton(int radioValue, String radioCaption, Context context, Button lastButton)
    {
        RadioButton result = new RadioButton(context);
        result.setTag(String.format("<status>%d</status>", radioValue));
        result.setAllCaps(false);
        TextScaler.setTypefaceRecursive(result, context);
        TextScaler.setTextSize(result, 15);
        result.setText(radioCaption);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null)
                {
                    String tag = view.getTag().toString();
                    int statusValue = UrlParams.getIntParam(tag, "status", -1001);
                    if (statusValue != -1001)
                    {
                        if (lastButton != null)
                            lastButton.setTag(String.format("<status>%d</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", statusValue, lastIncrId, TextUtils2.defaultIfNull(sid, "")));
                    }
                }
            }
        });
        return result;
    }

    /**
     * True when any section string or actionCaption is null or optionCount is negative; bind
     * rebuilds all derived data whenever this holds.
     */
    public boolean isIncomplete()
    {
        return (messageHtml == null) ||
                (buttonsHtml == null) ||
                (noteHtml == null) ||
                (optionsHtml == null) ||
                (actionCaption == null) ||
                (optionCount < 0);
    }

    /**
     * Clears only derived state, leaving the raw event fields alone, so the next bind rebuilds
     * everything from paramString and status, including a new measurement of the date text.
     */
    public void reset()
    {
        messageHtml = null;
        buttonsHtml = null;
        noteHtml = null;
        optionsHtml = null;
        actionCaption = null;
        optionCount = -1;

        messageText = null;
        noteText = null;
        actionText = null;
        cachedWidth = -1;
        cachedHeight = -1;
    }

    /**
     * Does nothing for a null view; the text size comes from the user's message-date font setting.
     */
    public void bindTitle(TextView title, Context context)
    {
        if (title == null)
            return;
        title.setText(TextUtils2.formatTimestampFlags(textId, false, true));
        TextScaler.setTypefaceRecursive(title, context);
        TextScaler.setTextSize(title, FontSettingsPanel.getMessagesDateSize());
    }

    /**
     * Fills the holder for this event. width is the available row width in pixels and is used only
     * to decide whether the dialog buttons fit on one row.
     */
    public void bind(Context context, NotificationAdapter.NotificationViewHolder holder, final int width)
    {
      // Without a content box there is nothing to lay out, so the holder is left untouched.
      if ((holder == null) || (holder.contentBox == null)) return;

      // Формирование окон
      LinearLayout contentBox = holder.contentBox;
      contentBox.setOrientation(LinearLayout.VERTICAL);
      int contentWidth = 0;
      int contentHeight = 0;

      // The cast assumes every background resource chosen by getBackgroundRes loads as a
      // nine-patch.
      NinePatchDrawable back_bg = (NinePatchDrawable) ImageUtils.loadDrawable(context, getBackgroundRes());
      DrawableUtils.setBackground(contentBox, back_bg);

      // paddings
      int paddingCommon = TextScaler.dpToPx(5, context);
      int paddingAll = paddingCommon * 2;
      int paddingLeft = paddingCommon * 2;
      int paddingRight = paddingCommon * 4;
      // Padding is 10dp on the left, 5dp on top, 20dp on the right and 10dp at the bottom; the
      // left and right values are used again below for maxWidth.
      contentBox.setPadding(paddingAll, paddingCommon, paddingRight, paddingAll);

      // Вычисление всяческих данных для отображения
      if (isIncomplete())
      {
        // Every section is set to "" and the count to 0 first, so each event type fills only what
        // it uses, and isIncomplete is false afterwards until reset.
        messageHtml = "";
        buttonsHtml = "";
        noteHtml = "";
        optionsHtml = "";
        actionCaption = "";
        optionCount = 0;
        messageText = null;
        noteText = null;

        String html = "";
        switch (eventType)
        {
          case "EVENT_HTMLTEXT":
            html = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">";
            html += UrlParams.getStringParam(paramString, "HTMLTEXT", "");
            html += "</BODY></HTML>";
            messageHtml = html;
            break;
          // A quiz has options and a single OK button; count defaults to 2.
          case "EVENT_QUIZ":
            html = "<HTML><HEAD><title>Опрос: </title></HEAD>";
            html += UrlParams.getStringParam(paramString, "qwest", "");
            html += "</BODY></HTML>";
            messageHtml = html;
            optionCount = UrlParams.getIntParam(paramString, "count", 2);
            StringBuilder optionsBuilder = new StringBuilder();
            // With count 3 this writes rb_1 to rb_3 with values 1, 2 and 3, taking the captions
            // from the rb1 to rb3 parameters.
            for(int i = 1; i <= optionCount; i++)
              optionsBuilder.append(String.format("<rb_%d_caption>%s</rb_%d_caption><rb_%d_value>%d</rb_%d_value>", i, UrlParams.getStringParam(paramString, "rb" + String.valueOf(i), ""), i, i, i, i));
            optionsHtml = optionsBuilder.toString();
            // The quiz button's value is fixed at 2.
            buttonsHtml = String.format("<btn_caption>%s</btn_caption><btn_value>%d</btn_value>", UrlParams.getStringParam(paramString, "button", ""), 2);
            break;
          case "EVENT_WORD":
            html = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">";
            html += UrlParams.getStringParam(paramString, "word", "");
            html += "</BODY></HTML>";
            messageHtml = html;
            break;
          case "EVENT_DIALOG_YESNO":
            html = "<HTML><BODY align=\"center\" face=\"Tahoma\" size=\"2\" color=\"#333\">";
            html += UrlParams.getStringParam(paramString, "DIALOGMSG", "");
            html += "</BODY></HTML>";
            messageHtml = html;
            // The result values come from a nested initvalues string, with defaults 2, 3 and -42.
            String initValues = UrlParams.getStringParam(paramString, "initvalues", "");
            int yesValue = UrlParams.getIntParam(initValues, "RESULT_YES_VALUE", 2);
            int noValue = UrlParams.getIntParam(initValues, "RESULT_NO_VALUE", 3);
            int ignoreValue = UrlParams.getIntParam(initValues, "RESULT_IGNORE_VALUE", -42);
            // A status that matches a result value shows a note instead of buttons. With the
            // defaults, status 3 shows RESULTNO, while status 1 matches none and shows the three
            // buttons.
            if (status == yesValue) {
                noteHtml = UrlParams.getStringParam(paramString, "RESULTYES", "");
            } else if (status == noValue) {
                noteHtml = UrlParams.getStringParam(paramString, "RESULTNO", "");
            } else if (status == ignoreValue) {
                noteHtml = "Вы проигнорировали  ";
                // Only the ignored result gets an action caption, which later becomes the change
                // link.
                actionCaption = "Изменить";
            } else {
                String yesCaption = UrlParams.getStringParam(paramString, "BTNYES", "");
                String noCaption = UrlParams.getStringParam(paramString, "BTNNO", "");
                String ignoreCaption = "Игнорировать";
                buttonsHtml = String.format("<BTNYES_CAPTION>%s</BTNYES_CAPTION><BTNYES_VALUE>%d</BTNYES_VALUE>" +
                                            "<BTNNO_CAPTION>%s</BTNNO_CAPTION><BTNNO_VALUE>%d</BTNNO_VALUE>" +
                                            "<BTNIGNORE_CAPTION>%s</BTNIGNORE_CAPTION><BTNIGNORE_VALUE>%d</BTNIGNORE_VALUE>",
                                            yesCaption, yesValue,
                                            noCaption, noValue,
                                            ignoreCaption, ignoreValue);
            }
            break;
          default:
            // Unknown event types show the raw parameter string as HTML.
            messageHtml = paramString;
            break;
        }

        messageText = Html.fromHtml(messageHtml);
        // noteText is built only when a note exists, and actionText only when there is also an
        // action caption.
        if (noteHtml.length() > 0)
        {
            noteText = Html.fromHtml("<i>" + noteHtml + "</i>");
            if (actionCaption.length() > 0)
                actionText = Html.fromHtml("<u><font color=\"#0000ff\">" + actionCaption + "</font></u>");
        }

        if (isImportant())
        {
            Drawable importantIcon = ImageUtils.getDrawableByRef("@drawable;vmg_forum_important_message");
            importantIcon = importantIcon.getConstantState().newDrawable().mutate();
            if (importantIcon != null)
            {
                int suggIconSize = (int)(TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesTextSize(), null) * 1.1F);
                importantIcon.setBounds(0, 0, suggIconSize, suggIconSize);
                // Two spaces are prepended and a DrawableSpan replaces the first one, so the icon
                // sits before the message with one space after it. The icon side is 1.1 times the
                // message text size; for example, 20px text gives a 22px icon.
                SpannableStringBuilder missedCallText = new SpannableStringBuilder("  ").append(messageText);
                missedCallText.setSpan(new DrawableSpan(importantIcon, false), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText = missedCallText;
            }
        }
      }

      // инициализация компоновки (макет)
      TextView defTimeText = holder.defTimeText;
      if (defTimeText != null) {
          bindTitle(defTimeText, context);
          // вычисление размеров timetext
          if ((cachedWidth < 0) || (cachedHeight < 0)) {
            defTimeText.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cachedWidth = defTimeText.getMeasuredWidth();
            cachedHeight = defTimeText.getMeasuredHeight();
          }
          contentWidth = cachedWidth;
          contentHeight = cachedHeight;
      }

      TextView notificationText = holder.notificationText;
      if (notificationText != null) {
        // Needed so links in the message Spanned respond to taps.
        notificationText.setMovementMethod(LinkMovementMethod.getInstance());
        notificationText.setText(messageText);
        notificationText.setLinkTextColor(Color.parseColor("#002880")); // ссылки
        notificationText.setLinksClickable(true);
        notificationText.setTextColor(Color.parseColor("#000000")); // Цвет текста
        TextScaler.setTypefaceRecursive(notificationText, context);
        TextScaler.setTextSize(notificationText, FontSettingsPanel.getMessagesTextSize());
        TextScaler.applyLineSpacing(notificationText, TextScaler.dpToPixelsValue(FontSettingsPanel.getMessagesLineSpacingSize(), context), true);
      }

      LinearLayout resultLayout = holder.resultLayout;
      View buttonsLayout = holder.buttonsLayout;
      LinearLayout buttonsTimeLayout = holder.buttonsTimeLayout;
      TextView resultText = holder.resultText;
      TextView resultChangeLink = holder.resultChangeLink;
      RadioGroup radioButtons = holder.radioButtons;
      boolean resultVisible = false;
      boolean buttonsVisible = false;
      boolean optionsVisible = false;
      // The three sections exclude each other in this order: options, then buttons, then note. A
      // quiz has both options and a button string, so it takes this first branch.
      if ((optionCount > 0) && (optionsHtml.length() > 0) && (buttonsHtml.length() > 0)) {
        String radioCaption = UrlParams.getStringParam(buttonsHtml, "btn_caption", "OK");
        Button radioOkButton = holder.radioOkButton;
        int okValue = UrlParams.getIntParam(buttonsHtml, "btn_value", 2);
        // The OK caption doubles as the size caption, so this button's height depends only on its
        // own text.
        radioOkButton = createButton(radioOkButton, okValue, radioCaption, radioCaption, 0, context);
        // The holder is recycled, so radio buttons from an earlier bind are removed before the new
        // ones are added.
        clearRadioButtons(radioButtons);
        for(int i=1; i<= optionCount; i++) {
          radioCaption = UrlParams.getStringParam(optionsHtml, "rb_" + String.valueOf(i) + "_caption", "");
          // If a value tag is missing, the option's index is used as its value.
          RadioButton radioOption = createRadioButton(UrlParams.getIntParam(optionsHtml, "rb_" + String.valueOf(i) + "_value", i), radioCaption, context, radioOkButton);
          radioButtons.addView(radioOption, (i-1));
        }
        optionsVisible = true;
      } else if ((buttonsHtml.length() > 0) && (buttonsLayout != null) && (buttonsTimeLayout != null)) {
        // maxWidth is the row width inside the padding; allButtonsSize also subtracts the date
        // width, because the date sits next to the buttons when they fit on one row.
        int maxWidth = width - paddingLeft - paddingRight;
        // Формирование кнопок
        bindTitle(holder.buttonsTimeText, context);
        // layout
        // кнопки
        String buttonCaption = UrlParams.getStringParam(buttonsHtml, "BTNYES_CAPTION", "");
        String buttonCaptionNo = UrlParams.getStringParam(buttonsHtml, "BTNNO_CAPTION", "");
        String buttonCaptionIgnore = UrlParams.getStringParam(buttonsHtml, "BTNIGNORE_CAPTION", "");
        Button buttonYes = holder.yesButton;
        int buttonValue = UrlParams.getIntParam(buttonsHtml, "BTNYES_VALUE", 2);
        int allButtonsSize = maxWidth - contentWidth;
        // Measuring all three heights from the joined captions gives the buttons one common
        // height.
        String sizeCaption = buttonCaption + buttonCaptionNo + buttonCaptionIgnore;
        buttonYes = createButton(buttonYes, buttonValue, buttonCaption, sizeCaption, 1, context);
        Button buttonNo = holder.noButton;
        int buttonValueNo = UrlParams.getIntParam(buttonsHtml, "BTNNO_VALUE", 3);
        buttonNo = createButton(buttonNo, buttonValueNo, buttonCaptionNo, sizeCaption, 2, context);
        buttonValue = UrlParams.getIntParam(buttonsHtml, "BTNIGNORE_VALUE", -42);
        Button buttonIgnore = holder.ignoreButton;
        buttonIgnore = createButton(buttonIgnore, buttonValue, buttonCaptionIgnore, sizeCaption, 3, context);
        int buttonWidthYes = getButtonWidth(buttonYes, context);
        int buttonsMaxHeight = maxButtonHeight(0, buttonYes);
        int buttonWidthNo = getButtonWidth(buttonNo, context);
        buttonsMaxHeight = maxButtonHeight(buttonsMaxHeight, buttonNo);
        int buttonWidthIgnore = getButtonWidth(buttonIgnore, context);
        buttonsMaxHeight = maxButtonHeight(buttonsMaxHeight, buttonIgnore);
        // The buttons do not fit beside the date, so rows are simulated with margins. When a
        // button does not fit, the next one gets a negative left margin equal to the current row
        // width and moves down by the row height plus 5dp. Example with maxWidth 300 and widths
        // 120, 110, 130: Yes ends at 120 and No at 230; Ignore would reach 360, so it is retried
        // with left -230 on the next row.
        if ((buttonWidthYes + buttonWidthNo + buttonWidthIgnore) > allButtonsSize)
        {
          int paddingLeftOffset = 0;
          int paddingTopOffset = 0;
          int currentWidth = 0;
          int currentHeight = 0;
          int buttonWidth = 0;
          // вынесем кнопки в массив, чтобы обобщить действия
          ArrayList<Button> buttons = new ArrayList<Button>();
          buttons.add(buttonYes);
          buttons.add(buttonNo);
          buttons.add(buttonIgnore);
          int offset = TextScaler.dpToPx(5, context);
          for(int i=0; i<buttons.size(); i++)
          {
            Button buttonCurrent = buttons.get(i);
            buttonWidth = getButtonWidth(buttonCurrent, context);
            int height = getButtonHeight(buttonCurrent);
            if (height > currentHeight)
              currentHeight = height;
            if ((currentWidth + buttonWidth) < maxWidth)
            {
              currentWidth += buttonWidth;
              setViewMargins(buttonCurrent, paddingLeftOffset, paddingTopOffset + offset);
            } else {
              // A button that is too wide even at the start of a row is placed anyway, and the
              // next button is shifted back by that button's width.
              if (currentWidth == 0) {
                setViewMargins(buttonCurrent, paddingLeftOffset, paddingTopOffset + offset);
                paddingLeftOffset = - buttonWidth;
              } else {
                paddingLeftOffset = -currentWidth;
                paddingTopOffset += currentHeight + offset;
                // Re-runs the same button after moving to the new row, when currentWidth has been
                // reset to 0.
                i--; // повторим последний цикл
              }
              currentHeight = 0;
              currentWidth = 0;
            }
          }
          // Places the date below the last row's offset and centres it against that row's height
          // relative to the measured date height.
          int timeTop = paddingTopOffset + offset + (currentHeight - contentHeight) / 2;
          int timeLeft;
          // If the last row is empty or already fills the space beside the date, the date drops
          // one more row and shifts back by the last button's width; otherwise it follows the
          // buttons directly.
          if ((currentWidth == 0) || (currentWidth >= allButtonsSize)) {
            timeTop = timeTop + offset + currentHeight;
            timeLeft = - buttonWidth;
          } else {
            timeLeft = 0;
          }
          setViewMargins(buttonsTimeLayout, timeLeft, timeTop);
        } else {
          // The single-row case: margins are zeroed to undo any offsets left on the recycled
          // buttons, and the date is centred. For example, 60px buttons and a 40px date give a
          // 10px top margin.
          buttonsLayout.setPadding(0, TextScaler.dpToPx(5, context), 0, 0);
          setViewMargins(buttonYes, 0, 0);
          setViewMargins(buttonNo, 0, 0);
          setViewMargins(buttonIgnore, 0, 0);
          setViewMargins(buttonsTimeLayout, 0, (buttonsMaxHeight - contentHeight) / 2);
        }
        buttonsVisible = true;

      } else if (noteHtml.length() > 0) {
        if (resultLayout != null)
        {
          // макет
          resultLayout.setOrientation(LinearLayout.HORIZONTAL);
          // The result row gets a weight of 1 so it takes the remaining width, with its note and
          // link centred.
          LinearLayout.LayoutParams buttonsTimeLP = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          buttonsTimeLP.weight = 1;
          resultLayout.setLayoutParams(buttonsTimeLP);
          resultLayout.setGravity(Gravity.CENTER);
          // текст действия
          if (resultText != null)
              resultText.setText(noteText);
          // заголовок действия
          if (resultChangeLink != null)
          {
            // Without an action caption the link is hidden, which also covers a recycled view that
            // showed a link before.
            if (actionCaption.length() <= 0)
              resultChangeLink.setVisibility(View.GONE);
            else {
              resultChangeLink.setVisibility(View.VISIBLE);
              resultChangeLink.setText(actionText);
              // The link sends status 1. With the default values this matches none of yes, no or
              // ignore, so after setStatus the next bind shows the dialog buttons again.
              resultChangeLink.setTag(String.format("<status>1</status><lastIncrId>%d</lastIncrId><sid>%s</sid>", lastIncrId, sid));
              resultChangeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (v != null)
                  {
                    String tag = v.getTag().toString();
                    int statusValue = UrlParams.getIntParam(tag, "status", -1001);
                    int lastIncrId = UrlParams.getIntParam(tag, "lastIncrId", -1001);
                    String sid = UrlParams.getStringParam(tag, "sid", null);
                    // Unlike the buttons, this check needs only a non-null sid, not a non-empty
                    // one.
                    if ((lastIncrId != -1001) && (statusValue != -1001) && (sid != null))
                    {
                      EventSender.sendEvent(lastIncrId, statusValue, "");
                      setStatus(statusValue);
                    }
                  }
                }
              });
            }
          }
          resultVisible = true;
        }
      }
      // Sections not chosen above are hidden so that a recycled holder shows only one of them.
      if (resultLayout != null)
        resultLayout.setVisibility(resultVisible ? View.VISIBLE : View.GONE);
      if (buttonsLayout != null)
        buttonsLayout.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
      LinearLayout defBottomLayout = holder.defBottomLayout;
      if (defBottomLayout != null)
        defBottomLayout.setOrientation(buttonsVisible || optionsVisible ? LinearLayout.VERTICAL: LinearLayout.HORIZONTAL);
      // The plain date text is hidden while buttons are shown, because the buttons branch places
      // its own date in buttonsTimeText.
      if (defTimeText != null)
        defTimeText.setVisibility(!buttonsVisible ? View.VISIBLE : View.GONE);
      if (radioButtons != null)
        radioButtons.setVisibility(optionsVisible ? View.VISIBLE : View.GONE);

      // Stops the box's children from taking focus, so focus stays on the content box itself.
      contentBox.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      int leaveStatusLocal = getLeaveStatus();
      View.OnClickListener listener = null;
      // A positive leave status makes the whole box send that status on click. Otherwise the tag
      // is cleared and a null listener removes any listener left on the recycled view.
      if (leaveStatusLocal > 0)
      {
        contentBox.setTag(String.format("<leavestatus>%d</leavestatus><lastIncrId>%d</lastIncrId><sid>%s</sid>", leaveStatusLocal, lastIncrId, sid));
        listener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (view != null)
            {
              String tag = view.getTag().toString();
              int statusValue = UrlParams.getIntParam(tag, "leavestatus", -1);
              int lastIncrId = UrlParams.getIntParam(tag, "lastIncrId", -1);
              String sid = UrlParams.getStringParam(tag, "sid", null);
              // -1 marks a missing value; both numbers must be zero or more and sid must be
              // non-empty before sending.
              if ((lastIncrId >= 0) && (statusValue >= 0) && (sid != null) && (sid.length() > 0))
              {
                EventSender.sendEvent(lastIncrId, statusValue, "");
                setStatus(statusValue);
              }
            }
          }
        };
      } else {
        contentBox.setTag("");
      }
      contentBox.setOnClickListener(listener);
    }

    /**
     * Returns the value parsed from onmouseleavestatus in the constructor.
     */
    public int getLeaveStatus()
    {
        int result = leaveStatus;
        return result;
    }

    /**
     * Looks up the owner element by ownerId in ElementFactory.elements and casts it to
     * UserContact; an id of 0 or less returns null without a lookup.
     */
    public UserContact getEvent()
    {
        UserContact result = null;
        if (ownerId > 0)
            result = (UserContact)ElementFactory.elements.getElement(ownerId);
        return result;
    }

    /**
     * Running maximum over button heights; a null button leaves maxValue as it is, so the calls
     * can be chained starting from 0.
     */
    public int maxButtonHeight(int maxValue, Button button)
    {
        int result = maxValue;
        if (button != null)
        {
            int current = getButtonHeight(button);
            if (current > result)
                result = current;
        }
        return result;
    }

    /**
     * Importance 6 and above is important; isNeedAnswer covers 3 to 5, so the two never overlap.
     */
    public boolean isImportant()
    {
        return (importance >= 6);
    }

    public boolean isNeedAnswer()
    {
        return (importance >= 3) && (importance < 6);
    }

    /**
     * Removes only RadioButton children and keeps any other views in the group. The index advances
     * only when a child is kept, because removing a child shifts the next one into the same index.
     */
    public void clearRadioButtons(RadioGroup group)
    {
        if (group == null)
            return;

      int index = 0;
      while(group.getChildCount() > index)
      {
        if (group.getChildAt(index) instanceof RadioButton)
          group.removeViewAt(index);
        else
          index++;
      }
    }

    /**
     * Changes only the left and top margins and keeps the right and bottom ones; setting the
     * params again makes the view apply them. Any exception, such as params that are not
     * LinearLayout params, is ignored and the view is left as it was.
     */
    public void setViewMargins(View view, int marginLeft, int marginTop)
    {
        if (view == null)
            return;
        try {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.setMargins(marginLeft, marginTop, lp.rightMargin, lp.bottomMargin);
                view.setLayoutParams(lp);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds happen only on an actual change: setting the same status keeps the cached text and
     * measurements.
     */
    public void setStatus(int newStatus)
    {
        if (status != newStatus)
        {
            status = newStatus;
            reset();
        }
    }

    /**
     * Sends the status without changing the local status or clearing the caches, unlike the click
     * handlers, which also call setStatus.
     */
    public void sendStatus(int newStatus)
    {
        EventSender.sendEvent(lastIncrId, newStatus, "");
    }

    // </editor-fold>
}
