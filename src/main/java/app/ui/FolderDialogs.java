/*
 * Shows one-field naming dialogs for folders, built from one layout with nine-patch pieces and
 * scaled text, for creating a folder, creating a folder and saving an element into it, and
 * renaming. One static currentDialog tracks the open dialog, and each show method first closes it,
 * so these methods keep at most one dialog open at a time. A shared click listener tells OK from
 * cancel by the view tag, checks the typed name and closes the dialog. A show listener posts a
 * delayed task that focuses the field and opens the keyboard. Dismiss listeners tell the activity
 * and may run a caller's runnable.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import app.model.Element;
import app.text.TextUtils2;
import app.apps.MarkManager;
import ru.talvovan.app_288000054297.BaseActivity;
import ru.talvovan.app_288000054297.R;

/** Диалоги работы с папками и им-подобное. */
public class FolderDialogs {
	
	/** Колбэк ввода текста в диалоге */
	public interface NameConsumer {
		/**
		 * Receives the typed name unchanged, only after the blank and duplicate checks pass.
		 */
		void onConfirm(String name);
	}
	
	/** Колбэк валидации имени */
	public interface NameValidator {
		/**
		 * showRenameDialog uses this type both to check a name and to receive the accepted name.
		 */
		boolean validate(String name);
	}
	
	/** Текущий открытый диалог */
	private static Dialog currentDialog;
	
	/** Закрыть текущий диалог */
	public static void dismissCurrent() {
		// Clears the field after closing so a later show does not close a dialog that is already
		// gone.
		BaseActivity.dismissDialog(currentDialog);
		currentDialog = null;
	}
	
	/** Диалог создания папки */
	public static void showCreateFolderDialog(final BaseActivity activity, final Set<String> existingNames,
											  final NameConsumer callback, final Runnable onDismiss) {
		
		// Any open dialog from this class is closed first, even if activity is null and nothing
		// new is shown.
		dismissCurrent();
		if(activity == null) return;
		
		LayoutInflater li = BaseActivity.getInflater(activity);
		final View layout = li.inflate(R.layout.create_folder_popup_dialog_layout, null);
		
		final Dialog dialog = DialogFactory.create(activity, layout);
		// Stored before the dialog is shown so the button handlers and dismissCurrent reach this
		// dialog.
		currentDialog = dialog;
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout topLay = layout.findViewById(R.id.folderPopupDialogTopLay);
		// The cast assumes the resource loads as a nine-patch; any other drawable would throw
		// ClassCastException.
		NinePatchDrawable topImg = (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top);
		DrawableUtils.setBackground(topLay, topImg);
		
		// 15 dp converted to pixels for the device density, used as the caption's bottom padding.
		int loginVerticalLayoutPadding = TextScaler.dpToPx(15, activity);
		LinearLayout captionLay = layout.findViewById(R.id.folderPopupDialogCaptionLay);
		NinePatchDrawable captionImg = (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top_content);
		DrawableUtils.setBackground(captionLay, captionImg);
		captionLay.setPadding(0, 0, 0, loginVerticalLayoutPadding);
		
		TextView captionText = layout.findViewById(R.id.folderPopupDialogCaptionText);
		TextScaler.setMediumTextSize(captionText);
		
		// 10 dp converted to pixels, used as left and right padding of the middle part.
		int loginLayoutPadding = TextScaler.dpToPx(10, activity);
		LinearLayout middleLay = layout.findViewById(R.id.folderPopupDialogMiddleLay);
		NinePatchDrawable midImg = (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content);
		DrawableUtils.setBackground(middleLay, midImg);
		middleLay.setPadding(loginLayoutPadding, 0, loginLayoutPadding, 0);
		
		LinearLayout bottomLay = layout.findViewById(R.id.folderPopupDialogBottomLay);
		NinePatchDrawable bottomImg = (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom);
		DrawableUtils.setBackground(bottomLay, bottomImg);
		
		final EditText nameField = layout.findViewById(R.id.createFolderNameText);
		nameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		TextScaler.setMediumTextSize(nameField);
		
		ImageView btnOk = layout.findViewById(R.id.createFolderBtnOk);
		// Only the OK button gets this tag; the cancel button has none, so the shared listener
		// treats it as a close.
		btnOk.setTag(BTN_OK);
		ImageView btnCancel = layout.findViewById(R.id.createFolderBtnCancel);
		
		View.OnClickListener buttonsClicker = v -> {
			if(v == null) { return; }
			Object tag = v.getTag();
			if(tag != null && tag.equals(BTN_OK)) {
				//noinspection RedundantCast
				String name = nameField.getText().toString();
				// A blank name shows a toast and returns, leaving the dialog open for another try.
				if(TextUtils2.isBlank(name)) {
					Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
					return;
				}
				// The name is lowercased before the lookup, so the check ignores case only if
				// existingNames holds lowercase entries; for example "Work" is looked up as
				// "work". A null set skips the check.
				if(existingNames != null && existingNames.contains(name.toLowerCase())) {
					Toast.makeText(activity, "Это имя уже занято", Toast.LENGTH_LONG).show();
					return;
				}
				// The callback runs before the dialog closes.
				if(callback != null) callback.onConfirm(name);
			}
			// Both a valid OK and cancel reach here, hiding the keyboard and closing the dialog.
			BaseActivity.hideKeyboard(activity, nameField);
			BaseActivity.dismissDialog(currentDialog);
			currentDialog = null;
		};
		
		btnOk.setOnClickListener(buttonsClicker);
		btnCancel.setOnClickListener(buttonsClicker);
		
		dialog.setOnShowListener(new CreateFolderShowListener(nameField, activity));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// Runs on every close, including a touch outside the dialog, so the caller's
				// onDismiss runs even without OK or cancel.
				activity.onDialogDismissed();
				if(onDismiss != null) onDismiss.run();
			}
		});
		
		Window window = dialog.getWindow();
		// A transparent window background leaves only the nine-patch pieces visible.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}
	
	/** Диалог создания папки с последующим сохранением элемента */
	public static void showCreateFolderDialogWithSave(final BaseActivity activity, final Element element, final Runnable onDismiss) {
		
		dismissCurrent();
		// Without an element there is nothing to save, so no dialog is built.
		if(activity == null || element == null) return;
		
		LayoutInflater li = BaseActivity.getInflater(activity);
		final View layout = li.inflate(R.layout.create_folder_popup_dialog_layout, null);
		
		final Dialog dialog = DialogFactory.create(activity, layout);
		currentDialog = dialog;
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout topLay = layout.findViewById(R.id.folderPopupDialogTopLay);
		DrawableUtils.setBackground(topLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top));
		
		int pad = TextScaler.dpToPx(15, activity);
		LinearLayout captionLay = layout.findViewById(R.id.folderPopupDialogCaptionLay);
		DrawableUtils.setBackground(captionLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top_content));
		captionLay.setPadding(0, 0, 0, pad);
		
		TextView captionText = layout.findViewById(R.id.folderPopupDialogCaptionText);
		TextScaler.setMediumTextSize(captionText);
		
		int pad2 = TextScaler.dpToPx(10, activity);
		LinearLayout middleLay = layout.findViewById(R.id.folderPopupDialogMiddleLay);
		DrawableUtils.setBackground(middleLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content));
		middleLay.setPadding(pad2, 0, pad2, 0);
		
		LinearLayout bottomLay = layout.findViewById(R.id.folderPopupDialogBottomLay);
		DrawableUtils.setBackground(bottomLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom));
		
		final EditText nameField = layout.findViewById(R.id.createFolderNameText);
		nameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		TextScaler.setMediumTextSize(nameField);
		
		ImageView btnOk = layout.findViewById(R.id.createFolderBtnOk);
		btnOk.setTag(BTN_OK);
		ImageView btnCancel = layout.findViewById(R.id.createFolderBtnCancel);
		
		View.OnClickListener buttonsClicker = v -> {
			if(v == null) { return; }
			Object tag = v.getTag();
			if(tag != null && tag.equals(BTN_OK)) {
				//noinspection RedundantCast
				String name = nameField.getText().toString();
				if(TextUtils2.isBlank(name)) {
					Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
					return;
				}
				// Unlike the plain create dialog, no duplicate-name check is made before the
				// record is created.
				MarkManager.createElementRecord(name, element);
			}
			BaseActivity.hideKeyboard(activity, nameField);
			BaseActivity.dismissDialog(currentDialog);
			currentDialog = null;
		};
		
		btnOk.setOnClickListener(buttonsClicker);
		btnCancel.setOnClickListener(buttonsClicker);
		ImageButton btnClose = layout.findViewById(R.id.folderPopupDialogCaptionBtnClose);
		// The caption's close button has no tag, so it acts like cancel.
		btnClose.setOnClickListener(buttonsClicker);
		
		dialog.setOnShowListener(new FolderNameShowListener(nameField, activity));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				activity.onDialogDismissed();
				if(onDismiss != null) onDismiss.run();
			}
		});
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}
	
	/**
	 * Диалог переименования папки.
	 * @param activity контекст
	 * @param title заголовок
	 * @param currentName текущее имя
	 * @param validator валидатор имени
	 * @param callback потребитель результата
	 */
	public static void showRenameDialog(final BaseActivity activity, final String title,
										final String currentName, final NameValidator validator,
										final NameValidator callback) {
		
		dismissCurrent();
		if(activity == null) return;
		
		LayoutInflater li = BaseActivity.getInflater(activity);
		final View layout = li.inflate(R.layout.create_folder_popup_dialog_layout, null);
		
		final Dialog dialog = DialogFactory.create(activity, layout);
		currentDialog = dialog;
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout topLay = layout.findViewById(R.id.folderPopupDialogTopLay);
		DrawableUtils.setBackground(topLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top));
		
		int pad = TextScaler.dpToPx(15, activity);
		LinearLayout captionLay = layout.findViewById(R.id.folderPopupDialogCaptionLay);
		DrawableUtils.setBackground(captionLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_top_content));
		captionLay.setPadding(0, 0, 0, pad);
		
		TextView captionText = layout.findViewById(R.id.folderPopupDialogCaptionText);
		TextScaler.setMediumTextSize(captionText);
		// Only the rename dialog sets the caption from its argument; the create dialogs keep the
		// layout's caption text.
		captionText.setText(title);
		
		int pad2 = TextScaler.dpToPx(10, activity);
		LinearLayout middleLay = layout.findViewById(R.id.folderPopupDialogMiddleLay);
		DrawableUtils.setBackground(middleLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom_content));
		middleLay.setPadding(pad2, 0, pad2, 0);
		
		LinearLayout bottomLay = layout.findViewById(R.id.folderPopupDialogBottomLay);
		DrawableUtils.setBackground(bottomLay, (NinePatchDrawable)ImageUtils.loadDrawable(activity, R.mipmap.login_bottom));
		
		final EditText nameField = layout.findViewById(R.id.createFolderNameText);
		nameField.setBackgroundResource(android.R.drawable.editbox_background_normal);
		TextScaler.setMediumTextSize(nameField);
		// The field starts with the current name so the user edits rather than retypes it.
		nameField.setText(currentName);
		
		ImageView btnOk = layout.findViewById(R.id.createFolderBtnOk);
		btnOk.setTag(BTN_OK);
		ImageView btnCancel = layout.findViewById(R.id.createFolderBtnCancel);
		
		View.OnClickListener buttonsClicker = v -> {
			if(v == null) { return; }
			Object tag = v.getTag();
			if(tag != null && tag.equals(BTN_OK)) {
				//noinspection RedundantCast
				String name = nameField.getText().toString();
				// A false result, or a null validator, returns without closing, so with no
				// validator OK never closes the dialog.
				if(validator == null || !validator.validate(name)) return;
				BaseActivity.hideKeyboard(activity, nameField);
				BaseActivity.dismissDialog(currentDialog);
				currentDialog = null;
				// The dialog is already closed when the callback runs, and its boolean result is
				// ignored.
				if(callback != null) callback.validate(name);
			} else {
				BaseActivity.hideKeyboard(activity, nameField);
				BaseActivity.dismissDialog(currentDialog);
				currentDialog = null;
			}
		};
		
		btnOk.setOnClickListener(buttonsClicker);
		btnCancel.setOnClickListener(buttonsClicker);
		
		dialog.setOnShowListener(new RenameShowListener(nameField, activity));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				activity.onDialogDismissed();
				// Clears currentDialog on any close; no caller runnable exists for this dialog.
				currentDialog = null;
			}
		});
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}
	
	/** Листенер показа диалога создания папки */
	static class CreateFolderShowListener implements DialogInterface.OnShowListener {
		final EditText nameField;
		final BaseActivity activity;
		
		CreateFolderShowListener(EditText nameField, BaseActivity activity) {
			this.nameField = nameField;
			this.activity = activity;
		}
		
		@Override
		public void onShow(final DialogInterface dialog) {
			Runnable r = new FocusCreateFolderTask(this);
			// The 300 ms delay runs the focus task after the dialog has appeared rather than
			// inside the show callback.
			nameField.postDelayed(r, 300);
		}
		
		/**
		 * Reads the field and activity from its owning listener when it runs.
		 */
		static class FocusCreateFolderTask implements Runnable {
			final CreateFolderShowListener listener;
			
			FocusCreateFolderTask(CreateFolderShowListener owner) {
				listener = owner;
			}
			
			@Override
			public void run() {
				CreateFolderShowListener owner = listener;
				// Focuses the name field and opens the keyboard for the create dialog.
				BaseActivity.focusAndShowKeyboard(owner.activity, owner.nameField);
			}
		}
	}
	
	/** Листенер показа диалога переименования папки */
	static class RenameShowListener implements DialogInterface.OnShowListener {
		final EditText nameField;
		final BaseActivity activity;
		
		RenameShowListener(EditText nameField, BaseActivity activity) {
			this.nameField = nameField;
			this.activity = activity;
		}
		
		@Override
		public void onShow(final DialogInterface dialog) {
			Runnable r = new FocusRenameTask(this);
			// Same 300 ms delayed focus as the create dialog, for the rename field.
			nameField.postDelayed(r, 300);
		}
		
		static class FocusRenameTask implements Runnable {
			final RenameShowListener listener;
			
			FocusRenameTask(RenameShowListener owner) {
				listener = owner;
			}
			
			@Override
			public void run() {
				RenameShowListener owner = listener;
				// Focuses the rename field, which already holds the current name.
				BaseActivity.focusAndShowKeyboard(owner.activity, owner.nameField);
			}
		}
	}
	
	/** Листенер показа диалога с полем ввода имени */
	static class FolderNameShowListener implements DialogInterface.OnShowListener {
		final EditText nameField;
		final BaseActivity activity;
		
		FolderNameShowListener(EditText nameField, BaseActivity activity) {
			this.nameField = nameField;
			this.activity = activity;
		}
		
		@Override
		public void onShow(final DialogInterface dialog) {
			Runnable r = new FocusNameTask(this);
			// Same 300 ms delay, used by the create-and-save dialog.
			nameField.postDelayed(r, 300);
		}
		
		static class FocusNameTask implements Runnable {
			final FolderNameShowListener listener;
			
			FocusNameTask(FolderNameShowListener owner) {
				listener = owner;
			}
			
			@Override
			public void run() {
				FolderNameShowListener owner = listener;
				// Focuses the field of the create-and-save dialog and opens the keyboard.
				BaseActivity.focusAndShowKeyboard(owner.activity, owner.nameField);
			}
		}
	}
	
	/**
	 * Compared with equals against the clicked view's tag to recognise the OK button.
	 */
	private static final String BTN_OK = "ok";
}
