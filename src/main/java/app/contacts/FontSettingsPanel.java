/*
 * Lets the user adjust and store font sizes and line spacing for one of three areas, chosen by
 * mode: 0 for contact rows, 1 for message bubbles and 2 for marks. Static getters read each value
 * lazily from PrefsCache under the "font_settings" group and keep it in a static cache. The panel
 * copies those cached values into static edited values, which the plus/minus buttons and the
 * TextWatchers change while redrawing the preview views. saveSizes copies the edited values back
 * into the cache and into PrefsCache; the OK button, the apply button or the save prompt triggers
 * it. setViews must be called first, because it stores and wires the views, and since the cache
 * and edited fields are static, every panel instance and every caller of the getters shares them.
 */
package app.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.text.TextUtils2;
import app.ui.DrawableUtils;
import app.ui.PrefsCache;
import app.ui.ResourceUtils;
import app.ui.TextScaler;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/**
 * Панель настройки шрифта текста контакта/сообщений/пометок
 */
public class FontSettingsPanel implements View.OnClickListener {

    /**
     * Cached message sizes loaded from PrefsCache. A value of -1 marks a value not yet read, so
     * the getters treat any negative number as a miss and reload it.
     */
    private static float cachedMessagesTextSize = -1.0f;
    private static float cachedMessagesDateSize = -1.0f;
    private static float cachedMessagesLineSpacingSize = -1.0f;
    /**
     * Line spacing uses this flag instead of the negative sentinel, so a stored spacing below zero
     * still counts as loaded and is not reread on every call; resetCache clears the flag.
     */
    private static boolean messagesLineSpacingCached = false;

	/**
	 * Working copies changed inside the panel. setupViews seeds them from the cache and saveSizes
	 * writes them back. Being static, they outlive any single panel instance.
	 */
	private static float editedMessagesTextSize = -1.0f;
	private static float editedMessagesDateSize = -1.0f;
	private static float editedMessagesLineSpacingSize = -1.0f;

    /**
     * Cached marks values, with the same -1 sentinel rule as the message values and a separate
     * flag for line spacing.
     */
    private static float cachedMarksTextSize = -1.0f;
    private static float cachedMarksLineSpacingSize = -1.0f;
    private static boolean marksLineSpacingCached = false;

	/**
	 * Working marks values, seeded in mode 2 by setupViews and stored by saveSizes.
	 */
	private static float editedMarksTextSize = -1.0f;
    private static float editedMarksLineSpacingSize = -1.0f;

    /**
     * Receives onClose after OK or after the save prompt closes. It may be null, and notifyDone
     * checks for that.
     */
    private Callback callback;
	private BaseActivity activity;
	/**
	 * Selects the area handled: 0 contacts, 1 messages, 2 marks. With any other value setupViews
	 * and saveSizes do nothing and isModified returns false.
	 */
	private int mode;

	/**
	 * Contact name sizes follow the same split into cached and edited values, and the same -1
	 * sentinel, as the message values.
	 */
	private static float cachedContactUserNameSize = -1.0f;
	private static float cachedContactOrgNameSize = -1.0f;
	private static float cachedContactGroupNameSize = -1.0f;
	private static float editedContactUserNameSize = -1.0f;
	private static float editedContactOrgNameSize = -1.0f;
	private static float editedContactGroupNameSize = -1.0f;
	// Флаги пропуска одного срабатывания соответствующего TextWatcher
	private static boolean suppressContactUserWatcher = false;
	private static boolean suppressContactOrgWatcher = false;
	private static boolean suppressContactGroupWatcher = false;
	private static boolean suppressMessagesTextWatcher = false;
	private static boolean suppressMessagesDateWatcher = false;
	private static boolean suppressMessagesLineSpacingWatcher = false;
	private static boolean suppressMarksTextWatcher = false;
	private static boolean suppressMarksLineSpacingWatcher = false;

	/**
	 * Views stay null until setViews. Only the ones the current mode uses must be non-null,
	 * because setupViews dereferences them without checks, while onClick checks each edit field
	 * before using it.
	 */
	private ImageView arrowImage = null;
	private LinearLayout contactsPanel = null;
	private TextView contactUserNameView = null;
	private TextView contactOrgNameView = null;
	private TextView contactGroupNameView = null;
	private Button contactsFirstButton = null;
	private Button contactsSecondButton = null;
	private Button contactsThirdButton = null;
	private Button contactsFourthButton = null;
	private Button contactsFifthButton = null;
	private Button contactsSixthButton = null;
	private LinearLayout messagesPanel = null;
	private LinearLayout bubblePanel = null;
	private TextView messagesTextPreview = null;
	private TextView messagesDatePreview = null;
	private Button sampleFirstButton = null;
	private Button sampleSecondButton = null;
	private Button messagesFirstButton = null;
	private Button messagesSecondButton = null;
	private Button marksFirstButton = null;
	private Button marksSecondButton = null;
	private LinearLayout marksPanel = null;
	private TextView marksTextPreview = null;
	private Button okButton = null;
	private Button applyButton = null;
	private EditText contactUserSizeEdit = null;
	private EditText contactOrgSizeEdit = null;
	private EditText contactGroupSizeEdit = null;
	private EditText messagesTextSizeEdit = null;
	private EditText messagesDateSizeEdit = null;
	private EditText messagesLineSpacingEdit = null;
	private EditText marksTextSizeEdit = null;
	private EditText marksLineSpacingEdit = null;

    /**
     * Конструктор. Хранит контекст, признак того, какая панель нам нужна
     * @param activity активити, в рамках которой работаем
     * @param mode какую панель мы работаем - 0 = контакты, 1 = сообщения, 2 = пометки
     */
    public FontSettingsPanel(BaseActivity activity, int mode, Callback callback) {
		// Only stores the arguments; no view is touched until setViews supplies them and builds
		// the panel.
		this.activity = activity;
        this.mode = mode;
        this.callback = callback;
    }

    /** Обработчик нажатий на кнопки
     * @param view вьюха, на которой нажатие
     * */
	@Override
	public void onClick(View view) {
		// OK saves and then notifies the callback, while apply saves and leaves the panel open.
		// These two buttons are matched by reference before the id switch, so their ids play no
		// part.
		if(view == null) return;
		if(view == okButton){
			saveSizes();
			notifyDone();
        } else if(view == applyButton) {
            saveSizes();
        } else {
			// Each plus/minus step changes the edited value by exactly 1 and writes it into the
			// edit field. setText fires that field's watcher, which parses the text again and
			// redraws the preview. Example: an edited user size of 14.0 is decremented to 13.0,
			// the field shows "13.0", and the watcher parses 13.0 and sets the preview to 13. When
			// the field for that id is null, as in an inactive mode, the click does nothing.
			switch (view.getId()){
				case R.id.fontAdjustContactUserSizeDecBtn:{
					if(contactUserSizeEdit != null){
						// Going below 1 is left to the watcher. From 1.0 a decrement writes "0.0",
						// and the watcher then resets the edited size to 1 and draws the preview
						// at 1.
						editedContactUserNameSize--;
						contactUserSizeEdit.setText(String.valueOf(editedContactUserNameSize));
					}
					break;
				}
				case R.id.fontAdjustContactUserSizeIncBtn:{
					if(contactUserSizeEdit != null){
						editedContactUserNameSize++;
						contactUserSizeEdit.setText(String.valueOf(editedContactUserNameSize));
					}
					break;
				}
				case R.id.fontAdjustContactOrgSizeDecBtn:{
					if(contactOrgSizeEdit != null){
						editedContactOrgNameSize--;
						contactOrgSizeEdit.setText(String.valueOf(editedContactOrgNameSize));
					}
					break;
				}
				case R.id.fontAdjustContactOrgSizeIncBtn:{
					if(contactOrgSizeEdit != null){
						editedContactOrgNameSize++;
						contactOrgSizeEdit.setText(String.valueOf(editedContactOrgNameSize));
					}
					break;
				}
				case R.id.fontAdjustContactGroupSizeDecBtn:{
					if(contactGroupSizeEdit != null){
						editedContactGroupNameSize--;
						contactGroupSizeEdit.setText(String.valueOf(editedContactGroupNameSize));
					}
					break;
				}
				case R.id.fontAdjustContactGroupSizeIncBtn:{
					if(contactGroupSizeEdit != null){
						editedContactGroupNameSize++;
						contactGroupSizeEdit.setText(String.valueOf(editedContactGroupNameSize));
					}
					break;
				}
				case R.id.fontAdjustMessagesDateSizeDecBtn:{
					if(messagesDateSizeEdit != null){
						editedMessagesDateSize--;
						messagesDateSizeEdit.setText(String.valueOf(editedMessagesDateSize));
					}
					break;
				}
				case R.id.fontAdjustMessagesDateSizeIncBtn:{
					if(messagesDateSizeEdit != null){
						editedMessagesDateSize++;
						messagesDateSizeEdit.setText(String.valueOf(editedMessagesDateSize));
					}
					break;
				}
				case R.id.fontAdjustMessagesTextSizeDecBtn:{
					if(messagesTextSizeEdit != null){
						editedMessagesTextSize--;
						messagesTextSizeEdit.setText(String.valueOf(editedMessagesTextSize));
					}
					break;
				}
				case R.id.fontAdjustMessagesTextSizeIncBtn:{
					if(messagesTextSizeEdit != null){
						editedMessagesTextSize++;
						messagesTextSizeEdit.setText(String.valueOf(editedMessagesTextSize));
					}
					break;
				}
				case R.id.fontAdjustMarksTextSizeDecBtn:{
					if(marksTextSizeEdit != null){
						editedMarksTextSize--;
						marksTextSizeEdit.setText(String.valueOf(editedMarksTextSize));
					}
					break;
				}
				case R.id.fontAdjustMarksTextSizeIncBtn:{
					if(marksTextSizeEdit != null){
						editedMarksTextSize++;
						marksTextSizeEdit.setText(String.valueOf(editedMarksTextSize));
					}
					break;
				}
				// Line spacing also moves in steps of 1. Its watcher treats the value as dp and
				// converts it to pixels before applying it to the preview.
				case R.id.fontAdjustMessagesLineSpacingSizeIncBtn:{
					if(messagesLineSpacingEdit != null){
						editedMessagesLineSpacingSize++;
						messagesLineSpacingEdit.setText(String.valueOf(editedMessagesLineSpacingSize));
					}
					break;
				}
				case R.id.fontAdjustMessagesLineSpacingSizeDecBtn:{
					if(messagesLineSpacingEdit != null){
						editedMessagesLineSpacingSize--;
						messagesLineSpacingEdit.setText(String.valueOf(editedMessagesLineSpacingSize));
					}
					break;
				}
				case R.id.fontAdjustMarksLineSpacingSizeDecBtn:{
					if(marksLineSpacingEdit != null){
						editedMarksLineSpacingSize--;
						marksLineSpacingEdit.setText(String.valueOf(editedMarksLineSpacingSize));
					}
					break;
				}
				case R.id.fontAdjustMarksLineSpacingSizeIncBtn:{
					if(marksLineSpacingEdit != null){
						editedMarksLineSpacingSize++;
						marksLineSpacingEdit.setText(String.valueOf(editedMarksLineSpacingSize));
					}
					break;
				}
			}
		}
	}

	/**
	 * Флаг того, были ли изменения в настройках размера шрифта.
	 * @return <code>true</code> если были изменения, иначе <code>false</code>
	 */
	private boolean isModified(){
		// Compares each edited value of the mode with its cached value using exact float equality,
		// and any single difference counts as a change. Right after setupViews the two match, so a
		// fresh panel reports false.
		switch (mode){
			case 0: {
				return editedContactOrgNameSize != cachedContactOrgNameSize
						|| editedContactUserNameSize != cachedContactUserNameSize
						|| editedContactGroupNameSize != cachedContactGroupNameSize;
			}
			case 1: {
				return editedMessagesDateSize != cachedMessagesDateSize
						|| editedMessagesTextSize != cachedMessagesTextSize
		                || editedMessagesLineSpacingSize != cachedMessagesLineSpacingSize;
			}
            case 2:{
                return editedMarksTextSize != cachedMarksTextSize
		                || editedMarksLineSpacingSize != cachedMarksLineSpacingSize;
            }
			default:{
				return false;
			}
		}
	}

    /**
     * Оповещает о завершении редактирования
     */
    private void notifyDone(){
        // Reached from the OK button and from the dismiss listener of the save prompt.
        if(callback != null) { callback.onClose(); }
    }

	/**
	 * Очищает кэш значений размеров шрифтов
	 */
	public static void resetCache(){
		// Resets only the caches and leaves the edited values as they are. The next call to each
		// getter reads PrefsCache again.
		cachedContactUserNameSize = -1.0f;
		cachedContactOrgNameSize = -1.0f;
		cachedContactGroupNameSize = -1.0f;
        cachedMessagesTextSize = -1.0f;
        cachedMessagesDateSize = -1.0f;
        cachedMessagesLineSpacingSize = -1.0f;
        messagesLineSpacingCached = false;
        cachedMarksTextSize = -1.0f;
        cachedMarksLineSpacingSize = -1.0f;
        marksLineSpacingCached = false;
    }
	
	/**
	 * Возвращает размер наименования группы контактов
	 * @return размер наименования группы
	 */
	public static float getContactGroupNameSize(){
		// Checks the cache first and goes to PrefsCache only while the cached value is negative.
		// The result is stored, so later calls skip the lookup. TextScaler.groupTextSize is the
		// default when nothing is stored.
		float value = cachedContactGroupNameSize;
		if(value < 0.0f){
			value = PrefsCache.getFloat("font_settings", "contacts_group_name_size", TextScaler.groupTextSize, true);
			cachedContactGroupNameSize = value;
		}
		return value;
	}
	
	/**
	 * Возвращает размер наименования организации контакта
	 * @return размер наименования организации
	 */
		public static float getContactOrgNameSize(){
		// Same lazy load, defaulting to TextScaler.subtitleTextSize.
		float value = cachedContactOrgNameSize;
		if(value < 0.0f){
			value = PrefsCache.getFloat("font_settings", "contacts_org_name_size", TextScaler.subtitleTextSize, true);
			cachedContactOrgNameSize = value;
		}
		return value;
	}
	
	/**
	 * Возвращает размер наименования контакта
	 * @return размер наименования
	 */
	public static float getContactUserNameSize(){
		// Same lazy load, defaulting to TextScaler.titleTextSize.
		float value = cachedContactUserNameSize;
		if(value < 0.0f){
			value = PrefsCache.getFloat("font_settings", "contacts_user_name_size", TextScaler.titleTextSize, true);
			cachedContactUserNameSize = value;
		}
		return value;
	}

    /**
     * Loads once per cache lifetime, guided by marksLineSpacingCached instead of the sign of the
     * value, so a zero or negative spacing is cached too. The default is TextScaler.extraTextSize.
     */
    public static float getMarksLineSpacingSize() {
        float value = cachedMarksLineSpacingSize;
        if(!marksLineSpacingCached){
            value = PrefsCache.getFloat("font_settings", "marks_linespacing_size", TextScaler.extraTextSize, true);
            cachedMarksLineSpacingSize = value;
            marksLineSpacingCached = true;
        }
        return value;
    }

    /**
     * Возвращает размер кегля текста пометок
     * @return размер кегля текста пометки
     */
    public static float getMarksTextSize() {
        // Lazy load on the negative sentinel, defaulting to TextScaler.noteTextSize.
        float value = cachedMarksTextSize;
        if (value < 0.0f) {
            value = PrefsCache.getFloat("font_settings", "marks_text_size", TextScaler.noteTextSize, true);
            cachedMarksTextSize = value;
        }
        return value;
    }

    /**
     * Returns the cached message date size and loads it on first use, with TextScaler.bodyTextSize
     * as the default.
     */
    public static float getMessagesDateSize() {
        float value = cachedMessagesDateSize;
        if (value < 0.0f) {
            value = PrefsCache.getFloat("font_settings", "messages_date_size", TextScaler.bodyTextSize, true);
            cachedMessagesDateSize = value;
        }
        return value;
    }

    /**
     * Guarded by messagesLineSpacingCached like the marks spacing, defaulting to
     * TextScaler.tinyTextSize.
     */
    public static float getMessagesLineSpacingSize() {
        float value = cachedMessagesLineSpacingSize;
        if(!messagesLineSpacingCached){
            value = PrefsCache.getFloat("font_settings", "messages_linespacing_size", TextScaler.tinyTextSize, true);
            cachedMessagesLineSpacingSize = value;
            messagesLineSpacingCached = true;
        }
        return value;
    }

    /**
     * Возвращает размер кегля текста сообщения
     * @return размер кегля текста сообщения
     */
    public static float getMessagesTextSize() {
        // Lazy load on the negative sentinel, defaulting to TextScaler.mediumTextSize.
        float value = cachedMessagesTextSize;
        if (value < 0.0f) {
            value = PrefsCache.getFloat("font_settings", "messages_text_size", TextScaler.mediumTextSize, true);
            cachedMessagesTextSize = value;
        }
        return value;
    }

    /**
     * Scale of the user's message text size against the default one (1 = unchanged)
     */
    public static float getTextScale() {
        // Divides by the same constant that getMessagesTextSize uses as its default, so with
        // nothing stored the result is exactly 1. If that default were 15 and the stored size 18,
        // the result would be 1.2.
        return getMessagesTextSize() / TextScaler.mediumTextSize;
    }

    /**
     * Default size of plain text
     */
    public static float getDefaultFontSize() {
        return TextScaler.defaultTextSize;
    }

    /**
     * Size of plain text (captions, spinners)
     */
    public static float getFontSize() {
        // This getter and the ones after it query PrefsCache on every call and keep no static
        // copy, so resetCache does not affect them.
        return PrefsCache.getFloat("font_settings", "font_size", getDefaultFontSize(), true);
    }

    /**
     * Size of the main menu items and of the user name in the menu
     */
    public static float getMenuFontSize() {
        return PrefsCache.getFloat("font_settings", "menu_font_size", TextScaler.menuTextSize, true);
    }

    /**
     * Size of the counters on the menu badges
     */
    public static float getBadgeFontSize() {
        return PrefsCache.getFloat("font_settings", "badge_font_size", TextScaler.baseTextSize, true);
    }

    /**
     * Size of the captions of the contact list rows (reminders, notifications)
     */
    public static float getCaptionTextSize() {
        return PrefsCache.getFloat("font_settings", "caption_text_size", TextScaler.labelTextSize, true);
    }

    /**
     * Size of the counters beside the contact list captions
     */
    public static float getCountTextSize() {
        return PrefsCache.getFloat("font_settings", "count_text_size", TextScaler.baseTextSize, true);
    }

    /**
     * Size of the action bar title
     */
    public static float getTitleTextSize() {
        return PrefsCache.getFloat("font_settings", "title_text_size", TextScaler.titleTextSize, true);
    }

    /**
     * Size of the action bar subtitle
     */
    public static float getSubtitleTextSize() {
        return PrefsCache.getFloat("font_settings", "subtitle_text_size", TextScaler.subtitleTextSize, true);
    }

	/**
	 * Формирует информацию о текущих размерах шрифта
	 * @return информация об установленных размерах шрифта
	 */
	public static String describeSizes(){
		// Each getter it calls fills its cache as a side effect. Each of the eight pieces ends in
		// CRLF, and the outer format joins them with no separator.
		return String.format(
				"%s%s%s%s%s%s%s%s",
				String.format("user name size = %s SP \r\n", String.valueOf(getContactUserNameSize())),
				String.format("org name size = %s SP \r\n", String.valueOf(getContactOrgNameSize())),
				String.format("group name size = %s SP \r\n", String.valueOf(getContactGroupNameSize())),
                String.format("msg text size = %s SP \r\n", String.valueOf(getMessagesTextSize())),
                String.format("msg date size = %s SP \r\n", String.valueOf(getMessagesDateSize())),
                String.format("msg line spacing = %s SP \r\n", String.valueOf(getMessagesLineSpacingSize())),
                String.format("marks text size = %s SP \r\n", String.valueOf(getMarksTextSize())),
                String.format("marks line spacing = %s SP \r\n", String.valueOf(getMarksLineSpacingSize()))
		);
	}

	/**
	 * Настройка вьюх панели, с учетом mode
	 */
	private void setupViews() {
		// Each case calls the getter before copying cached into edited, because the getter is what
		// loads the cache. With the order reversed, the first use would seed the edited value with
		// -1.
		switch (mode) {
			case 0:{
				TextScaler.setTypefaceRecursive(contactsPanel, activity);
				TextScaler.setTextSize(contactUserNameView, getContactUserNameSize());
				editedContactUserNameSize = cachedContactUserNameSize;
				TextScaler.setTextSize(contactOrgNameView, getContactOrgNameSize());
				editedContactOrgNameSize = cachedContactOrgNameSize;
				TextScaler.setTextSize(contactGroupNameView, getContactGroupNameSize());
                // arrowImage is used here without a null check, so mode 0 requires it.
                arrowImage.setImageDrawable(ResourceUtils.getDrawableByRef("@drawable;vmg_arrow_drop_down_scale=4f"));
				editedContactGroupNameSize = cachedContactGroupNameSize;
				contactsFirstButton.setOnClickListener(this);
				contactsSecondButton.setOnClickListener(this);
				contactUserSizeEdit.setText(String.valueOf(editedContactUserNameSize));
				// Both typing and the setText from onClick land in afterTextChanged. The text is
				// parsed with -1 as the fallback, any result of 0 or below becomes 1, and the
				// preview size follows at once. Example: clearing the field or typing letters
				// yields -1, which becomes 1.
				contactUserSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressContactUserWatcher){
							suppressContactUserWatcher = false;
							return;
						}
						editedContactUserNameSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedContactUserNameSize <= 0) editedContactUserNameSize = 1f;
						TextScaler.setTextSize(contactUserNameView, editedContactUserNameSize);
					}
				});
				contactsThirdButton.setOnClickListener(this);
				contactsFourthButton.setOnClickListener(this);
				contactOrgSizeEdit.setText(String.valueOf(editedContactOrgNameSize));
				contactOrgSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressContactOrgWatcher){
							suppressContactOrgWatcher = false;
							return;
						}
						editedContactOrgNameSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedContactOrgNameSize <= 0) editedContactOrgNameSize = 1f;
						TextScaler.setTextSize(contactOrgNameView, editedContactOrgNameSize);
					}
				});
				contactsFifthButton.setOnClickListener(this);
				contactsSixthButton.setOnClickListener(this);
				contactGroupSizeEdit.setText(String.valueOf(editedContactGroupNameSize));
				contactGroupSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressContactGroupWatcher){
							suppressContactGroupWatcher = false;
							return;
						}
						editedContactGroupNameSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedContactGroupNameSize <= 0) editedContactGroupNameSize = 1f;
						TextScaler.setTextSize(contactGroupNameView, editedContactGroupNameSize);
					}
				});
			} break;
			case 1:{
				TextScaler.setTypefaceRecursive(messagesPanel, activity);
				// Mode 1 paints the preview bubble with msg_bg_out. The cast requires that
				// resource to load as a nine-patch drawable.
				NinePatchDrawable inDrawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.drawable.msg_bg_out);
                DrawableUtils.setBackground(bubblePanel, inDrawable);
                TextScaler.setTextSize(messagesTextPreview, getMessagesTextSize());
                // Spacing is kept in dp and converted to pixels only for
                // TextScaler.setLineSpacing, both here and in the watcher below.
                float lineSpacing = TextScaler.dpToPixelsValue(getMessagesLineSpacingSize(), activity);
                TextScaler.setLineSpacing(messagesTextPreview, lineSpacing);
				TextScaler.setTextSize(messagesDatePreview, getMessagesDateSize());
				editedMessagesTextSize = cachedMessagesTextSize;
				editedMessagesDateSize = cachedMessagesDateSize;
                editedMessagesLineSpacingSize = cachedMessagesLineSpacingSize;
				// The sample, message and marks buttons all route to onClick, where only their
				// view ids decide which value moves.
				sampleFirstButton.setOnClickListener(this);
				sampleSecondButton.setOnClickListener(this);
				messagesTextSizeEdit.setText(String.valueOf(editedMessagesTextSize));
				messagesTextSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressMessagesTextWatcher){
							suppressMessagesTextWatcher = false;
							return;
						}
						editedMessagesTextSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedMessagesTextSize <= 0) editedMessagesTextSize = 1f;
						TextScaler.setTextSize(messagesTextPreview, editedMessagesTextSize);
					}
				});
				messagesFirstButton.setOnClickListener(this);
				messagesSecondButton.setOnClickListener(this);
				messagesDateSizeEdit.setText(String.valueOf(editedMessagesDateSize));
				messagesDateSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressMessagesDateWatcher){
							suppressMessagesDateWatcher = false;
							return;
						}
						editedMessagesDateSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedMessagesDateSize <= 0) editedMessagesDateSize = 1f;
						TextScaler.setTextSize(messagesDatePreview, editedMessagesDateSize);
					}
				});
				marksFirstButton.setOnClickListener(this);
				marksSecondButton.setOnClickListener(this);
				messagesLineSpacingEdit.setText(String.valueOf(editedMessagesLineSpacingSize));
				messagesLineSpacingEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressMessagesLineSpacingWatcher){
							suppressMessagesLineSpacingWatcher = false;
							return;
						}
						// The parsed spacing, including the -1 fallback, becomes the edited value
						// as it is, and is converted from dp to pixels for the preview.
						editedMessagesLineSpacingSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
                        float lineSpacing2 = TextScaler.dpToPixelsValue(editedMessagesLineSpacingSize, activity);
                        TextScaler.setLineSpacing(messagesTextPreview, lineSpacing2);
                    }
				});
			} break;
            case 2:{
				TextScaler.setTypefaceRecursive(marksPanel, activity);
				// Mode 2 uses msg_bg_in for the same bubble panel.
				NinePatchDrawable inDrawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.drawable.msg_bg_in);
				DrawableUtils.setBackground(bubblePanel, inDrawable);
                TextScaler.setTextSize(marksTextPreview, getMarksTextSize());
                float _lineSpacing = TextScaler.dpToPixelsValue(getMarksLineSpacingSize(), activity);
                TextScaler.setLineSpacing(marksTextPreview, _lineSpacing);
				// As in the other modes, the getters above have already loaded the cache before it
				// is copied into the edited values.
				editedMarksTextSize = cachedMarksTextSize;
                editedMarksLineSpacingSize = cachedMarksLineSpacingSize;
				sampleFirstButton.setOnClickListener(this);
				sampleSecondButton.setOnClickListener(this);
				marksTextSizeEdit.setText(String.valueOf(editedMarksTextSize));
				marksTextSizeEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if(suppressMarksTextWatcher){
							suppressMarksTextWatcher = false;
							return;
						}
						editedMarksTextSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
						if(editedMarksTextSize <= 0) editedMarksTextSize = 1f;
						TextScaler.setTextSize(marksTextPreview, editedMarksTextSize);
					}
				});
				marksFirstButton.setOnClickListener(this);
				marksSecondButton.setOnClickListener(this);
                marksLineSpacingEdit.setText(String.valueOf(editedMarksLineSpacingSize));
                marksLineSpacingEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (suppressMarksLineSpacingWatcher) {
                            suppressMarksLineSpacingWatcher = false;
                            return;
                        }
                        // Same path as the message spacing watcher: the parsed value is stored as
                        // it is and applied in pixels.
                        editedMarksLineSpacingSize = TextUtils2.parseFloatOrDefault(editable.toString(), -1f);
                        float linespacing = TextScaler.dpToPixelsValue(editedMarksLineSpacingSize, activity);
                        TextScaler.setLineSpacing(marksTextPreview, linespacing);
                    }
                });
			} break;
		}
		// OK and apply are optional and are wired in every mode only when they were supplied.
		if(okButton != null) okButton.setOnClickListener(this);
		if(applyButton != null) applyButton.setOnClickListener(this);
	}

	/**
	 * Copies the mode's edited values into the static cache first, so getters elsewhere see them
	 * immediately, then stores each one under its "font_settings" key. An unknown mode stores
	 * nothing.
	 */
	private void saveSizes() {
		switch (mode) {
			case 0: {
                cachedContactUserNameSize = editedContactUserNameSize;
                cachedContactOrgNameSize = editedContactOrgNameSize;
                cachedContactGroupNameSize = editedContactGroupNameSize;
                PrefsCache.putFloat("font_settings", "contacts_user_name_size", cachedContactUserNameSize, true);
                PrefsCache.putFloat("font_settings", "contacts_org_name_size", cachedContactOrgNameSize, true);
                PrefsCache.putFloat("font_settings", "contacts_group_name_size", cachedContactGroupNameSize, true);
				break;
			}
			case 1:{
                cachedMessagesDateSize = editedMessagesDateSize;
                cachedMessagesTextSize = editedMessagesTextSize;
                cachedMessagesLineSpacingSize = editedMessagesLineSpacingSize;
                PrefsCache.putFloat("font_settings", "messages_text_size", cachedMessagesTextSize, true);
                PrefsCache.putFloat("font_settings", "messages_date_size", cachedMessagesDateSize, true);
                PrefsCache.putFloat("font_settings", "messages_linespacing_size", cachedMessagesLineSpacingSize, true);
				break;
			}
            case 2:{
                cachedMarksTextSize = editedMarksTextSize;
                cachedMarksLineSpacingSize = editedMarksLineSpacingSize;
                PrefsCache.putFloat("font_settings", "marks_text_size", cachedMarksTextSize, true);
                PrefsCache.putFloat("font_settings", "marks_linespacing_size", cachedMarksLineSpacingSize, true);
                break;
            }
		}
	}

	/**
	 * Runs setupViews again over the stored views, so the edit fields and previews are reseeded
	 * from the cache and unsaved edits are replaced by the cached values.
	 */
	public void refresh() {setupViews();}

	/**
	 * Caption for the current mode, with a generic fallback for unknown modes.
	 */
	public String getTitle(){
		switch (mode){
			case 0: return "Текст в контактах";
			case 1: return "Текст в переписке";
			case 2: return "Текст в пометках";
			default: return "Шрифт";
		}
	}

	/**
	 * Binds all the views in one call and then builds the panel. It must come before refresh and
	 * before any button handling, which depend on the stored views and the seeded edited values.
	 */
	public void setViews(
			LinearLayout contactsPanel,
			TextView contactUserNameView,
			TextView contactOrgNameView,
			TextView contactGroupNameView,
			ImageView arrowImage,
			Button contactsFirstButton,
			Button contactsSecondButton,
			Button contactsThirdButton,
			Button contactsFourthButton,
			Button contactsFifthButton,
			Button contactsSixthButton,
			LinearLayout messagesPanel,
			LinearLayout bubblePanel,
			TextView messagesTextPreview,
			TextView messagesDatePreview,
			Button sampleFirstButton,
			Button sampleSecondButton,
			Button messagesFirstButton,
			Button messagesSecondButton,
			Button marksFirstButton,
			Button marksSecondButton,
			LinearLayout marksPanel,
			TextView marksTextPreview,
			Button okButton,
			Button applyButton,
			EditText contactUserSizeEdit,
			EditText contactOrgSizeEdit,
			EditText contactGroupSizeEdit,
			EditText messagesTextSizeEdit,
			EditText messagesDateSizeEdit,
            EditText messagesLineSpacingEdit,
            EditText marksTextSizeEdit,
            EditText marksLineSpacingEdit
    ){
		this.contactsPanel = contactsPanel;
		this.contactUserNameView = contactUserNameView;
		this.contactOrgNameView = contactOrgNameView;
		this.contactGroupNameView = contactGroupNameView;
		this.arrowImage = arrowImage;
		this.contactsFirstButton = contactsFirstButton;
		this.contactsSecondButton = contactsSecondButton;
		this.contactsThirdButton = contactsThirdButton;
		this.contactsFourthButton = contactsFourthButton;
		this.contactsFifthButton = contactsFifthButton;
		this.contactsSixthButton = contactsSixthButton;
		this.messagesPanel = messagesPanel;
		this.bubblePanel = bubblePanel;
		this.messagesTextPreview = messagesTextPreview;
		this.messagesDatePreview = messagesDatePreview;
		this.sampleFirstButton = sampleFirstButton;
		this.sampleSecondButton = sampleSecondButton;
		this.messagesFirstButton = messagesFirstButton;
		this.messagesSecondButton = messagesSecondButton;
		this.marksFirstButton = marksFirstButton;
		this.marksSecondButton = marksSecondButton;
		this.marksPanel = marksPanel;
		this.marksTextPreview = marksTextPreview;
		this.okButton = okButton;
		this.applyButton = applyButton;
		this.contactUserSizeEdit = contactUserSizeEdit;
		this.contactOrgSizeEdit = contactOrgSizeEdit;
		this.contactGroupSizeEdit = contactGroupSizeEdit;
		this.messagesTextSizeEdit = messagesTextSizeEdit;
		this.messagesDateSizeEdit = messagesDateSizeEdit;
        this.messagesLineSpacingEdit = messagesLineSpacingEdit;
        this.marksTextSizeEdit = marksTextSizeEdit;
        this.marksLineSpacingEdit = marksLineSpacingEdit;

        // Setup runs only after every field is assigned, because setupViews reads them.
        setupViews();
    }

    /**
     * При наличии несохраненных изменений предлагает их сохранить
     * @return <code>true</code> если изменения были, иначе <code>false</code>
     */
    public boolean promptSaveChanges() {
        // Returns false with no dialog when nothing changed. When the activity is no longer alive
        // it reports true without showing the dialog, saving or notifying the callback.
        if (!isModified())
            return false;
        if (!BaseActivity.isAlive(activity))
            return true;
        // Yes saves and No does nothing. Either way the dismiss listener then calls notifyDone, so
        // the callback fires once the dialog closes by any route.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
				.setMessage("Сохранить изменения шрифта?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveSizes();
                    }
				})
				.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				    }
				});
        final Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyDone();
			}
		});
        dialog.show();
		// True only signals that changes existed; whether they are saved is decided later in the
		// dialog.
		return true;
	}

    /**
     * Implemented by the host to learn that the panel has finished; only notifyDone invokes it.
     */
    public interface Callback {
        void onClose();
    }
}
