/*
 * Shows a flat list of EventRenderer items, each row with the sender's avatar and bold name, a
 * content area that the item fills itself through bind, and a date header shown only for enabled
 * items. getCount and getItem read the list given to the constructor rather than the
 * ArrayAdapter's own storage. Rows are inflated once and their subviews cached in a
 * NotificationViewHolder kept as the row tag, which is then handed to the item's bind. The width
 * passed to bind starts from the public availableWidth, which callers must set, minus the photo
 * width measured on the first row and fixed margins.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import app.model.Element;
import app.model.UserContact;
import app.text.TextUtils2;
import app.contacts.FontSettingsPanel;
import app.ui.ResourceUtils;
import app.ui.TextFormatter;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class NotificationAdapter extends ArrayAdapter
{
    private final Activity activity;
    /**
     * The list the adapter draws from; getCount and getItem index it directly, so a null list
     * fails on the first call.
     */
    private List<EventRenderer> items;
    private View.OnClickListener clickListener;
    /**
     * Stays -1 until the first row with a photo view measures it; that width is then reused for
     * every row.
     */
    public int photoWidth;
    /**
     * Total row width set by the caller; left at 0, the content width handed to items becomes
     * negative.
     */
    public int availableWidth = 0;

    public NotificationAdapter(final Activity activity, List<EventRenderer> items, View.OnClickListener clickListener)
    {
        super(activity, R.layout.one_talvovan_notification_layout);
        this.activity = activity;
        this.items = items;
        this.photoWidth = -1;
        this.clickListener = clickListener;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.items.get(position);
    }

    /**
     * Returns the recycled view unchanged for a null item; otherwise builds or reuses the cached
     * holder, binds photo, name, content and date, and returns the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EventRenderer item = (EventRenderer)this.getItem(position);
        if (item == null)
            return convertView;

        NotificationAdapter.NotificationViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = BaseActivity.inflaterFor(this.activity).inflate(R.layout.one_talvovan_notification_layout, parent, false);

            viewHolder = new NotificationAdapter.NotificationViewHolder();

            viewHolder.userPhoto = (ImageView)convertView.findViewById(R.id.talvovanNotificationUserPhoto);
            viewHolder.contentLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContentLayout);
            viewHolder.dateLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationDateLayout);
            viewHolder.dateText = (TextView)convertView.findViewById(R.id.talvovanNotificationDateText);
            viewHolder.idText = (TextView)convertView.findViewById(R.id.talvovanNotificationIdText);
            viewHolder.contentBox = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContent);
            viewHolder.senderName = (TextView)convertView.findViewById(R.id.talvovanNotificationContentSenderName);
            viewHolder.notificationText = (TextView)convertView.findViewById(R.id.talvovanNotificationContentNotificationText);
            viewHolder.defBottomLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContentDefBottomLayout);
            viewHolder.defTimeText = (TextView)convertView.findViewById(R.id.talvovanNotificationContentDefTimeText);
            viewHolder.resultLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContentNotificationResultLayout);
            viewHolder.resultText = (TextView)convertView.findViewById(R.id.talvovanNotificationContentNotificationResultText);
            viewHolder.resultChangeLink = (TextView)convertView.findViewById(R.id.talvovanNotificationContentNotificationResultChangeLink);
            viewHolder.radioButtons = (RadioGroup)convertView.findViewById(R.id.talvovanNotificationContentRadioButtons);
            viewHolder.radioOkButton = (Button)convertView.findViewById(R.id.talvovanNotificationContentRadioButtonsOkBtn);
            viewHolder.buttonsLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContentButtonsLayout);
            viewHolder.buttonsTimeLayout = (LinearLayout)convertView.findViewById(R.id.talvovanNotificationContentButtonsTimeLayout);
            viewHolder.buttonsTimeText = (TextView)convertView.findViewById(R.id.talvovanNotificationContentButtonsTimeText);
            viewHolder.yesButton = (Button)convertView.findViewById(R.id.talvovanNotificationContentButtonYes);
            viewHolder.noButton = (Button)convertView.findViewById(R.id.talvovanNotificationContentButtonNo);
            viewHolder.ignoreButton = (Button)convertView.findViewById(R.id.talvovanNotificationContentButtonIgnore);

            convertView.setTag(viewHolder);
        }
        else
            viewHolder = (NotificationAdapter.NotificationViewHolder)convertView.getTag();

        // Each step below takes its share from this width before the remainder is handed to the
        // item's bind.
        int maxContentWidth = this.availableWidth;

        // photo
        final ImageView imageView = viewHolder.userPhoto;
        if (imageView != null)
        {
            Drawable memberDrawable = null;
            final UserContact contact = item.getEvent();

            // The same listener serves the photo and name, reading the contact from the tag; rows
            // without a contact get both cleared so a recycled row cannot report an earlier
            // contact.
            if (contact != null)
            {
                memberDrawable = Element.getAvatarDrawable(contact);
                imageView.setTag(contact);
                imageView.setOnClickListener(this.clickListener);
            }
            else
            {
                imageView.setTag(null);
                imageView.setOnClickListener(null);
            }

            // Falls back to a fixed resource when the contact has no avatar or there is no
            // contact.
            if (memberDrawable == null)
                memberDrawable = ResourceUtils.getDrawableByRef("empty_source");

            imageView.setImageDrawable(memberDrawable);

            if (this.photoWidth < 0)
            {
                imageView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                this.photoWidth = imageView.getMeasuredWidth();
            }

            // E.g. availableWidth 1080, photo 150 and 5 dp = 15 px give 1080 - 150 - 4 * 15 = 870
            // px for the content.
            maxContentWidth -= this.photoWidth + 4 * ViewUtils.dpToPx(5.0f, this.activity);
        }

        // sender name
        final TextView nameView = viewHolder.senderName;
        if (nameView != null)
        {
            final UserContact member = item.getEvent();

            if (member != null)
            {
                ViewUtils.setTypefaceRecursive(nameView, null);

                viewHolder.senderName.setTypeface(viewHolder.senderName.getTypeface(), Typeface.BOLD);

                ViewUtils.setTextSize(viewHolder.senderName, FontSettingsPanel.getMessagesTextSize());

                viewHolder.senderName.setTextColor(Color.parseColor("#000000"));

                viewHolder.senderName.setText(TextFormatter.formatName(member));

                viewHolder.senderName.setTag(member);

                viewHolder.senderName.setOnClickListener(this.clickListener);
            }
            else
            {
                nameView.setTag(null);

                viewHolder.senderName.setOnClickListener(null);
            }

            // The name row disappears entirely when the item has no contact.
            viewHolder.senderName.setVisibility((member != null) ? View.VISIBLE : View.GONE);
        }

        // content layout
        if (viewHolder.contentLayout != null)
        {
            int l = 0;
            // Disabled items, which also lose their date header, get 5 dp of top padding instead;
            // right padding is always 5 dp.
            int t = (item.isEnabled) ? 0 : 5;
            int r = 5;
            int b = 0;

            l = ViewUtils.dpToPx((float) l, this.activity);
            t = ViewUtils.dpToPx(t, this.activity);
            r = ViewUtils.dpToPx(r, this.activity);
            b = ViewUtils.dpToPx((float) b, this.activity);

            // The item fills the holder's views itself with the width left after padding, e.g. 870
            // - 0 - 15 = 855 px.
            item.bind(this.activity, viewHolder, maxContentWidth - l - r);

            int color = 0;

            viewHolder.contentLayout.setPadding(l, t, r, b);

            // Colour 0 is fully transparent, clearing any background a recycled row carried.
            viewHolder.contentLayout.setBackgroundColor(color);
        }

        // date
        if (item.isEnabled)
        {
            ViewUtils.setTypefaceRecursive(viewHolder.dateText, this.activity);

            float size = FontSettingsPanel.getMessagesTextSize();

            ViewUtils.setTextSize(viewHolder.dateText, size);

            // The item's textId is formatted as a timestamp in seconds for the header.
            viewHolder.dateText.setText(TextUtils2.formatTimestampSecondsOptional(item.textId, true));

            ViewUtils.setDefaultPadding(viewHolder.dateText, this.activity);
        }

        // The date header shows only for enabled items, matching the extra top padding given to
        // disabled ones.
        viewHolder.dateLayout.setVisibility((!item.isEnabled) ? View.GONE : View.VISIBLE);

        if (viewHolder.idText != null)
            viewHolder.idText.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Cached subviews of one notification row; the whole holder goes to the item's bind, which may
     * use views this adapter never touches.
     */
    public static final class NotificationViewHolder
    {
        ImageView userPhoto;
        TextView idText;
        LinearLayout contentLayout;
        LinearLayout dateLayout;
        TextView dateText;
        LinearLayout contentBox;
        TextView senderName;
        TextView notificationText;
        LinearLayout defBottomLayout;
        TextView defTimeText;
        LinearLayout resultLayout;
        TextView resultText;
        TextView resultChangeLink;
        RadioGroup radioButtons;
        Button radioOkButton;
        LinearLayout buttonsLayout;
        LinearLayout buttonsTimeLayout;
        TextView buttonsTimeText;
        Button yesButton;
        Button noButton;
        Button ignoreButton;
    }
}
