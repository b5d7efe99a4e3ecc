package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.adapter.NoteItem;
import app.model.Element;
import app.model.ElementFactory;
import ru.talvovan.app_288000054297.NoteArchiveActivity;
import ru.talvovan.app_288000054297.NotesActivity;
import ru.talvovan.app_288000054297.OneNoteActivity;
import ru.talvovan.app_288000054297.R;
import ru.talvovan.app_288000054297.StandInTest;
import talvovan.server.Store;

/** Notes: a note is created on the desk, edited, coloured, its history shown, deleted (the stand-in as server). */
@RunWith(RobolectricTestRunner.class)
public class NotesJobTest extends StandInTest {
    private Store.User anna;

    @Before
    public void findAnna() {
        anna = server.store.findUser("anna@example.org");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View layout(Activity a) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        idle(3);
        return root;
    }

    /** The desk cell with this tag ("sector=..;row=..;column=..;" when free, "note_id=..;" when it holds a note). */
    private static View cell(View root, String tag) {
        View v = root.findViewWithTag(tag);
        if (v == null) throw new AssertionError("no cell " + tag);
        return v;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The colour image of the note popup (tagged with its colour index). */
    private static void pickColor(int color) throws InterruptedException {
        ((ViewGroup) popup().getContentView()).findViewWithTag(String.valueOf(color)).performClick();
        idle(5);
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void noteIsCreatedEditedColouredShownInHistoryAndDeleted() throws Exception {
        login(anna.login);
        ActivityController<NotesActivity> desk = Robolectric.buildActivity(NotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        idle(5);
        View root = layout(desk.get());

        // create: long press on a free cell, pick the colour -> the note lies there and opens
        cell(root, "sector=0;row=1;column=2;").performLongClick();
        idle(3);
        pickColor(3);
        Intent open = shadowOf(desk.get()).getNextStartedActivity();
        assertEquals(OneNoteActivity.class.getName(), open.getComponent().getClassName());
        int noteId = open.getIntExtra("note_id", -1);

        // edit: tap the text, type, leave the screen
        ActivityController<OneNoteActivity> one = Robolectric.buildActivity(OneNoteActivity.class, open).setup();
        idle(3);
        EditText text = findEdit(one.get().getWindow().getDecorView());
        text.performClick();
        idle(3);
        // deleting text that covers part of an image takes the whole image along
        text.setText("ab photo");
        text.getText().setSpan(new ImageSpan(new ColorDrawable(0)), 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.getText().delete(1, 5);
        assertEquals("a", text.getText().toString());
        text.setText("Buy milk");
        one.pause().stop().destroy();
        idle(10);

        // back on the desk: the note shows at its cell with its text
        desk.pause().resume();
        idle(10);
        root = layout(desk.get());
        View noteCell = cell(root, "note_id=" + noteId + ";");
        assertEquals("Buy milk", ((TextView) noteCell.findViewById(R.id.sectorNoteName)).getText().toString());
        Element.LinkElement link = (Element.LinkElement) ElementFactory.getElement(noteId, -10);
        assertEquals("0:1:2", link.posJ + ":" + link.posK + ":" + link.posL);

        // colour: long press on the note, pick another colour
        noteCell.performLongClick();
        idle(3);
        pickColor(1);
        link.loadFromDb(); // as the next start reads it
        assertEquals(1, link.color);

        // history: the archive lists the versions, newest first
        Intent history = new Intent(desk.get(), NoteArchiveActivity.class).putExtra("note_id", noteId);
        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, history).setup().get();
        idle(3);
        ListView versions = archive.findViewById(android.R.id.list);
        assertEquals(2, versions.getAdapter().getCount());
        assertEquals("Buy milk", ((NoteItem) versions.getAdapter().getItem(0)).text);

        // delete: long press, the delete image, confirm -> the server marks it deleted, the desk drops it
        cell(layout(desk.get()), "note_id=" + noteId + ";").performLongClick();
        idle(3);
        ViewGroup images = (ViewGroup) popup().getContentView();
        images.getChildAt(images.getChildCount() - 1).performClick();
        idle(3);
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        await(() -> anna.notes.containsKey(noteId) && anna.notes.get(noteId)[6] == 1);
        idle(10);
        assertNull(layout(desk.get()).findViewWithTag("note_id=" + noteId + ";"));
    }
}
