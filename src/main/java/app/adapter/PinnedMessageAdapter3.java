/*
 * Renders one row per pinned message: a pin star, an optional mark flag and reminder clock, the
 * message text, and close controls. On each bind the mark state is read from MarkManager, and for
 * favorite, marked messages also from a database row whose mark color and reminder time decide
 * whether the flag shows and whether the clock shows as pending or due. Every clickable view in
 * the row is tagged with the same TimedEntry holding the group id, message id and time, so the
 * shared listeners can identify the message: pinListener serves the pin, flag, clock and images,
 * contentListener the text, and closeListener the close controls.
 */
package app.adapter;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.sections.DatabaseHelper;
import app.sections.DbQueries;
import app.apps.MarkManager;
import app.session.SessionManager;
import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;
import app.ui.AnimationHelper;
import app.ui.AppLog;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class PinnedMessageAdapter3 extends ArrayAdapter
{
  private ArrayList<PinnedMessage> messages;
  private SessionManager.IntPair.IntPairSet formatter = null;

  private BaseActivity context = null;
  private View.OnClickListener closeListener = null;
  private View.OnClickListener contentListener = null;
  private View.OnClickListener pinListener = null;
  /**
   * Passed into MarkManager.MarkRecord, so the mark lookup is made for this key together with the
   * message ids.
   */
  private String sessionKey;

  public PinnedMessageAdapter3(
    BaseActivity context, ArrayList<PinnedMessage> messages,
    View.OnClickListener closeListener, View.OnClickListener contentListener,
    String sessionKey, View.OnClickListener listener)
  {
    super(context, R.layout.pinned_forum_message_layout);
    this.messages = messages;
    formatter = new SessionManager.IntPair.IntPairSet();
    this.context = context;
    this.closeListener = closeListener;
    this.contentListener = contentListener;
    this.pinListener = listener;
    this.sessionKey = sessionKey;

  }

  @Override
  public int getCount()
  {
    return messages.size();
  }

  @Override
  public Object getItem(int position)
  {
    return messages.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {

    PinnedMessage message = (PinnedMessage) getItem(position);


    // A null entry returns the recycled view unchanged, which may be null.
    if (message == null) {
      return convertView;
    }

    PinnedMessageHolder rowHolder = null;

    // A new row is inflated only when there is nothing to recycle; the holder keeps its view
    // lookups in the view's tag for later binds.
    if (convertView == null) {
      LayoutInflater inflater = BaseActivity.inflaterFor(context);


      convertView = inflater.inflate(R.layout.pinned_forum_message_layout, parent, false);

      rowHolder = new PinnedMessageHolder();

      rowHolder.pinIcon = (ImageView)
        convertView.findViewById(
          R.id.pinnedForumMsgPinImg);

      rowHolder.flagIcon = (ImageView)
        convertView.findViewById(
          R.id.pinnedForumMsgMarkFlag);

      rowHolder.reminderIcon = (ImageView)
        convertView.findViewById(
          R.id.pinnedForumMsgMarkReminder);

      rowHolder.closeIcon = (ImageView)
        convertView.findViewById(
          R.id.pinnedForumMsgCloseImg);

      rowHolder.closeLayout = (LinearLayout)
        convertView.findViewById(
          R.id.pinnedForumMsgCloseLayout);

      rowHolder.authorName = (TextView)
        convertView.findViewById(
          R.id.pinnedForumMsgAuthorName);

      rowHolder.textView = (TextView)
        convertView.findViewById(R.id.pinnedForumMsgText);

      rowHolder.rowLayout = (LinearLayout) convertView.findViewById(
        R.id.pinnedForumMsgLayout);

      rowHolder.imagesLayout = (LinearLayout)convertView.findViewById(
        R.id.pinnedMsgImgsLayout);

      rowHolder.textLayout = (LinearLayout)convertView.findViewById(
        R.id.pinnedMsgTextLayout);


      convertView.setTag(rowHolder);
    }
    else
    {
      rowHolder = (PinnedMessageHolder) convertView.getTag();
    }

    String currentText = message.text;

    // One entry is built per bind and set as the tag on every clickable view in the row, so all
    // listeners see the same message identity.
    SessionManager.TimedEntry timedPair =
      new SessionManager.TimedEntry(
        message.groupId,message.messageId,message.time);

    ImageView favView = rowHolder.flagIcon;
    ImageView reminderView = rowHolder.reminderIcon;

    boolean marked = false;
    // Stays -1 when no mark record is found; SearchItem.attentionIcon still gets this value even
    // while the flag is hidden.
    int markColor = -1;
    // -1: no reminder, 0: pending, 1: due
    int reminderColor = -1;

    MarkManager.MarkInfo markInfo = null;

    try {
      markInfo = MarkManager.getMarkInfo(
        new MarkManager.MarkRecord(message.groupId,message.messageId,sessionKey));

      // The database is queried only for messages that are favorite, marked and have a mark key;
      // all others keep the defaults, unmarked and with no reminder.
      if (markInfo!=null && markInfo.isFavorite && markInfo.isMarked && markInfo.markKey!=null)
      {
        Cursor cursor = null;
        try{

          // The cursor is closed in the finally block whether or not reading it throws.
          cursor = DatabaseHelper.rawQuery(DbQueries.MarkQueryBuilder.markQuery(
          markInfo.markKey.major,
            markInfo.markKey.minor));

          if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst())
            {
              // Column 11 of the mark query holds the color; only a value above 0 marks the
              // message, so 0 and -1 both leave the flag hidden.
              markColor = cursor.getInt(11);
              marked = (markColor > 0);

              // reminder time in seconds, 0 when none is set
              int alarmTime = cursor.getInt(12);
              // For example, with the clock at 1000 s, an alarm of 0 keeps -1 (no clock), 1500
              // gives 0 (pending) and 900 or 1000 gives 1 (due).
              if(alarmTime>0) {
                reminderColor = 0;
              }

              if(reminderColor==0) {
                long timeStamp = System.currentTimeMillis() / 1000;
                if (alarmTime <= timeStamp) {
                  reminderColor = 1;
                }
              }

            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }
    } catch (Exception e) {
      // Any failure in the lookup is logged and the row still renders with whatever values were
      // set before the failure.
      AppLog.logException(e);
      AppLog.logError("PMA", "markFavoriteInfo");
    }

    // Icons are sized from 5dp steps: each is 3 steps tall, with widths of 3 steps plus paddings.
    int spacing = TextScaler.dpToPx(5f, context);

    if(favView!=null) {
      if(marked) {
        favView.setVisibility(View.VISIBLE);
      } else {
        favView.setVisibility(View.GONE);
      }
      // With spacing of 10px and a reminder present, the flag is 50px wide (30 icon + 10 left + 10
      // right padding) and 30px tall; with no reminder it is 40px wide and has no right padding.
      int right = reminderColor >= 0 ? spacing : 0;
      LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(3*spacing+spacing+right,3*spacing);

      favView.setPadding(spacing,0,right,0);
      favView.setLayoutParams(layoutParams);

      Drawable flagIcon = SearchItem.attentionIcon(markColor);

      favView.setImageDrawable(flagIcon);

      favView.setTag(timedPair);
      favView.setOnClickListener(pinListener);
    }
    if(reminderView!=null) {
      LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(3 * spacing + spacing, 3 * spacing);

      Drawable clockIcon = SearchItem.smallClockIcon(reminderColor);

      reminderView.setImageDrawable(clockIcon);
      reminderView.setPadding(0,0,spacing,0);

      reminderView.setLayoutParams(layoutParams);

      // Only a due reminder (1) is passed to AnimationHelper with true; pending and absent
      // reminders pass false.
      if(reminderColor>0) {

        AnimationHelper.updateTarget(
          111,reminderView,true,"allMarksAlarmsIcon",context);

      }
      else{
        AnimationHelper.updateTarget(
          111,reminderView,false,"allMarksAlarmsIcon",context);

        // Resetting pivot and rotation keeps a recycled row from showing a clock left tilted by an
        // earlier animation.
        reminderView.setPivotX(0);
        reminderView.setPivotY(0);
        reminderView.setRotation(0);
      }

      // Shows the clock for both pending (0) and due (1) reminders and hides it only for -1.
      reminderView.setVisibility(reminderColor >= 0 ? View.VISIBLE : View.GONE);
      reminderView.setTag(timedPair);
      reminderView.setOnClickListener(pinListener);
    }

    ImageView pinView = rowHolder.pinIcon;

    if(pinView!=null) {

      // The star gets a left gap of one spacing step only when a flag or clock is shown next to
      // it; with neither it is a plain 3x3-step square.
      int padding = (marked || reminderColor >= 0) ? spacing : 0;

      LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(3 * spacing + padding, 3 * spacing);

      Drawable pinIcon = ImageUtils.getDrawableByRef(
        "@drawable;vmg_favorites_star");

      pinView.setImageDrawable(pinIcon);
      pinView.setPadding(padding, 0, 0, 0);
      pinView.setLayoutParams(layoutParams);
      DrawableUtils.applyTint(pinView, null);

      pinView.setTag(timedPair);
      pinView.setOnClickListener(pinListener);
    }

    TextView authorView = rowHolder.authorName;
    // Despite the view's name, the message text is parsed and shown here; the separate text view
    // is hidden further down.
    if(authorView!=null) {
      TextScaler.setTypefaceRecursive(authorView,context);
      authorView.setSingleLine(true);
      authorView.setEllipsize(TextUtils.TruncateAt.END);
      TextScaler.setTextSize(authorView, FontSettingsPanel.getMessagesTextSize());

      float divider = 1.0f;

      // With divider at 1.0 the width and height limits are exactly the base sizes from
      // ImageUtils.
      int MAX_TEXT_WIDTH = (int) (ImageUtils.getInstance().baseWidth * divider);
      int MAX_MEDIA_HEIGHT = (int) (ImageUtils.getInstance().baseHeight * divider);

      SpannableStringBuilder formattedText =
        (SpannableStringBuilder) TextUtils2.parseFormattedTextWithOptions(
          currentText, authorView.getTextSize(), null,
          MAX_TEXT_WIDTH, MAX_MEDIA_HEIGHT,
          null, null,
          3, authorView.getPaint(),
          false);

      authorView.setText(formattedText);

      authorView.setTag(timedPair);
      authorView.setOnClickListener(contentListener);
      TextScaler.makeFocusable(authorView);

    }

    if(rowHolder.imagesLayout!=null) {
      rowHolder.imagesLayout.setTag(timedPair);
      // The images area reports to pinListener, not contentListener, so tapping it acts like
      // tapping the pin icons.
      rowHolder.imagesLayout.setOnClickListener(pinListener);
    }
    if(rowHolder.textLayout!=null) {
      rowHolder.textLayout.setTag(timedPair);
      rowHolder.textLayout.setOnClickListener(contentListener);
    }



    if(rowHolder.textView!=null) {
      // Always hidden, since the formatted text already appears in the author view.
      rowHolder.textView.setVisibility(View.GONE);
    }


    if(rowHolder.closeIcon!=null) {
      rowHolder.closeIcon.setTag(timedPair);
      rowHolder.closeIcon.setOnClickListener(closeListener);
    }

    if(rowHolder.closeLayout!=null) {
      rowHolder.closeLayout.setTag(timedPair);
      rowHolder.closeLayout.setOnClickListener(closeListener);
    }

    LinearLayout msgLayout = rowHolder.rowLayout;
    if(msgLayout!=null) {

      // The row's parent loses its right padding on each bind; the other paddings are kept.
      ViewParent rowParent = msgLayout.getParent();
      if (rowParent != null && rowParent instanceof LinearLayout) {
        LinearLayout layout = (LinearLayout) rowParent;
        layout.setPadding(layout.getPaddingLeft(),
          layout.getPaddingTop(), 0, layout.getPaddingBottom());

      }

      msgLayout.setTag(timedPair);
      msgLayout.setOnClickListener(contentListener);
    }


    return convertView;
  }

  /**
   * Fields are package-private and filled once when the row is inflated; any of them may be null
   * if the layout lacks that id, which is why getView checks each before use.
   */
  public static final class PinnedMessageHolder {
    TextView authorName;
    TextView textView;
    ImageView pinIcon;
    ImageView flagIcon;
    ImageView reminderIcon;
    ImageView closeIcon;
    LinearLayout closeLayout;
    LinearLayout rowLayout;
    LinearLayout imagesLayout;
    LinearLayout textLayout;
  }


}
