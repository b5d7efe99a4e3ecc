package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.adapter.VmgDemoAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** Diagnostics: shows every vmg_* image of the app in a list, at an adjustable scale. */
public class VMGDemoActivity extends BaseActivity {
    private VmgDemoAdapter adapter;

    /** Names of the app's vmg_* drawables. */
    static ArrayList<String> listVmgDrawables() {
        ArrayList<String> names = new ArrayList<>();
        for (Field f : R.drawable.class.getFields()) {
            if (f.getName().startsWith("vmg")) {
                names.add(f.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        Button smaller = new Button(this);
        smaller.setText("-");
        Button larger = new Button(this);
        larger.setText("+");
        buttons.addView(smaller);
        buttons.addView(larger);
        root.addView(buttons);
        ListView list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setScreenTitle("VMG");

        adapter = new VmgDemoAdapter(this, listVmgDrawables());
        list.setAdapter(adapter);
        smaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.adjustScale(-10);
            }
        });
        larger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.adjustScale(10);
            }
        });
    }
}
