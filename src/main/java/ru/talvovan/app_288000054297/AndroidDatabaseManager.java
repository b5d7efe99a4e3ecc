package ru.talvovan.app_288000054297;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.sections.DatabaseHelper;

import java.util.ArrayList;

/** Diagnostics: runs an SQL statement on the app's database and shows the rows (starts with the table list). */
public class AndroidDatabaseManager extends BaseActivity {
    static final int MAX_ROWS = 500;
    private EditText queryEdit;
    private TextView statusText;
    private TableLayout table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        queryEdit = new EditText(this);
        queryEdit.setText("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
        root.addView(queryEdit);
        Button run = new Button(this);
        run.setText("Выполнить");
        root.addView(run);
        statusText = new TextView(this);
        root.addView(statusText);
        table = new TableLayout(this);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.addView(table);
        ScrollView vs = new ScrollView(this);
        vs.addView(hs);
        root.addView(vs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setScreenTitle("База данных");
        run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runQuery(queryEdit.getText().toString());
            }
        });
        runQuery(queryEdit.getText().toString());
    }

    private TextView cell(String text, boolean header) {
        TextView tv = new TextView(this);
        tv.setText(text != null ? text : "null");
        tv.setPadding(8, 4, 8, 4);
        tv.setTextColor(header ? Color.BLUE : Color.BLACK);
        return tv;
    }

    /** Runs the statement and fills the table with its result (or shows the error). */
    void runQuery(String query) {
        table.removeAllViews();
        ArrayList<Cursor> result = DatabaseHelper.getInstance().getData(query);
        Cursor data = result.get(0);
        Cursor status = result.get(1);
        String message = "";
        if (status != null) {
            if (status.moveToFirst()) {
                message = status.getString(0);
            }
            status.close();
        }
        if (data == null) {
            statusText.setText(message.equals("Success") ? "Нет строк" : message);
            return;
        }
        try {
            TableRow header = new TableRow(this);
            for (String col : data.getColumnNames()) {
                header.addView(cell(col, true));
            }
            table.addView(header);
            int rows = 0;
            if (data.moveToFirst()) {
                do {
                    TableRow row = new TableRow(this);
                    for (int i = 0; i < data.getColumnCount(); i++) {
                        String value;
                        try {
                            value = data.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : data.getString(i);
                        } catch (Exception e) {
                            value = "(?)";
                        }
                        row.addView(cell(value, false));
                    }
                    table.addView(row);
                    rows++;
                } while (rows < MAX_ROWS && data.moveToNext());
            }
            statusText.setText(String.format("%s: %d", message, data.getCount()));
        } finally {
            data.close();
        }
    }
}
