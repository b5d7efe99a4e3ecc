/*
 * Holds a chart id, title and last date at fixed defaults. No method in this class changes them,
 * and saveState stores only the id under "CHART_ID_TAG".
 */
package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.view.View;

import app.ui.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {
	private int chartId = -1;
	private String chartTitle = "";
	private int lastDate = 0;

	//---

    @Override
    public void onClick(View v) {
    }

    @Override
    public void saveState(Bundle instanceState) {
    	// A null bundle is ignored, and exceptions while writing are swallowed.
    	if (instanceState == null) return;
    	try {
    		BundleUtils.putInt(instanceState, "CHART_ID_TAG", chartId);
    	} catch (Exception e) {
    	}
    }
    
    @Override
    public String getDebugInfo() {
    	return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    }

}
