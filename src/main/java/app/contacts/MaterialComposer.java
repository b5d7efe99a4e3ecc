package app.contacts;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.apps.ChannelStorage;
import app.model.Element;
import app.model.UserContact;
import app.session.NetClient;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.AttachmentSender;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import ru.talvovan.app_288000054297.BaseActivity;

/** The "add material" form of a channel: type (news, press release, article), title, author, main photo, text,
 *  source link and name, options (pin to top, visibility, clear tags, close comments), publication time and attached
 *  files; a material with neither title nor text is refused. The photo and files are uploaded when chosen; the
 *  material is saved as a post of the channel, the photo as its [attachment] and the files as its [files_json]. */
public class MaterialComposer {

    /** Asks the screen for something it must do itself (e.g. request a permission with the given code). */
    public interface ActionListener {
        void onAction(int actionCode);
    }

    public static final int TYPE_NEWS = 0;
    public static final int TYPE_PRESS_RELEASE = 1;
    public static final int TYPE_ARTICLE = 2;
    /** Action (permission request and picker request) codes of choosing the main photo and an attached file. */
    public static final int ACTION_PICK_MAIN_PHOTO = 1;
    public static final int ACTION_PICK_ATTACHMENT = 2;

    private final BaseActivity activity;
    private final Element element;
    private final ActionListener listener;
    private boolean active = false;

    private ScrollView scrollView;
    private RadioButton typeNews;
    private RadioButton typePressRelease;
    private RadioButton typeArticle;
    private EditText titleEdit;
    private CheckBox topCheckBox;
    private CheckBox visibilityCheckBox;
    private Spinner authorSpinner;
    private EditText messageEdit;
    private CheckBox clearTagsCheckBox;
    private EditText sourceLinkEdit;
    private EditText sourceNameEdit;
    private CheckBox closeCommentsCheckBox;
    private TextView postDateText;
    private TextView postTimeText;
    private TextView postTimeHintText;
    private LinearLayout postTimeHintLayout;
    private final ArrayList<Element> authors = new ArrayList<>();
    /** publication time (ms), 0 = now */
    private long postTime = 0L;
    private LinearLayout photoPreviewLayout;
    private ImageView photoPreviewImage;
    /** the upload in progress (of the photo or a file, by its action code) */
    private AttachmentSender.SendRequest upload;
    private int uploadAction;
    /** the main photo's info page and direct links on the server */
    private String photoInfoUrl;
    private String photoUrl;
    /** the attached files as uploaded (file_url, file_name, ...) */
    private final JSONArray files = new JSONArray();
    private LinearLayout fileNamesLayout;

    // app bar
    private ImageView barPhoto;
    private TextView barName;
    private TextView barStatus;

    public MaterialComposer(BaseActivity activity, Element element, ActionListener listener) {
        this.activity = activity;
        this.element = element;
        this.listener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void bindActionBar(Object unused, ImageView photo, ImageView status, ImageView alarm, ImageView typing,
                              LinearLayout clickable, LinearLayout left, LinearLayout right, TextView name, TextView exStatus) {
        this.barPhoto = photo;
        this.barName = name;
        this.barStatus = exStatus;
        if (status != null) {
            status.setVisibility(View.GONE);
        }
        if (alarm != null) {
            alarm.setVisibility(View.GONE);
        }
        if (typing != null) {
            typing.setVisibility(View.GONE);
        }
    }

    /** Shows the channel in the app bar while the form is active. */
    public void refreshIfActive() {
        if (!active || element == null) {
            return;
        }
        if (barName != null) {
            barName.setText(ElementTabsController.getElementTitle(element));
        }
        if (barStatus != null) {
            barStatus.setText("Новый материал");
        }
        if (barPhoto != null) {
            Element.AvatarResult avatar = element.getAvatar(null);
            if (avatar != null && avatar.avatarDrawable != null) {
                barPhoto.setImageDrawable(avatar.avatarDrawable);
            }
        }
    }

    public void bindViews(
            ScrollView scrollView,
            LinearLayout totalLayout,
            LinearLayout typeLayout,
            LinearLayout typeCaptionLayout,
            TextView typeCaptionTextView,
            RadioGroup typeRadioGroup,
            RadioButton typeNews,
            RadioButton typePressRelease,
            RadioButton typeArticle,
            LinearLayout titleLayout,
            LinearLayout titleCaptionLayout,
            TextView titleCaptionTextView,
            LinearLayout titleEditTextLayout,
            EditText titleEditText,
            LinearLayout customOptionsTotalLayout,
            LinearLayout customOptionsCaptionLayout,
            LinearLayout customOptionsLayout,
            LinearLayout customOptionTopCheckBoxLayout,
            CheckBox customOptionTopCheckBox,
            TextView customOptionTopHintText,
            LinearLayout customOptionVisibilityCheckBoxLayout,
            CheckBox customOptionVisibilityCheckBox,
            LinearLayout authorLayout,
            LinearLayout authorCaptionLayout,
            TextView authorCaptionTextView,
            LinearLayout authorSpinnerOuterLayout,
            LinearLayout authorSpinnerInnerLayout,
            Spinner authorSpinner,
            ImageView authorSpinnerImg,
            LinearLayout mainPhotoLayout,
            LinearLayout mainPhotoCaptionLayout,
            TextView mainPhotoCaptionTextView,
            LinearLayout mainPhotoBtnLayout,
            LinearLayout addMainPhotoBtnLayout,
            TextView addMainPhotoBtnLayoutText,
            LinearLayout mainPhotoPreviewLayout,
            LinearLayout mainPhotoPreviewCaptionLayout,
            LinearLayout mainPhotoPreviewImageLayout,
            ImageView mainPhotoPreviewImageView,
            ImageView mainPhotoPreviewDeleteImage,
            LinearLayout messageLayout,
            LinearLayout messageCaptionLayout,
            TextView messageCaptionTextView,
            LinearLayout messageEditTextLayout,
            EditText messageEditText,
            LinearLayout clearTagsLayout,
            LinearLayout clearTagsCaptionLayout,
            LinearLayout clearTagsCheckBoxLayout,
            CheckBox clearTagsCheckBox,
            LinearLayout sourceLinkLayout,
            LinearLayout sourceLinkCaptionLayout,
            TextView sourceLinkCaptionTextView,
            LinearLayout sourceLinkEditTextLayout,
            EditText sourceLinkEditText,
            LinearLayout sourceNameLayout,
            LinearLayout sourceNameCaptionLayout,
            TextView sourceNameCaptionTextView,
            LinearLayout sourceNameEditTextLayout,
            EditText sourceNameEditText,
            LinearLayout closeCommentsLayout,
            LinearLayout closeCommentsCaptionLayout,
            LinearLayout closeCommentsCheckBoxLayout,
            CheckBox closeCommentsCheckBox,
            LinearLayout postTimeLayout,
            LinearLayout postTimeCaptionLayout,
            TextView postTimeCaptionTextView,
            LinearLayout postTimeValuesLayout,
            LinearLayout postTimeDateTimeValuesLayout,
            TextView postTimeValuesDateTextView,
            TextView postTimeValuesTimeTextView,
            ImageView postTimeValuesRemoveImageView,
            LinearLayout postTimeHintLayout,
            LinearLayout postTimeHintCaptionLayout,
            LinearLayout postTimeHintValueLayout,
            TextView postTimeValuesTimeHintText,
            LinearLayout attachmentsLayout,
            LinearLayout attachmentsCaptionLayout,
            TextView attachmentsCaptionTextView,
            LinearLayout attachmentsBtnLayout,
            LinearLayout addAttachmentsBtnLayout,
            TextView addAttachmentsBtnLayoutText,
            LinearLayout attachmentsNamesLayout,
            LinearLayout createBtnLayout,
            LinearLayout addBtnLayout,
            TextView addBtnLayoutText) {
        this.scrollView = scrollView;
        this.typeNews = typeNews;
        this.typePressRelease = typePressRelease;
        this.typeArticle = typeArticle;
        this.titleEdit = titleEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.authorSpinner = authorSpinner;
        this.messageEdit = messageEditText;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.sourceLinkEdit = sourceLinkEditText;
        this.sourceNameEdit = sourceNameEditText;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.postDateText = postTimeValuesDateTextView;
        this.postTimeText = postTimeValuesTimeTextView;
        this.postTimeHintText = postTimeValuesTimeHintText;
        this.postTimeHintLayout = postTimeHintLayout;

        if (typeNews != null) {
            typeNews.setChecked(true);
        }
        this.photoPreviewLayout = mainPhotoPreviewLayout;
        this.photoPreviewImage = mainPhotoPreviewImageView;
        if (addMainPhotoBtnLayout != null) {
            addMainPhotoBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(ACTION_PICK_MAIN_PHOTO); // the screen asks for the storage permission first
                }
            });
        }
        if (addMainPhotoBtnLayoutText != null) {
            addMainPhotoBtnLayoutText.setText("Добавить фото");
        }
        if (mainPhotoPreviewDeleteImage != null) {
            mainPhotoPreviewDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoto(null);
                }
            });
        }
        showPhoto(null);
        this.fileNamesLayout = attachmentsNamesLayout;
        if (addAttachmentsBtnLayout != null) {
            addAttachmentsBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(ACTION_PICK_ATTACHMENT);
                }
            });
        }
        if (addAttachmentsBtnLayoutText != null) {
            addAttachmentsBtnLayoutText.setText("Прикрепить файл");
        }

        setupAuthors();
        updatePostTime();
        View.OnClickListener pickTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        };
        if (postTimeValuesLayout != null) {
            postTimeValuesLayout.setOnClickListener(pickTime);
        }
        if (postTimeValuesDateTextView != null) {
            postTimeValuesDateTextView.setOnClickListener(pickTime);
        }
        if (postTimeValuesTimeTextView != null) {
            postTimeValuesTimeTextView.setOnClickListener(pickTime);
        }
        if (postTimeValuesRemoveImageView != null) {
            postTimeValuesRemoveImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postTime = 0L;
                    updatePostTime();
                }
            });
        }
        if (addBtnLayout != null) {
            addBtnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
        if (addBtnLayoutText != null) {
            addBtnLayoutText.setText("Опубликовать");
        }
    }

    /** The author may be the user or the channel itself (when the user may post on its behalf). */
    private void setupAuthors() {
        authors.clear();
        ArrayList<String> names = new ArrayList<>();
        UserContact user = NetClient.getUserObject();
        if (user != null) {
            authors.add(user);
            names.add(ElementTabsController.getElementTitle(user));
        }
        if (element != null) {
            authors.add(element);
            names.add(ElementTabsController.getElementTitle(element));
        }
        if (authorSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            authorSpinner.setAdapter(adapter);
        }
    }

    private void pickDate() {
        final Calendar c = Calendar.getInstance();
        if (postTime > 0) {
            c.setTimeInMillis(postTime);
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                c.set(year, month, day);
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hour);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        postTime = c.getTimeInMillis();
                        updatePostTime();
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updatePostTime() {
        boolean set = postTime > 0;
        if (postDateText != null) {
            postDateText.setText(set ? new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(postTime) : "сейчас");
        }
        if (postTimeText != null) {
            postTimeText.setText(set ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(postTime) : "");
        }
        if (postTimeHintLayout != null) {
            postTimeHintLayout.setVisibility(set && postTime < System.currentTimeMillis() ? View.VISIBLE : View.GONE);
        }
        if (postTimeHintText != null) {
            postTimeHintText.setText("Время публикации уже прошло: материал будет опубликован сразу");
        }
    }

    private static String text(EditText e) {
        return e != null && e.getText() != null ? e.getText().toString().trim() : "";
    }

    private static boolean checked(CheckBox c) {
        return c != null && c.isChecked();
    }

    public int getMaterialType() {
        if (typePressRelease != null && typePressRelease.isChecked()) {
            return TYPE_PRESS_RELEASE;
        }
        if (typeArticle != null && typeArticle.isChecked()) {
            return TYPE_ARTICLE;
        }
        return TYPE_NEWS;
    }

    /** The material's text as posted: its kind, the text, the source and the chosen options. */
    String buildBody() {
        StringBuilder sb = new StringBuilder();
        String[] kinds = {"Новость", "Пресс-релиз", "Статья"};
        sb.append("[b]").append(kinds[getMaterialType()]).append("[/b]\n");
        sb.append(text(messageEdit));
        String link = text(sourceLinkEdit);
        String name = text(sourceNameEdit);
        if (link.length() > 0 || name.length() > 0) {
            sb.append("\n\nИсточник: ");
            if (link.length() > 0) {
                sb.append("[url=").append(link).append("]").append(name.length() > 0 ? name : link).append("[/url]");
            } else {
                sb.append(name);
            }
        }
        ArrayList<String> options = new ArrayList<>();
        if (checked(topCheckBox)) {
            options.add("top=1");
        }
        if (checked(visibilityCheckBox)) {
            options.add("hidden=1");
        }
        if (checked(clearTagsCheckBox)) {
            options.add("clear_tags=1");
        }
        if (checked(closeCommentsCheckBox)) {
            options.add("comments_closed=1");
        }
        if (postTime > 0) {
            options.add("publish_at=" + (postTime / 1000L));
        }
        if (authorSpinner != null) {
            int pos = authorSpinner.getSelectedItemPosition();
            if (pos > 0 && pos < authors.size()) {
                options.add("author=" + Element.formatIdPair(authors.get(pos).getType(), authors.get(pos).getId()));
            }
        }
        if (!options.isEmpty()) {
            sb.append("\n[material ").append(String.join(" ", options)).append("]");
        }
        if (photoUrl != null) {
            sb.append(String.format("[attachment][url=%s][img]%s[/img][/url][/attachment]", photoInfoUrl, photoUrl));
        }
        if (files.length() > 0) {
            sb.append("[files_json]").append(String.format("{\"files\":%s}", files)).append("[/files_json]");
        }
        return sb.toString();
    }

    /** Checks the form and saves the material as a post of the channel. */
    public boolean submit() {
        String title = text(titleEdit);
        String body = text(messageEdit);
        if (title.length() == 0 && body.length() == 0) {
            Toast.makeText(activity, "Укажите заголовок или текст материала", Toast.LENGTH_LONG).show();
            return false;
        }
        if (element == null) {
            Toast.makeText(activity, "Канал не найден", Toast.LENGTH_LONG).show();
            return false;
        }
        if (upload != null) {
            Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!NetClient.isOnline()) {
            Toast.makeText(activity, "Нет связи с сервером", Toast.LENGTH_LONG).show();
            return false;
        }
        int authorId = NetClient.getSessionRvsId();
        ChannelStorage.savePost(element, title, buildBody(), 0, 0, 0, 0, 0, 0, true, authorId);
        Toast.makeText(activity, "Материал отправлен", Toast.LENGTH_SHORT).show();
        activity.setResult(BaseActivity.RESULT_OK);
        activity.finish();
        return true;
    }

    public boolean handleMessage(Message msg) {
        if (msg != null && msg.what == 181) {
            refreshIfActive();
        }
        if (msg != null && msg.what == 182 && msg.obj != null && msg.obj == upload) {
            onUploaded(upload);
            return true;
        }
        return false;
    }

    /** The picker's answer: the chosen picture or file is uploaded to the server at once. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logInfo("MATERIAL", String.format("activity result %d/%d", requestCode, resultCode));
        if ((requestCode != ACTION_PICK_MAIN_PHOTO && requestCode != ACTION_PICK_ATTACHMENT) || resultCode != BaseActivity.RESULT_OK
                || data == null || data.getData() == null || upload != null) {
            return;
        }
        Uri uri = data.getData();
        LinkedHashMap<Uri, String> chosen = new LinkedHashMap<>();
        String name = uri.getLastPathSegment();
        chosen.put(uri, name == null || name.length() == 0 ? "file" : name);
        upload = new AttachmentSender.SendRequest();
        upload.resultText = "";
        uploadAction = requestCode;
        new AttachmentSender.UploadTask(chosen, activity, upload).execute();
        if (requestCode == ACTION_PICK_MAIN_PHOTO && photoPreviewImage != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                photoPreviewImage.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                AppLog.logException(e);
            } catch (OutOfMemoryError e) {
                AppLog.logInfo("MATERIAL", "photo preview too large to show");
            }
        }
    }

    /** Reads the uploaded photo's links or the file from the upload's [files_json] answer, or shows its error. */
    private void onUploaded(AttachmentSender.SendRequest request) {
        upload = null;
        String result = TextUtils2.defaultIfNull(request.resultText, "");
        int start = result.indexOf("[files_json]");
        int end = result.lastIndexOf("[/files_json]");
        if (request.isSuccess() && start >= 0 && end > start) {
            try {
                JSONObject file = new JSONObject(result.substring(start + "[files_json]".length(), end)).getJSONArray("files").getJSONObject(0);
                if (uploadAction == ACTION_PICK_ATTACHMENT) {
                    files.put(file);
                    if (fileNamesLayout != null) {
                        TextView fileName = new TextView(activity);
                        fileName.setText(file.getString("file_name"));
                        fileNamesLayout.addView(fileName);
                    }
                    return;
                }
                photoInfoUrl = file.getString("file_info_url");
                showPhoto(file.getString("file_url"));
                return;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        if (uploadAction == ACTION_PICK_MAIN_PHOTO) {
            showPhoto(null);
        }
        Toast.makeText(activity, result.length() > 0 && start < 0 ? result : "Не удалось загрузить файл", Toast.LENGTH_LONG).show();
    }

    private void showPhoto(String url) {
        photoUrl = url;
        if (photoPreviewLayout != null) {
            photoPreviewLayout.setVisibility(url != null ? View.VISIBLE : View.GONE);
        }
    }

    /** With the storage permission granted the picker opens: pictures for the photo, any file to attach. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.logInfo("MATERIAL", String.format("permission result %d", requestCode));
        if ((requestCode == ACTION_PICK_MAIN_PHOTO || requestCode == ACTION_PICK_ATTACHMENT) && grantResults != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(requestCode == ACTION_PICK_MAIN_PHOTO ? "image/*" : "*/*");
            activity.startActivityForResult(pick, requestCode);
        }
    }

    public String describe() {
        return String.format("MaterialComposer element=%s type=%d", element != null ? Element.formatIdPair(element.getType(), element.getId()) : "none", getMaterialType());
    }
}
