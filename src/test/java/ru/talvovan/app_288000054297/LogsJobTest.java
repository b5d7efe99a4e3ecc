package ru.talvovan.app_288000054297;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

import app.ui.AppLog;
import talvovan.server.Store;

/** The technical info screen sends the app's log to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogsJobTest extends StandInTest {

    @Test
    public void techInfoSendsTheLogToTheServer() throws Exception {
        Store.User anna = login("anna@example.org");
        AppLog.logError("LOGSTEST", "a line the report must carry");
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TechInfoActivity.class)).setup().get();
        idle(2);
        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        idle(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sendReportDialogEditText)).setText("лог с экрана");
        dialog.findViewById(R.id.sendReportDialogBtnOk).performClick();
        List<String> logs = server.store.logs();
        for (int i = 0; i < 100 && (logs = server.store.logs()).isEmpty(); i++) idle(1);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0), logs.get(0).contains("cu=" + anna.id));
        // the zip the stand-in received holds the app's log with the line written above
        String path = logs.get(0).replaceAll(".* (/files/\\S+) .*", "$1");
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.store.upload(path).data))) {
            while (zip.getNextEntry() != null) {
                text.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(text.toString().contains("a line the report must carry"));
    }

    /** "Тест шрифтов" asks for the code in its dialog; a wrong code is refused there and the font test stays closed. */
    @Test
    public void fontTestAsksForTheCode() throws Exception {
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TechInfoActivity.class)).setup().get();
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.checkPwdDialogPwdEdit)).setText("0000");
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Неправильный код", ((android.widget.TextView) dialog.findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
        assertEquals(null, org.robolectric.Shadows.shadowOf(tech).getNextStartedActivity());
    }
}
