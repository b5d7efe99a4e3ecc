/*
 * Binds CatalogRow entries to recycled contact-list row views. When no view is being recycled,
 * getView inflates the row layout and keeps its children in a ContactViewHolder tag. On every call
 * it then resets and fills each child for the current row: roster status icon, in-contacts marker,
 * menu button, avatar, name and company texts, divider and padding. A row with createRow set is
 * drawn as one centred bold label, with photo, company and menu hidden and long clicks removed.
 * Other rows look up a UserContact through ElementFactory unless marked external, and use the
 * row's own fields when there is none. Avatars are read from and added to drawableCache under a
 * lock on the map, and one default status icon is shared by all adapter instances.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.contacts.FontSettingsPanel;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.session.NetClient;
import app.session.SessionManager;
import app.ui.ContactNameFormatter;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.TextScaler;

import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

public class ContactListAdapter extends ArrayAdapter {

    private BaseActivity activity;
    private List<CatalogRow> contacts;
    private HashMap<String, Drawable> drawableCache;

    /**
     * Static, so it is built once and shared by every instance; loadStatusIcon fills it on first
     * use.
     */
    private static Drawable defaultStatusIcon = null;

    /**
     * Listeners are set on each bind, with the row stored as the clicked view's tag. Some of them
     * are set to null for create rows.
     */
    private View.OnClickListener menuClickListener = null;
    private View.OnClickListener itemClickListener = null;
    private View.OnClickListener inContactsClickListener = null;
    private View.OnLongClickListener longClickListener = null;

    public ContactListAdapter(BaseActivity activity, List<CatalogRow> contacts, HashMap<String, Drawable> drawableCache, View.OnClickListener menuClickListener, View.OnClickListener itemClickListener, View.OnClickListener inContactsClickListener, View.OnLongClickListener longClickListener) {
        super(activity, R.layout.contactlist_user_layout);
        this.contacts = contacts;
        this.activity = activity;
        this.drawableCache = drawableCache;
        this.menuClickListener = menuClickListener;
        this.itemClickListener = itemClickListener;
        this.inContactsClickListener = inContactsClickListener;
        this.longClickListener = longClickListener;
    }

    /**
     * Child views of one inflated row. Any field is null if the layout lacks that id, and getView
     * checks each one before use.
     */
    public static final class ContactViewHolder {
        TextView userNameView;
        TextView userCompanyView;
        LinearLayout contactLayout;
        LinearLayout infoLayout;
        LinearLayout infoDividerLayout;
        LinearLayout orgLayout;
        ImageView userPhotoView;
        ImageView userStatusView;

        ImageView alarmAnimationView;
        ImageView typingAnimationView;
        RelativeLayout inContactsStatusLayout;
        ImageView inContactsStatusImage;

        TextView unreadMsgsText;
        RelativeLayout unreadMsgsLayout;

        RelativeLayout menuButtonLayout;
        ImageView menuButton;
    }

    /**
     * Builds the shared icon only on first use; later calls keep the cached drawable.
     */
    private void loadStatusIcon() {
        if (defaultStatusIcon == null) {
            defaultStatusIcon = ImageUtils.getDrawableByRef(UserContact.buildEmptyIcon());
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null, which getView treats as no row. Otherwise position must be in
        // range.
        return contacts == null ? null : contacts.get(position);
    }

    /**
     * Zeroes all four margins of both texts, and does nothing unless both are present. Both views'
     * params must be LinearLayout.LayoutParams or the casts fail. Used for create rows, which skip
     * alignRowTexts.
     */
    public void clearMargins(TextView userNameView, TextView userCompanyView) {
        if (userNameView == null || userCompanyView == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userNameView.getLayoutParams();
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) userCompanyView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        userNameView.setLayoutParams(layoutParams);
        layoutParams2.setMargins(0, 0, 0, 0);
        userCompanyView.setLayoutParams(layoutParams2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogRow partContact = (CatalogRow)getItem(position);
        if (partContact == null) {
            // A null row returns convertView unchanged, which is null when no view is being
            // recycled.
            return convertView;
        }
        // Used below to hide the divider under the final row.
        boolean isLastPosition = position == getCount() - 1;
        ContactViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ContactViewHolder();
            LayoutInflater inflater = BaseActivity.inflaterFor(activity);
            convertView = inflater.inflate(R.layout.contactlist_user_layout, parent, false);
            viewHolder.userNameView = (TextView)convertView.findViewById(R.id.ContactsUserName);
            viewHolder.userCompanyView = (TextView)convertView.findViewById(R.id.ContactsUserCompany);

            viewHolder.userPhotoView = (ImageView)convertView.findViewById(R.id.ContactsUserPhoto);

            viewHolder.userStatusView = (ImageView)convertView.findViewById(R.id.ContactsUserStatus);

            viewHolder.alarmAnimationView = (ImageView) convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
            viewHolder.typingAnimationView = (ImageView) convertView.findViewById(R.id.ContactsUserTypingAnimationImg);

            viewHolder.inContactsStatusLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
            viewHolder.inContactsStatusImage = (ImageView) convertView.findViewById(R.id.ContactsUserInContactsStatusImage);

            viewHolder.unreadMsgsText = (TextView) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            viewHolder.unreadMsgsLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);

            viewHolder.contactLayout = (LinearLayout)convertView.findViewById(R.id.contactListUserLayout);
            viewHolder.infoLayout = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoLayout);
            viewHolder.infoDividerLayout = (LinearLayout)convertView.findViewById(R.id.contactListUserInfoDivider);
            viewHolder.orgLayout = (LinearLayout)convertView.findViewById(R.id.ContactsUserOrgLayout);

            viewHolder.menuButtonLayout = (RelativeLayout)convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            viewHolder.menuButton = (ImageView)convertView.findViewById(R.id.ContactsUserMenuImgBtn);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolder) convertView.getTag();
        }

        final boolean createRow = partContact.createRow;

        int id = -1;
        UserContact partContactUser = null;
        // Create rows and external rows have no element; only other rows are looked up.
        if (!createRow && !partContact.external) {
            partContactUser = (UserContact) ElementFactory.findElement(partContact.id, partContact.type, partContact.name);
        }
        // Roster state comes from the element when one is found, and from the row's inRoster flag
        // for external rows. It is false otherwise: for create rows, and for non-external rows
        // whose lookup returned null.
        boolean isInRoster;
        if (partContactUser != null) {
            isInRoster = partContactUser.isInRoster();
        } else if (!createRow && partContact.external) {
            isInRoster = partContact.inRoster;
        } else {
            isInRoster = false;
        }

        // The status icon appears only for roster contacts; it then carries the row as tag and
        // opens it through the item listener.
        if ( viewHolder.userStatusView != null ) {
            boolean showStatusView = false;
            if (isInRoster) {
                loadStatusIcon();
                viewHolder.userStatusView.setImageDrawable(defaultStatusIcon);
                viewHolder.userStatusView.setTag(partContact);
                viewHolder.userStatusView.setOnClickListener(itemClickListener);

                showStatusView = true;
            }
            viewHolder.userStatusView.setVisibility(showStatusView ? View.VISIBLE : View.GONE);
        }
        // The alarm, typing and unread views are hidden on every bind, so none of them ever shows
        // in this list, even on a recycled view.
        if (viewHolder.alarmAnimationView != null) {
            viewHolder.alarmAnimationView.setVisibility(View.GONE);
        }
        if (viewHolder.typingAnimationView != null) {
            viewHolder.typingAnimationView.setVisibility(View.GONE);
        }
        if (viewHolder.unreadMsgsText != null) {
            viewHolder.unreadMsgsText.setVisibility(View.GONE);
        }
        if (viewHolder.unreadMsgsLayout != null) {
            viewHolder.unreadMsgsLayout.setVisibility(View.GONE);
        }

        // Every non-create row whose id differs from the session id may show the marker, so the
        // user's own row never does.
        boolean showInContactsStatus = false;
        if (!createRow) {
            // The element's id wins; rows without an element use their own id.
            id = partContactUser != null ? partContactUser.getId() : partContact.id;
            if (id != NetClient.getSessionRvsId()) {
                showInContactsStatus = true;
            }
        }

        if (viewHolder.inContactsStatusLayout != null && viewHolder.inContactsStatusImage != null) {
            boolean showInContactsStatusLayout = false;
            // The marker shows only when notifications cannot be shown, the row may show it and
            // the contact is not in the roster. The empty branch covers every other case and
            // leaves it hidden. The icon reference picks between two drawables by
            // hasFriendInSection(id).
            if (SessionManager.canShowNotifications() || !showInContactsStatus || isInRoster) {
            } else {
                showInContactsStatusLayout = true;
                String inContactsIcon = "vmg_check_not_in_contacts";
                if (UserContact.hasFriendInSection(id)) {
                    inContactsIcon = "vmg_check_in_contacts";
                }
                viewHolder.inContactsStatusImage.setImageDrawable(ImageUtils.getDrawableByRef(String.format("@drawable;vmg_empty_scale=2f;%s", inContactsIcon)));
            }
            int visibility = showInContactsStatusLayout ? View.VISIBLE : View.GONE;
            viewHolder.inContactsStatusImage.setVisibility(visibility);
            viewHolder.inContactsStatusLayout.setVisibility(visibility);
            // Tags and listeners are set even while the marker is hidden.
            viewHolder.inContactsStatusImage.setTag(partContact);
            viewHolder.inContactsStatusLayout.setTag(partContact);
            viewHolder.inContactsStatusLayout.setOnClickListener(inContactsClickListener);
            viewHolder.inContactsStatusImage.setOnClickListener(inContactsClickListener);
        }

        // Create rows hide the menu and drop its listener, so a recycled view cannot fire it.
        if ( viewHolder.menuButton != null ) {
            viewHolder.menuButton.setTag(partContact);
            viewHolder.menuButton.setOnClickListener(createRow ? null : menuClickListener);
            viewHolder.menuButton.setVisibility(createRow ? View.GONE : View.VISIBLE);
        }

        if ( viewHolder.menuButtonLayout != null ) {
            viewHolder.menuButtonLayout.setTag(partContact);
            viewHolder.menuButtonLayout.setOnClickListener(createRow ? null : menuClickListener);
            viewHolder.menuButtonLayout.setVisibility(createRow ? View.GONE : View.VISIBLE);
        }

        if (viewHolder.userPhotoView != null) {
            if (createRow) {
                viewHolder.userPhotoView.setVisibility(View.GONE);
            } else {
                String avatarKey = partContact.avatarKey;
                Drawable drawable = null;
                // A null or empty key skips the cache, so that avatar is rebuilt on every bind.
                if (this.drawableCache != null && avatarKey != null && avatarKey.length() > 0) {
                    synchronized (drawableCache) {
                        drawable = drawableCache.get(avatarKey);
                    }
                }
                if (drawable == null) {
                    // On a miss the avatar is built from the element's type key and avatar tag.
                    // Rows without an element use the row's typeKey and no tag. Both add the row's
                    // type and id.
                    String elementType = partContactUser != null ? partContactUser.getTypeKey() : partContact.typeKey;
                    String avatarTag = partContactUser != null ? partContactUser.getAvatarTagOrDefault() : null;
                    Element.AvatarResult avatarResult = Element.buildAvatarResult(avatarKey, true, true, null, avatarTag, elementType, new SessionManager.IntPair(partContact.type, partContact.id));
                    drawable = avatarResult.avatarDrawable;
                    // Only results flagged avatarNeedsRounding are cached; others are rebuilt each
                    // time.
                    if (avatarResult.avatarNeedsRounding) {
                        if (drawableCache != null) {
                            synchronized (drawableCache) {
                                drawableCache.put(avatarKey, drawable);
                            }
                        }
                    }
                }
                viewHolder.userPhotoView.setImageDrawable(drawable);
                viewHolder.userPhotoView.setTag(partContact);
                viewHolder.userPhotoView.setOnClickListener(itemClickListener);
                viewHolder.userPhotoView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.orgLayout != null) {
            // Create rows centre their label; other rows only centre it vertically.
            viewHolder.orgLayout.setGravity(createRow ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            viewHolder.orgLayout.setTag(partContact);
            viewHolder.orgLayout.setOnClickListener(itemClickListener);
            viewHolder.orgLayout.setOnLongClickListener(createRow ? null : longClickListener);
        }

        // Create rows use a fixed colour. Other rows ask Element for the element's colour, passing
        // null when there is no element.
        String rowColor = createRow ? "#FFFFFF" : Element.getColorOf(partContactUser);
        if (viewHolder.userNameView != null) {
            // The background is cleared on every bind, so the label background of a recycled
            // create row does not carry over to a contact row.
            DrawableUtils.setBackground(viewHolder.userNameView, null);
            TextScaler.setTypefaceRecursive(viewHolder.userNameView, activity);
            TextScaler.setTextSize(viewHolder.userNameView, FontSettingsPanel.getContactUserNameSize());

            // scale is 5dp, so the label gets 20dp padding at the sides and 5dp top and bottom.
            if (createRow) {
                viewHolder.userNameView.setTypeface(viewHolder.userNameView.getTypeface(), Typeface.BOLD);
                viewHolder.userNameView.setText("Ещё");
                Drawable d = ImageUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (d != null) {
                    DrawableUtils.setBackground(viewHolder.userNameView, d);
                }

                int scale = TextScaler.dpToPx(5.f, activity);
                viewHolder.userNameView.setPadding(scale * 4, scale, scale * 4, scale);
            } else {
                // Formatted element name, or the row's raw name when there is no element.
                String userName = partContactUser != null ? ContactNameFormatter.format(partContactUser) : partContact.name;
                viewHolder.userNameView.setText(userName);
                // Zero padding undoes the label padding a recycled create row may have left.
                viewHolder.userNameView.setPadding(0, 0, 0, 0);
            }

            viewHolder.userNameView.setTextColor(Color.parseColor(rowColor));
            viewHolder.userNameView.setTag(partContact);
            viewHolder.userNameView.setOnClickListener(itemClickListener);
            viewHolder.userNameView.setOnLongClickListener(createRow ? null : longClickListener);
        }

        if (viewHolder.userCompanyView != null) {
            // Create rows blank and hide the company text.
            if (createRow) {
                viewHolder.userCompanyView.setText("");
                viewHolder.userCompanyView.setVisibility(View.GONE);
            } else {
                TextScaler.setTypefaceRecursive(viewHolder.userCompanyView, activity);
                TextScaler.setTextSize(viewHolder.userCompanyView, FontSettingsPanel.getContactOrgNameSize());

                viewHolder.userCompanyView.setText(partContact.company);
                viewHolder.userCompanyView.setTextColor(Color.parseColor(rowColor));
                viewHolder.userCompanyView.setVisibility(View.VISIBLE);
            }
        }

        if (viewHolder.infoDividerLayout != null) {
            // The last row has no divider under it.
            viewHolder.infoDividerLayout.setVisibility(isLastPosition ? View.GONE : View.VISIBLE);
        }

        if (viewHolder.contactLayout != null) {
            viewHolder.contactLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }

        if (viewHolder.infoLayout != null) {
            // Create rows get no left padding; all other rows get 10dp.
            if (createRow) {
                viewHolder.infoLayout.setPadding(0, 0, 0, 0);
            } else {
                int scale = TextScaler.dpToPx(10f, activity);
                viewHolder.infoLayout.setPadding(scale, 0, 0, 0);
            }
            viewHolder.infoLayout.setTag(partContact);
            viewHolder.infoLayout.setOnClickListener(itemClickListener);
            viewHolder.infoLayout.setOnLongClickListener(createRow ? null : longClickListener);
        }

        // Contact rows align their texts through alignRowTexts; create rows have their margins
        // zeroed instead.
        if (!createRow) {
            ContactlistExpandableListAdapter.alignRowTexts(viewHolder.infoLayout, viewHolder.userNameView, viewHolder.userCompanyView);
        } else {
            clearMargins(viewHolder.userNameView, viewHolder.userCompanyView);
        }

        return convertView;
    }
}
