/*
 * Drives the About screen. bindViews receives the inflated views, and setupViews styles them,
 * picks the icon, title, name and version text and wires the click handlers. refresh then decides
 * which upgrade rows are visible. There are two upgrade paths: an in-app APK download through
 * ApkUpdater, offered when a primary host is set, and a Google Play link, offered only when no
 * primary host is set. The hosting screen forwards resume, UI messages and activity results to
 * onResume, handleUiMessage and handleActivityResult; package-change messages set the flags that
 * the Play Market row reads.
 */
package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.ElementSelectListener;
import app.model.EditionInfo;
import app.sections.SectionSeeder;
import app.session.NetClient;
import app.text.TextUtils2;
import app.ui.ApiClient;
import app.ui.ApkUpdater;
import app.ui.AppLog;
import app.ui.BundleUtils;
import app.ui.CheckPasswordDialog;
import app.ui.HomepageState;
import app.ui.ResourceUtils;
import app.ui.ResourceHelper;
import app.ui.UpgradeInfo;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054297.ApplicationCustom;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.DialogActivity;
import ru.talvovan.app_288000054297.FontTestActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.TechInfoActivity;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

/**
 * Handles clicks on the upgrade and Play Market rows itself; the version label gets its own
 * anonymous listeners in setupViews.
 */
public class AboutAppView implements View.OnClickListener {
    private ElementSelectListener callback;
    private BaseActivity activity;
    private TextView titleView;
    private ImageView logoView;
    private ImageView shareView;
	private ImageView iconView;
	private TextView nameView;
	private TextView versionView;
    private TextView upgradeText;
    private ImageView upgradeImage;
    private LinearLayout upgradeLayout;
	private TextView descriptionView;
    private LinearLayout playMarketUpgradeLayout;
    private ScrollView scrollView;
	/**
	 * Counts taps on the version label: five taps raise it to 5, and the sixth tap resets it to 0
	 * and opens the password dialog.
	 */
	private int tapCount = 0;

	private ImageView bannerView;
	private TextView bannerText;
	private Host host;

	/**
	 * Both flags are set only by message 166 for this app's own package. When both are true, the
	 * Play Market row is offered without asking UpgradeInfo for a pending version.
	 */
	private boolean updateReady = false;
	private boolean packageChanged = false;

	/**
	 * Declares no methods; the constructor only stores the instance.
	 */
	public static interface Host {
	}

    public AboutAppView(BaseActivity activity, ElementSelectListener callback, Host host) {
		this.activity = activity;
		this.callback = callback;
		this.host = host;
    }
    
    /**
     * Resolves the title in this order: the brand title from SectionSeeder; if that is empty, the
     * site's organisation name for a registered user or else the last saved homepage name; if that
     * is still blank, a fixed title chosen by market type, where the first matching check wins.
     * Unassigned and minor types return their display name directly. If no type matches, the
     * default communicator title from the first format stays.
     */
    private String buildTitle() {
    	String lineSeparator = TextUtils2.lineSeparator();
		String title = String.format("Коммуникатор%sДеловой Мост", lineSeparator);
		String brandTitle = SectionSeeder.getBrandTitle();
		if (brandTitle == null || brandTitle.length() <= 0) {
			if (NetClient.isRegisteredUserExists()) {
				// данные авторизации имеются, пробуем взять название организации с сайта
				brandTitle = ApiClient.fetchBrandName();
			} else {
				// иначе берём последнее сохранённое название
				HomepageState.loadContent(true);
				brandTitle = HomepageState.getAppName();
			}
			if (TextUtils2.isBlank(brandTitle)) {
				if (SectionSeeder.isScrapMarketType()) {
					title = String.format("Торговая площадка%sЛотМаркет", lineSeparator);
				} else if (SectionSeeder.isGrainMarketType()) {
					title = String.format("Торговая площадка%sАгроБиржа.example", lineSeparator);
				} else if (SectionSeeder.isTenderMarketType()) {
					title = String.format("Торговая площадка%sТендерЛист.example", lineSeparator);
				} else if (SectionSeeder.isSugarMarketType()) {
					title = String.format("Торговая площадка%sСладБиржа.example", lineSeparator);
				} else if (SectionSeeder.isGrainBoardType()) {
					title = String.format("Информагенство%sКолос Инфо", lineSeparator);
				} else if (SectionSeeder.isMetalType()) {
					title = String.format("Информагенство%sСтальВестник.example", lineSeparator);
				} else if (SectionSeeder.isDebtType()) {
					title = String.format("Коммуникатор%sФинКонтроль", lineSeparator);
				} else if (SectionSeeder.isFreightMarketType()) {
					title = String.format("Торговая площадка%sПутьТранс", lineSeparator);
				} else if (SectionSeeder.isSkladyType()) {
					title = String.format("Складские услуги:%sсклады, хранилища, элеваторы", lineSeparator);
				} else if (SectionSeeder.isTehoType()) {
					title = String.format("Промышленное оборудование,%sинструменты, спецтехника", lineSeparator);
				} else if (SectionSeeder.isCompromType()) {
					title = String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий", lineSeparator);
				} else if (SectionSeeder.isUnassignedType()) {
					return SectionSeeder.getDisplayName();
				} else if (SectionSeeder.isMinorType()) {
					return EditionInfo.getDisplayName();
				} else if (SectionSeeder.isCorporateType()) {
					title = "Корпоративный Коммуникатор для сотрудников";
				} else if (SectionSeeder.isOuterOrgType()) {
					title = "Корпоративный Коммуникатор для клиентов";
				} else if (SectionSeeder.isInnerComType()) {
					title = "Коммуникатор Деловой Мост для закрытых сообществ";
				} else if (SectionSeeder.isOuterComType()) {
					title = "Коммуникатор Деловой Мост для сообществ";
				}
			} else {
				title = brandTitle;
			}
		} else {
			title = brandTitle;
		}
		return title;
	}

	private void setupViews() {
        scrollView.setScrollbarFadingEnabled(false);
        upgradeImage.setOnClickListener(this);
        upgradeText.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        shareView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        playMarketUpgradeLayout.setOnClickListener(this);
		// The icon edge is 150 dp converted to pixels. Only for the unassigned type is a branded
		// icon tried: the vmg-branded one first, then the original one padded to a square.
		int size = ViewUtils.dpToPx(150, ApplicationCustom.getAppContext());
		int height = size;
		boolean iconLoaded = false;
		if (SectionSeeder.isUnassignedType()) {
			try {
				Drawable iconDrawable = null;
				int drawableId = ResourceHelper.getDrawableId(activity, "vmg_branded_application_icon");
				if (drawableId > 0) {
					iconDrawable = ResourceUtils.getDrawableByRef("@drawable;vmg_empty;vmg_branded_application_icon");
				} else {
					drawableId = ResourceHelper.getDrawableId(activity, "branded_application_icon_original");
					if (drawableId > 0) {
						Bitmap icon = ResourceUtils.toBitmap(ResourceUtils.getDrawableByRef("@drawable;branded_application_icon_original"), "branded_application_icon_original", false);
						if (icon != null) {
							int newSize = size;
							// Small icons are not scaled up. With size 450 px and a 96×120 icon,
							// newSize is 120 and the bitmap is padded to 120×120; if either side
							// reaches size, it is padded to size×size.
							if (icon.getWidth() < size && icon.getHeight() < size) {
								newSize = Math.max(icon.getWidth(), icon.getHeight());
							}
							icon = ResourceUtils.padToSize(icon, newSize, newSize);
							if (icon != null) {
								iconDrawable = new BitmapDrawable(ResourceUtils.getResources2(), icon);
								// Height is changed only here, so the image box stays square and
								// matches the padded bitmap.
								height = size = newSize;
							}
						}
					}
				}
				if (iconDrawable != null) {
					iconView.setImageDrawable(iconDrawable);
					iconLoaded = true;
				}
			} catch (Exception e) {
			}
		}
        // Runs for every type. When the branded load was skipped, failed or threw, iconLoaded is
        // still false and the standard about icon is set just below.
        ViewUtils.setImageSize(iconView, size, height);
		if (!iconLoaded) {
			// стандартная иконка, если брендированную загрузить не удалось
			iconView.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_empty;vmg_main_menu_item_about"));
		}
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		int padding = ViewUtils.dpToPx(5, ApplicationCustom.getAppContext());
		int hpadding = padding * 2;
		// The background is copied through its constant state and mutated, so setting it to light
		// grey does not recolour other drawables sharing that state. The Play Market row repeats
		// the same steps.
		GradientDrawable likeDrawable = (GradientDrawable) upgradeLayout.getBackground();
		GradientDrawable drawable = (GradientDrawable) likeDrawable.getConstantState().newDrawable();
		drawable = (GradientDrawable) drawable.mutate();
		drawable.setColor(Color.LTGRAY);
		upgradeLayout.setBackgroundDrawable(drawable);
		upgradeLayout.setPadding(hpadding, padding, hpadding, padding);
		likeDrawable = (GradientDrawable) playMarketUpgradeLayout.getBackground();
		drawable = (GradientDrawable) likeDrawable.getConstantState().newDrawable();
		drawable = (GradientDrawable) drawable.mutate();
		drawable.setColor(Color.LTGRAY);
		playMarketUpgradeLayout.setBackgroundDrawable(drawable);
		playMarketUpgradeLayout.setPadding(hpadding, padding, hpadding, padding);
        // The title uses 1.2 times the text scale, name and version use 1.0, and the upgrade and
        // description texts use 1.2 × 0.75 = 0.9.
        float fsize = DisplayUtils.getTextScale() * 1.2f;
        float size2 = DisplayUtils.getTextScale() * 1.0f;
        if (titleView != null) {
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
		styleText(titleView, fsize, true);
		styleText(nameView, size2, true);
		styleText(versionView, size2, true);
		styleText(upgradeText, fsize * 0.75f, false);
		styleText(descriptionView, fsize * 0.75f, false);
		String lineSeparator = TextUtils2.lineSeparator();
		String title = buildTitle();
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		titleView.setText(title);
		String name = "Приложение для Андроид";
		// A brand domain overrides every type-specific name. Special types fill %s with Android; a
		// special type that matches none of the four checks formats the generic name, which has no
		// placeholder, and so leaves it unchanged.
		String domain = SectionSeeder.getBrandDomain();
		if (domain != null && domain.length() > 0) {
			name = domain;
		} else {
			if (SectionSeeder.isDefaultType()) {
				name = "Клиентская версия для Android";
			} else if (SectionSeeder.isSpecialType()) {
				if (SectionSeeder.isCorporateType()) {
					name = "Корпоративная версия для %s";
				} else if (SectionSeeder.isOuterOrgType()) {
					name = "Клиентская версия для %s";
				} else if (SectionSeeder.isInnerComType()) {
					name = "%s версия для закрытых сообществ";
				} else if (SectionSeeder.isOuterComType()) {
					name = "%s версия для открытых сообществ";
				}
				name = String.format(name, "Android");
			} else if (SectionSeeder.isMinorType()) {
				name = EditionInfo.getBrandName();
			}
		}
		nameView.setText(name);
		// Shows the full host and the version code on two lines; handleUiMessage rebuilds the same
		// string on message 3.
		String versionMsg = SectionSeeder.buildFullHost() + lineSeparator + SectionSeeder.getVersionCode();
		versionView.setText(versionMsg);
		versionView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Replaces the line break with a dot, so the clipboard gets one line in the form
				// host.code.
				TextUtils2.copyToClipboard(activity, versionView.getText().toString().replace(lineSeparator, "."), "app_ver_copy");
				Toast.makeText(activity, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		versionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tapCount < 5) {
					tapCount++;
				} else {
					tapCount = 0;
					CheckPasswordDialog.showCheckPasswordDialog(activity, new CheckPasswordDialog.PasswordVerifier() {

						@Override
						public int verify(String input) {
							// Returns 0 for null or blank input, 2 for input equal to
							// TechInfoActivity.buildInfoString(), and 1 for any other input.
							int result = 1;
							if (input != null && input.trim().length() != 0) {
								if (input.equals(TechInfoActivity.buildInfoString())) {
									result = 2;
								}
							} else {
								result = 0;
							}
							return result;
						}
							
					}, new CheckPasswordDialog.ActionCallback() {
						
						@Override
						public void onAction(int code) {
							// Only code 0 opens the font test screen; every other code does
							// nothing here.
							if (code == 0) {
								Intent intent = new Intent(activity, FontTestActivity.class);
								BaseActivity.startActivitySafely(activity, intent, "tia:" + "font_test");
							}
						}
					});
				}
			}
		});
		// Sets the visibility of the upgrade rows once every view is configured.
		refresh();
    }
    
    private void styleText(TextView textView, float fontSize, boolean setColor) {
    	// Null views are skipped. setColor forces black text, which is used only for the title,
    	// name and version.
    	if (textView != null) {
    		textView.setIncludeFontPadding(false);
    		if (setColor) {
    			textView.setTextColor(Color.BLACK);
    		}
    		ViewUtils.applyStyle(textView, ApplicationCustom.getAppContext(), fontSize);
    	}
    }

    @Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.aboutAppInfoUpgradeImg:
		case R.id.aboutAppInfoUpgradeText:
		case R.id.aboutAppInfoUpgradeLayout:{
			String host = SectionSeeder.getPrimaryHost();
			// Offers the in-app update only when a primary host exists and
			// ApkUpdater.checkUpdate() is non-negative; otherwise the row hides itself, by the
			// same rule updateVisibility uses.
			boolean updateMenu = (host != null && host.length() > 0 && ApkUpdater.checkUpdate() >= 0);
	        if (updateMenu) {
	        	// While a download is running, taps on the row do nothing.
	        	if (ApkUpdater.isInProgress()) return;
				ComplaintDialogButton messageBody = new ComplaintDialogButton("Обновление", "Появилась новая версия приложения. Установить?", 
	        			2, -1);
	        	DialogActivity.showDialog(activity, messageBody, new ComplaintDialogButton.ChoiceListener() {
	        		@Override
	        		public void onChoiceSelected(ComplaintDialogButton chooser, int which) {
	        			// Only choice 2 starts the download; any other choice closes the dialog
	        			// with no action.
	        			if (which == 2)
	        				startUpdateDownload();
	        		}

	        	}, false);
			} else {
				if (upgradeLayout != null) {
					upgradeLayout.setVisibility(View.GONE);
				}
			}
			break;}
		case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
		case R.id.aboutAppInfoUpgradePlayMarketIconImg:
		case R.id.aboutAppInfoUpgradeFromPlayMarketText:
		case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:{
			// Uses the same test as updateVisibility: the flags from message 166, or else a
			// pending version from UpgradeInfo. When the flags decide, version stays null. Play
			// opens only if the upgrade message is non-empty.
			boolean updateMenu = packageChanged && updateReady;
			String version = null;
			if (!updateMenu) {
				version = UpgradeInfo.getPendingVersion();
				updateMenu = (version != null);
			}
	        if (updateMenu) {
				String msg = UpgradeInfo.getUpgradeMessage(version);
				if (msg != null && msg.length() > 0) {
					openGooglePlay();
				}
			} else {
				if (playMarketUpgradeLayout != null) {
					playMarketUpgradeLayout.setVisibility(View.GONE);
				}
			}
			break;}
		}
	}
	
	/**
	 * Targets the Play Store app package with this app's package id. A failed start and a thrown
	 * exception show the same toast, and the exception is also logged.
	 */
	private void openGooglePlay() {
		try {
			String packageName = activity.getPackageName();
			String url = String.format("https://play.google.com/store/apps/details?id=%s", packageName);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.setPackage("com.android.vending");
			if (!BaseActivity.startActivitySafely(activity, i, "aarc:google_play=" + url)) {
				Toast.makeText(activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			AppLog.logException(e);
			Toast.makeText(activity, "Не удалось перейти в Google Play", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ApkUpdater receives the activity as context before a new instance is executed.
	 */
	private void startUpdateDownload() {
		if (ApkUpdater.isInProgress()) return;
		if (! ApkUpdater.isInProgress()) {
			ApkUpdater.setContext(activity);
			ApkUpdater apkUpdater = new ApkUpdater();
			apkUpdater.execute();
		}
	}
	
	/**
	 * Notifies the listener by passing a null element with code 5.
	 */
	public void notifyClosed() {
		if (callback != null) {
			callback.onElementSelected(null, 5);
		}
	}

	/**
	 * Always returns false, so the caller never treats a message as consumed here.
	 */
	public boolean handleUiMessage(Message msg) {
		switch (msg.what) {
		case 3:
			// Message 3 refreshes visibility only when arg1 is 7, but it rewrites the version
			// label whenever that view exists.
			if (msg.arg1 == 7) {
				refresh();
			}
			if (versionView != null) {
				String lineSeparator = TextUtils2.lineSeparator();
				String title = null;
				String inf = null;
				title = SectionSeeder.buildFullHost() + lineSeparator + SectionSeeder.getVersionCode();
				inf = title;
				versionView.setText(inf);
			}
			break;
		case 140:
			// Re-evaluates the rows without the UpgradeInfo.refresh call that refresh() makes.
			updateVisibility(false);
			break;
        case 185:
        case 190:
            if (titleView != null) {
            	String title = buildTitle();
            	titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            	titleView.setText(title);
            }
            break;
		case 166: {
			Object data = msg.obj;
			// Only a String equal to this app's package counts. arg2 equal to 1 marks the update
			// as ready, and refresh re-evaluates the Play Market row. A thrown exception is
			// swallowed.
			if (data != null && data instanceof String) {
				String appPackage = (String) data;
				try {
					if (appPackage.equals(activity.getPackageName())) {
						// сообщение относится к нашему пакету
						packageChanged = true;
						updateReady = msg.arg2 == 1;
						refresh();
					}
				} catch (Exception e) {
				}
			}
			break;}
		}
		return false;
	}

	/**
	 * Returns true only for request 10 with RESULT_OK, and then only when data is null or the
	 * chosen fragment is base_activity_app_about; removing the prefix from that value gives
	 * app_about. replace removes every occurrence of the prefix, not only the leading one.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return true;
			}
			String itemFragment = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
			if (itemFragment.startsWith("base_activity_")) {
				itemFragment = itemFragment.replace("base_activity_", "");
				if (itemFragment.equals("app_about")) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void onResume() {
		refresh();
	}
    
    /**
     * Stores all views and then runs setupViews at once. Every view that setupViews uses without a
     * null check must therefore be passed in non-null, and bindViews must run before refresh,
     * onResume or handleUiMessage.
     */
    public void bindViews(TextView titleView, ImageView iconView, TextView nameView, TextView versionView, ImageView upgradeImage,
                          TextView upgradeText, LinearLayout upgradeLayout, ScrollView scrollView, ImageView bannerView, TextView bannerText,
                          ImageView logoView, ImageView shareView, TextView descriptionView, LinearLayout playMarketUpgradeLayout) {
        this.titleView = titleView;
        this.iconView = iconView;
        this.nameView = nameView;
        this.versionView = versionView;
        this.upgradeImage = upgradeImage;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.scrollView = scrollView;
        this.bannerView = bannerView;
        this.bannerText = bannerText;
        this.logoView = logoView;
        this.shareView = shareView;
        this.descriptionView = descriptionView;
        this.playMarketUpgradeLayout = playMarketUpgradeLayout;
        setupViews();
    }
    
    public void refresh() {
    	updateVisibility(true);
    }

	/**
	 * The Play Market row is hidden whenever a primary host is set. With no host, it is shown only
	 * for types other than default and unassigned, when the flags or a pending version indicate an
	 * update and the upgrade message is non-empty. When no update is indicated, its visibility is
	 * left as it was. A true fromControlResume, passed by refresh, also calls UpgradeInfo.refresh
	 * first.
	 */
	public void updateVisibility(boolean fromControlResume) {
		boolean hasHome = !SectionSeeder.isDefaultType() && !SectionSeeder.isUnassignedType();
		String version = null;
    	String hostName = SectionSeeder.getPrimaryHost();
    	boolean hostEmpty = hostName == null || hostName.length() == 0;
		if (!hostEmpty) {
	    	playMarketUpgradeLayout.setVisibility(View.GONE);
		} else {
			boolean updateMenu = false;
        	if (hasHome) {
        		if (packageChanged && updateReady) {
	        		updateMenu = true;
	        	} else {
					version = UpgradeInfo.getPendingVersion();
					updateMenu = (version != null);
	        	}
        	}
			if (updateMenu) {
			   	if (fromControlResume) {
			   		UpgradeInfo.refresh();
			   	}
				String msg = UpgradeInfo.getUpgradeMessage(version);
				boolean hasMsg = false;
				if (msg != null && msg.length() > 0) {
					hasMsg = true;
				}
				if (this.playMarketUpgradeLayout != null) {
					this.playMarketUpgradeLayout.setVisibility(hasMsg ? View.VISIBLE : View.GONE);
				}
			}
		}
        if (upgradeLayout != null) {
        	// The in-app upgrade row is decided separately: it is visible only when a primary host
        	// exists and checkUpdate() is non-negative.
        	boolean upgradeEnabled = !hostEmpty && ApkUpdater.checkUpdate() >= 0;
        	upgradeLayout.setVisibility(upgradeEnabled ? View.VISIBLE : View.GONE);
        }
	}

}
