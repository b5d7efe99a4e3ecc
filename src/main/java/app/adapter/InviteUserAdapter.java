/*
 * Shows a list of user names, each with a remove icon and an optional line telling whether the
 * invite was sent. Row views are recycled through a view holder kept in the view's tag. Both text
 * views take their size from the message text size in FontSettingsPanel, the status line at 70
 * percent of it. The status comes from a map keyed by user name: "true" shows the sent text in
 * green, any other value the not-sent text in red, and a missing entry hides the line.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.FontSettingsPanel;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class InviteUserAdapter extends ArrayAdapter
{
  private List<String> users;
  private HashMap<String,String> statuses;

  private final Activity activity;
  private View.OnClickListener listener = null;

  public InviteUserAdapter(
    Activity activity,
    List<String> users,
    HashMap<String,String> statuses,
    View.OnClickListener listener)
  {
    // The base adapter gets only the layout id, not the data; getCount and getItem below read the
    // users list directly.
    super(activity, R.layout.invite_talvovan_user_item_layout);
    this.activity = activity;
    this.listener = listener;
    this.users = users;
    this.statuses = statuses;
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    // Returning false makes the list ask isEnabled for each position rather than treat every row
    // as enabled.
    return false;
  }

  @Override
  public int getCount()
  {
    return users.size();
  }

  @Override
  public Object getItem(int position)
  {
    return users.get(position);
  }


  @Override
  public View getView(
    int position,
    View convertView,
    ViewGroup parent)
  {
    String user = null;
    user = (String)getItem(position);

    // For a null entry the recycled view is returned as it is, which may be null when nothing was
    // recycled.
    if(user == null) {
      return convertView;
    }

    View view = convertView;
    InviteUserHolder holder = null;

    if(view == null) {
      LayoutInflater inflater = BaseActivity.inflaterFor(activity);
      view = inflater.inflate(R.layout.invite_talvovan_user_item_layout, parent, false);

      TextView userName = view.findViewById(R.id.inviteTalvovanUserName);
      ImageView removeIcon = view.findViewById(R.id.inviteTalvovanUserRemoveIcon);
      TextView userResultText = view.findViewById(R.id.inviteTalvovanUserResult);

      holder = new InviteUserHolder();
      holder.nameView = userName;
      holder.removeIcon = removeIcon;
      holder.resultView = userResultText;

      // The holder stored in the tag lets later recycled binds skip the findViewById lookups.
      view.setTag(holder);

    } else {
          holder = (InviteUserHolder)view.getTag();
    }

    if(holder.nameView!=null) {
      float divider = FontSettingsPanel.getMessagesTextSize();

      TextScaler.applyStyle(
        holder.nameView, activity, divider);
      holder.nameView.setText(user);
      holder.nameView.setTextColor(Color.parseColor("#000000"));
    }

    if(holder.removeIcon!=null) {
      // The user name is put on the icon as its tag, so the one shared listener can tell which row
      // was tapped.
      holder.removeIcon.setTag(user);
      holder.removeIcon.setOnClickListener(listener);
    }

    if(holder.resultView!=null) {
      float divider = FontSettingsPanel.getMessagesTextSize();

      // The status line uses 0.7 times the message text size; a size of 20 gives 14.
      TextScaler.applyStyle(holder.resultView, activity, divider*0.7f);

        String statusInfo = statuses.get(user);

        boolean statusOk = statusInfo!=null;


        String statusText;


        if(!statusOk) {
          // Hiding the line also clears a status left over from whatever row this view showed
          // before.
          holder.resultView.setVisibility(View.GONE);
        } else {

          // Only the exact string "true" counts as sent; any other value, including "TRUE", shows
          // the not-sent text.
          if(statusInfo.equals("true")) {
            statusText = "<i><font color=\"#00ff00\">отправлено</font></i>";
          } else {
            statusText = "<i><font color=\"#ff0000\">не отправлено</font></i>";
          }

          holder.resultView.setText(Html.fromHtml(statusText));
          holder.resultView.setVisibility(View.VISIBLE);
        }

    }

    return view;
  }

  public static final class InviteUserHolder
  {
    public TextView nameView;
    public ImageView removeIcon;
    public TextView resultView;
  }
}
