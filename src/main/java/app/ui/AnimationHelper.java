/*
 * Keeps one lazily built, endlessly repeating ValueAnimator per numeric animation id, plus a set
 * of target objects per id, in two static maps that all callers share. Each animator's update
 * listener walks its own target set on every frame and applies a rotation, a small horizontal
 * shift, or a refresh of badge counts, colours and icons. Callers go through updateTarget, which
 * builds the animator on first use, adds or removes one target, and starts the animator when the
 * set has entries or ends it when the set is empty. Each set is locked both while it is changed
 * and while a listener iterates it.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.adapter.AlarmPanelHolder;
import app.adapter.NotificationIcon;
import app.apps.ElementCounter;
import app.contacts.FontSettingsPanel;
import app.contacts.TabsController;
import app.forum.BaseFragment;
import app.model.Element;
import app.text.TextUtils2;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.utils.AppUpdater;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AnimationHelper {

	public static boolean ordered = true;

	/**
	 * Animation id to its animator. Only createAnimator fills it, and only for ids 111, 222, 333,
	 * 444 and 555.
	 */
	public static HashMap<Integer, Object> animators = new HashMap<Integer, Object>();
	/**
	 * Animation id to the set of objects it animates. Keys are the autoboxed int ids, so lookups
	 * with the same int find the same set.
	 */
	public static HashMap<Object, HashSet<Object>> targets = new HashMap<Object, HashSet<Object>>();
	
	private static Runnable pendingTask = null;
	
	/**
	 * Returns 1 when the view was newly added and 0 when it was removed. It returns -1 for a null
	 * view, an id with no animator, a duplicate add, a removal of an absent view, or a removal
	 * when no set exists yet.
	 */
	public static int updateTarget(final int animation, final Object view, boolean add, final String userData, Object parent) {
		int  rc = -1;
		
		if (view == null)
			return rc;

		createAnimator(animation);

		final Object animator = animators.get(animation);

		if (animator == null)
			return rc;
		
		HashSet<Object> views = targets.get(animation);
		
		// A removal on an id that never had a set skips set handling, but the parent is still
		// notified below.
		if (views == null) {
			if (add)
				views = new HashSet<Object>();
		}

		if (views != null) {
			boolean running = false;
			// Same lock the update listeners hold while iterating, so a frame never sees the set
			// half-changed.
			synchronized (views) {
				if (add) {
					if (views.add(view))
						rc = 1;
				} else {
					if (views.remove(view))
						rc = 0;
				}
				// Read under the lock, so the start/stop decision matches the set contents at the
				// moment of this change.
				running = views.size() > 0;
				
				// Stores the set created on the first add; for an existing set this re-puts the
				// same instance.
				targets.put(animation, views);
			}
			if (animator instanceof ValueAnimator) {
				ValueAnimator anim = (ValueAnimator)animator;
				// Example: the first add makes the size 1 on an idle animator, so it starts.
				// Removing the last target makes the size 0 on a started animator, so it ends.
				// Further adds while it runs leave it alone.
				if (anim.isStarted()) {
					if (!running)
						anim.end();
				} else {
					if (running)
						anim.start();
				}
			}
		}

		// Runs whenever a view and an animator exist, even when the add or remove changed nothing.
		if (parent != null) {
			if (parent instanceof BaseFragment)
				((BaseFragment)parent).registerObject(animation, view, add);
			else if (parent instanceof BaseActivity) {
				((BaseActivity)parent).onTargetChanged(animation, view, add);
			}
		}
		return rc;
	}

	/**
	 * Bulk removal. Unlike updateTarget, it never builds an animator, never ends one when the set
	 * empties, and never notifies a parent.
	 */
	public static void removeTargets(final int animation, final Collection<Object> objects, final String userData) {
		if (objects == null)
			return;

		if (objects.size() == 0)
			return;

		final Object animator = animators.get(animation);
		if (animator == null)
			return;
		
		final HashSet<Object> views = targets.get(animation);
		
		if (views == null)
			return;
		
		synchronized (views) {
			views.removeAll(objects);
		}
	}

	
	/**
	 * Builds and registers at most one animator per id. Each listener reads its set from targets
	 * on every frame, so targets added later are picked up without re-registering.
	 */
	public static void createAnimator(final int animation) {
		Object animator = animators.get(animation);
		if (animator != null)
			return;
		
		switch(animation){
		// Swings between -10 and 10 degrees, taking 120 ms each way because of REVERSE.
		case 111:
			// swinging menu item
			animator = ValueAnimator.ofFloat(-10f, 10f);
			((ValueAnimator)animator).setDuration(120);
			((ValueAnimator)animator).setRepeatMode(ValueAnimator.REVERSE);
			((ValueAnimator)animator).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					HashSet<Object> views = targets.get(111);
					if (views != null) {
						synchronized (views) {
							Iterator<Object> it = views.iterator();
							while (it.hasNext()) {
								Object obj = it.next();
								// Null entries are dropped during iteration. Objects that are not
								// Views are kept but ignored.
								if (obj == null) {
									it.remove();
									continue;
								}
								if (obj instanceof View) {
									View v = (View) obj;
									// Pivot is recomputed each frame because the view's size may
									// change after it was registered. 0.7 of the height places the
									// pivot below centre.
									v.setPivotX(0.5f * v.getWidth());
									v.setPivotY(0.7f * v.getHeight());
									v.setRotation((Float) animation.getAnimatedValue());
								}
							}
						}
					}
				}
			});
			break;
		// Shifts 0 to 3 pixels over 620 ms. With the default restart mode, it snaps back to 0 at
		// each repeat.
		case 222:
			// shifting arrow
			animator = ValueAnimator.ofFloat(0f, 3f);
			((ValueAnimator)animator).setDuration(620);
			((ValueAnimator)animator).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					HashSet<Object> views = targets.get(222);
					if (views != null) {
						synchronized (views) {
							Iterator<Object> it = views.iterator();
							while (it.hasNext()) {
								Object obj = it.next();
								if (obj == null) {
									it.remove();
									continue;
								}
								if (obj instanceof View)
									((View)obj).setTranslationX((Float) animation.getAnimatedValue());
							}
						}
					}
				}
			});
			break;
		// Runs from -1 to 1 in 1400 ms and restarts. With the default symmetric interpolator, the
		// value is positive in roughly the second 700 ms, which drives the two-phase blink through
		// up.
		case 333:
			// blinking attention badges and icons
			animator = ValueAnimator.ofFloat(-1f, 1f);
			((ValueAnimator)animator).setDuration(1400);
			((ValueAnimator)animator).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)animator).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					HashSet<Object> views = targets.get(333);
					if (views != null) {
						synchronized (views) {
							Iterator<Object> it = views.iterator();
							while (it.hasNext()) {
								Object obj = it.next();
								if (obj == null) {
									it.remove();
									continue;
								}
								// Same value for every target in one frame, so all badges switch
								// phase together.
								boolean up = ((Float) animation.getAnimatedValue()) > 0;
								
								if (obj instanceof ViewHolder) {
									ViewHolder vh = (ViewHolder)obj;
									View view = vh.view;
									// Only ImageViews are handled; anything else is skipped
									// without changes.
									if (view == null || !(view instanceof ImageView))
										continue;
									ImageView iv = (ImageView)view;
									
									if (vh.text != null) {
										int count = 0;
										String sizedref = null;
										if (vh.text.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG")) {
											count = vh.item != null ? vh.item.getMessageCount() : 0;
											sizedref = up ? "@drawable;vmg_menu_message_blue" : "@drawable;vmg_menu_message_yellow";

										} else if (vh.text.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG")) {
											count = vh.item != null ? vh.item.getForumMessageCount() : 0;
											sizedref = up ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow";

										} else if (vh.text.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG")) {
											int notifications = 0;
											boolean important = false;
											if (vh.item != null) {
												notifications = vh.item.getNotificationCount();
												important = notifications > 0 && BaseActivity.getImportantCount() > 0;
											}
											// The alert icon shows only in the up phase and only
											// when important notifications exist; otherwise the
											// yellow warning shows.
											sizedref = important && up ? "@drawable;vmg_main_menu_item_alert_scale=2f" : "@drawable;vmg_menu_warning_yellow_scale=2f";
											count = notifications;

										} else if (vh.text.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG")
												|| vh.text.equals("talvovan_notifications")) {
											int notifications = 0;
											boolean important = false;
											if (vh.item != null) {
												notifications = vh.item.getNotificationCount();
												important = notifications > 0 && BaseActivity.getImportantCount() > 0;
											}
											if (notifications == 0) {
												// the plain white icon stays visible without notifications
												count = 1;
												sizedref = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
											} else {
												sizedref = important && up ? "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" : "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
												count = notifications;
											}
										}
										// Example: the messages tag with a message count of 0
										// fails this test and falls through to GONE.
										if (count != 0 && sizedref != null) {
											iv.setImageDrawable(ImageUtils.getDrawableByRef(sizedref));
											iv.setVisibility(View.VISIBLE);
											continue;
										}
									}
									// Reached when the text is null, no tag matched, or the count
									// was 0.
									view.setVisibility(View.GONE);
									continue;
								}
								
								if (obj instanceof AlarmPanelHolder) {
									// Fields are read from the resolveAliases result, not from the
									// registered object itself.
									AlarmPanelHolder holder = ((AlarmPanelHolder)obj).resolveAliases();
									String userData = holder.userData;
									// Holders without a label, a container or a tag are skipped
									// and left as they are.
									if (holder.label == null || holder.container == null || userData == null)
										continue;
									
									// Defaults: count2 of -1 means no second count, and update
									// true selects the circle badge whose colours follow the
									// phase.
									int count = 0;
									int count2 = -1;
									boolean highlight = false;
									boolean hideWhenUp = false;
									boolean update = true;
									boolean alert = false;
									boolean largeText = false;
									boolean smallText = false;
									boolean litted = false;
									boolean setText = true;
									boolean shouldParent = false;
									boolean showIcon = false;
									String iconRef = null;
									Integer color = null;
									Object source = holder.source;
									
									if (userData.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG")) {
										count = BaseActivity.getImportantCount();
										hideWhenUp = true;
										setText = false;
									} else if (userData.equals("CMMA.NEW_VERSION_ICON_TAG")) {
										boolean available = AppUpdater.hasUpdate();
										alert = ApkUpdater.checkUpdate() > 0 || available;
										// Example: an optional update sets litted, picks the
										// colour from the postpone state, and turns update off so
										// the plain colour circle is used. A mandatory update
										// keeps update on and hides the badge in the up phase.
										if (available) {
											boolean forced = AppUpdater.isMandatoryUpdate();
											litted = !forced;
											if (litted) {
												color = AppUpdater.isPostponeExpired() ? BaseActivity.ICON_COLOR_LIGHT : BaseActivity.ICON_COLOR_DARK;
											}
											update = forced;
											hideWhenUp = forced;
										} else {
											hideWhenUp = true;
										}
										smallText = true;
										showIcon = true;
										iconRef = "@drawable;vmg_upgrade_white";
									} else if (userData.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
										alert = ApkUpdater.checkUpdate() > 0 || AppUpdater.hasUpdate();
									} else if (userData.equals("talvovan_notifications")) {
										if (source != null && source instanceof BaseActivity) {
											count = BaseActivity.getImportantCount();
											int notifications = ((BaseActivity)source).getNotificationCount();
											// Example: 2 important and 5 total give count 5 and
											// count2 2 when up, and count 2 and count2 5 when
											// down. With no important notifications, only the
											// total shows.
											update = count > 0;
											if (update) {
												if (up) {
													count2 = count;
													count = notifications;
												} else
													count2 = notifications;
											} else
												count = notifications;
										}
									} else if (userData.equals("my_attention_on")) {
										count = Element.getRightCounter();
									} else if (userData.equals("attention_on")) {
										count = Element.getDiffCounter();
									} else if (userData.equals("CMMA.TAB_CONTACTS_TAG")) {
										count = BaseActivity.getContactsCount();
									} else if (userData.equals("CMMA.TAB_MESSAGES_HISTORY_TAG")) {
										if (source != null && source instanceof BaseActivity) {
											// The message count is primary when up and the history
											// count when down; the other becomes count2.
											if (up) {
												count = ((BaseActivity)source).getMessageCount();
												count2 = ((BaseActivity)source).getHistoryCount();
											} else {
												count = ((BaseActivity)source).getHistoryCount();
												count2 = ((BaseActivity)source).getMessageCount();
											}
										}
									} else if (userData.equals("CMMA.TAB_FORUMS_TAG")) {
										if (source != null && source instanceof BaseActivity) {
											count = ((BaseActivity)source).getForumUnreadCount();
											int newCount = ((BaseActivity)source).getForumNewCount();
											update = count > 0;
											// Same swap as the notifications tag, but only in
											// ordered mode. Unordered mode shows the unread count
											// alone, or the new count when nothing is unread.
											if (ordered) {
												if (update) {
													if (up) {
														count2 = count;
														count = newCount;
													} else
														count2 = newCount;
												} else
													count = newCount;
											} else if (!update)
												count = newCount;
										}
									} else if (userData.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG")) {
										if (source != null && source instanceof BaseActivity)
											count = BaseActivity.getImportantCount();
									} else if (userData.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG")) {
										// The tag is split at '>' and the remainder is used as a
										// profile name. An empty remainder falls back to the left
										// counter.
										TextUtils2.StringScanner scr = new TextUtils2.StringScanner(userData);
										scr.readUntilString(">");
										String profileName = scr.readRest();
										if (profileName.length() <= 0) {
											count = Element.getLeftCounter();
										} else {
											Element.ProfileCounter counter = Element.findProfileCounter(profileName);
											// A missing counter or non-positive ids leave count at
											// 0, which hides the badge.
											if (counter != null && counter.typeId > 0 && counter.itemId > 0)
												count = Element.countFor(counter.itemId, counter.typeId);
										}
									} else if (userData.equals("MHELA.UNREAD_MSGS_ICON_TAG")) {
										Object tag = holder.container.getTag();
										if (tag != null && tag instanceof Element) {
											count = ((Element)tag).countChildrenOfType(1);
											largeText = count > 0;
										}
										// Hiding or showing this badge also toggles the
										// container's parent, which must be a View.
										shouldParent = true;
									} else if (userData.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG")) {
										Object tag = holder.container.getTag();
										// count is assigned inside the condition; the else branch
										// resets it to 0 when there is no Element tag.
										if (tag != null && tag instanceof Element
												&& (count = ElementCounter.countUnread((Element)tag)) > 0) {
											int secondary = ElementCounter.countUnreadSecondary((Element)tag);
											update = secondary > 0;
											if (ordered) {
												if (update) {
													// The order is the reverse of the other tabs: up
													// keeps the unread count in front, and down puts the
													// secondary count in front.
													if (up)
														count2 = secondary;
													else {
														count2 = count;
														count = secondary;
													}
												}
											} else if (update)
												count = secondary;
											highlight = true;
										} else
											count = 0;
									} else if (userData.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG")
											|| userData.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG")) {
										Object tag = holder.container.getTag();
										if (tag != null && tag instanceof Element)
											count = ((Element)tag).countChildrenOfType(1);
										largeText = count > 0;
									} else if (userData.equals("OERC.ELEMENT_TAB_MESSAGES_TAG")) {
										if (source != null && source instanceof Element)
											count = ((Element)source).countChildrenOfType(1);
									} else if (userData.equals("OERC.ELEMENT_TAB_FORUM_TAG")) {
										if (source != null && source instanceof Element) {
											int primary = ElementCounter.countPrimary((Element)source, true);
											if (primary <= 0) {
												update = false;
											} else {
												count = ElementCounter.countSecondary((Element)source, true);
												update = count > 0;
												if (update) {
													if (up) {
														count2 = count;
														count = primary;
													} else
														count2 = primary;
												} else
													count = primary;
											}
										}
									}
									
									// Nothing to show: clears the label, unless text is managed
									// elsewhere, and hides the container. An alert keeps the badge
									// visible even with zero counts.
									if (!alert && count <= 0 && count2 <= 0) {
										if (setText)
											holder.label.setText("");
										holder.container.setVisibility(View.GONE);
										if (shouldParent)
											((View)holder.container.getParent()).setVisibility(View.GONE);
										continue;
									}
									
									String text = TextUtils2.formatCount(count);
									// An alert badge shows only its drawable and icon, with no
									// number.
									if (alert)
										text = "";
									
									// Light colours apply in the down phase or when litted. Dark
									// colours apply in the up phase.
									int background = litted || !up ? BaseActivity.ICON_COLOR_LIGHT : BaseActivity.ICON_COLOR_DARK;
									int text_color = litted || !up ? BaseActivity.TEXT_COLOR_LIGHT : BaseActivity.TEXT_COLOR_DARK;
									Drawable drawable;
									// Phase-driven circle: bordered when litted or down, plain
									// when up. Without update, a fixed colour circle is used (the
									// given colour, or dark).
									if (update) {
										drawable = litted ? new TabsController.BorderedCircleDrawable(background, BaseActivity.BORDER_COLOR, 1)
												: up ? new TabsController.CircleDrawable(background)
												: new TabsController.BorderedCircleDrawable(background, BaseActivity.BORDER_COLOR, 1);
									} else if (color != null) {
										text_color = color;
										drawable = new TabsController.CircleDrawable(color);
									} else {
										text_color = BaseActivity.TEXT_COLOR_DARK;
										drawable = new TabsController.CircleDrawable(BaseActivity.ICON_COLOR_DARK);
									}
									
									if (setText) {
										holder.label.setText(text);
										holder.label.setTextColor(text_color);
										if (largeText) {
											// Casts source to Context, so a holder that sets
											// largeText or smallText must have a Context as its
											// source.
											TextScaler.setTypefaceRecursive(holder.label, (Context)holder.source);
											holder.label.setIncludeFontPadding(false);
											// Scales the message text size to five sixths for
											// large badges and 3.5 sixths for small ones.
											TextScaler.setTextSize(holder.label, FontSettingsPanel.getMessagesTextSize() * 5.0f / 6.0f);
											TextScaler.setDefaultPadding(holder.label, (Context)holder.source);
										} else if (smallText) {
											TextScaler.setTypefaceRecursive(holder.label, (Context)holder.source);
											holder.label.setIncludeFontPadding(false);
											TextScaler.setTextSize(holder.label, FontSettingsPanel.getMessagesTextSize() * 3.5f / 6.0f);
											TextScaler.setDefaultPadding(holder.label, (Context)holder.source);
										}

										// Measures the label at its natural size (UNSPECIFIED
										// specs). It uses the shown text when up, and the count2
										// text when down before restoring the shown text. The
										// badge is then sized to that height and width.
										if (ordered && count2 >= 0) {
											int im = 0;
											int jm = 0;
											if (up) {
												holder.label.setText(text);
												holder.label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
														View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
												jm = holder.label.getMeasuredHeight();
												im = holder.label.getMeasuredWidth();
											} else {
												String text2 = TextUtils2.formatCountOptional(count2, true);
												holder.label.setText(text2);
												holder.label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
														View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
												jm = holder.label.getMeasuredHeight();
												im = holder.label.getMeasuredWidth();
												holder.label.setText(text);
											}

											BaseActivity.showCountBadgeSized(holder.container, jm, im, highlight);
											
										} else
											BaseActivity.showNewCountBadge(holder.container, holder.label, highlight);
									}
									
									// Shown in every phase unless hideWhenUp is set, in which case
									// it is shown only in the down phase.
									if (!up || !hideWhenUp) {
										DrawableUtils.setDrawable(holder.container, drawable);
										
										holder.container.setVisibility(View.VISIBLE);
										holder.container.requestLayout();
										// The icon is touched only for badges that request it; a
										// null ref hides it.
										if (showIcon && holder.icon != null) {
											if (iconRef != null)
												holder.icon.setImageDrawable(ImageUtils.getDrawableByRef(iconRef));
											holder.icon.setVisibility(iconRef != null ? View.VISIBLE : View.GONE);
										}
										if (shouldParent)
											((View)holder.container.getParent()).setVisibility(View.VISIBLE);
										continue;
									}
									holder.container.setVisibility(View.GONE);
								} else if (obj instanceof NotificationIcon) {
									NotificationIcon item = ((NotificationIcon)obj).resolveAliases();
									String userData2 = item.key;
									// Incomplete items are skipped; an item without a key is
									// hidden.
									if (item.root == null || item.label == null || item.icon == null)
										continue;
									if (userData2 == null) {
										item.root.setVisibility(View.GONE);
										continue;
									}
									// Label colour defaults to white unless an update changes it
									// below.
									int color2 = Color.parseColor("#ffffff");
									Integer tint = null;
									String title = null;
									if (userData2.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
										boolean available = AppUpdater.hasUpdate();
										boolean pending = ApkUpdater.checkUpdate() > 0;
										boolean alert = available || pending;
										// With a downloaded update, the mandatory flag decides
										// forced; with only a pending APK, forced is true.
										boolean forced = available ? AppUpdater.isMandatoryUpdate() : alert;
										boolean active = !forced ? AppUpdater.isPostponeExpired() : false;
										
										if (alert) {
											tint = active ? BaseActivity.ICON_COLOR_LIGHT : BaseActivity.ICON_COLOR_DARK;
											title = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";
											if (forced) {
												// A forced update alternates the tint between dark
												// (up) and light (down), and lightens the label only
												// when down.
												tint = up ? BaseActivity.ICON_COLOR_DARK : BaseActivity.ICON_COLOR_LIGHT;
												if (!up)
													color2 = BaseActivity.ICON_COLOR_LIGHT;
											} else if (active) {
												color2 = BaseActivity.ICON_COLOR_LIGHT;
											}
										}
									}
										
									// Every key except the new-version one leaves title null, so
									// the item is hidden.
									if (title != null) {
										item.root.setVisibility(View.VISIBLE);
										item.icon.setImageDrawable(ImageUtils.getDrawableByRef(title));
										if (tint != null) {
											DrawableUtils.setDrawable(item.icon, new TabsController.CircleDrawable(tint));
										} else {
											DrawableUtils.setDrawable(item.icon, null);
										}
										item.label.setTextColor(color2);
									} else
										item.root.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			});
			break;
		// Steps 0 to 11 linearly over 1080 ms, and each step is 30 degrees. That gives 12
		// positions of about 90 ms each, from 0 to 330 degrees.
		case 444:
			// ringing bell
			animator = ValueAnimator.ofInt(0, 11);
			
			((ValueAnimator)animator).setDuration(1080);
			((ValueAnimator)animator).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)animator).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)animator).setInterpolator(new LinearInterpolator());
			((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					HashSet<Object> views = targets.get(444);
					if (views != null) {
						synchronized (views) {
							Iterator<Object> it = views.iterator();
							while (it.hasNext()) {
								Object obj = it.next();
								if (obj == null) {
									it.remove();
									continue;
								}
								if (obj instanceof View) {
									View v = (View) obj;
									v.setPivotX(0.5f * v.getWidth());
									v.setPivotY(0.5f * v.getHeight());
									// Integer cast matches the ofInt animator.
									int val = (Integer) animation.getAnimatedValue();
									float deg = 30f * val;
									v.setRotation(deg);
								}
							}
						}
					}
				}
			});
			break;
		// The animator only paces frames; the angle comes from the clock below.
		case 555:
			// spinning busy logo
			animator = ValueAnimator.ofInt(0, 11);
			
			((ValueAnimator)animator).setDuration(2000);
			((ValueAnimator)animator).setRepeatMode(ValueAnimator.RESTART);
			((ValueAnimator)animator).setRepeatCount(ValueAnimator.INFINITE);
			((ValueAnimator)animator).setInterpolator(new LinearInterpolator());
			((ValueAnimator)animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					HashSet<Object> views = targets.get(555);
					if (views != null) {
						synchronized (views) {
							Iterator<Object> it = views.iterator();
							while (it.hasNext()) {
								Object obj = it.next();
								if (obj == null) {
									it.remove();
									continue;
								}
								if (obj instanceof View) {
									View v = (View) obj;
									v.setPivotX(0.5f * v.getWidth());
									v.setPivotY(0.5f * v.getHeight());
									// Example: a clock remainder of 500 ms gives 500 / 2000 × 360
									// = 90 degrees, so every target shows the same angle and turns
									// once every 2 s.
									int val = (int)(System.currentTimeMillis() % 2000);
									float deg = (float) val / 2000 * 360f;
									v.setRotation(deg);
								}
							}
						}
					}
				}
			});
			break;
		}
		
		// Only ids with a case reach here with an animator; others leave the map unchanged.
		if (animator != null) {
			animators.put(animation, animator);
		}
	}
}
