/*
 * Plain mutable holder tying a view to an activity, optional text and a tag.
 */
package app.ui;

import android.view.View;

import ru.talvovan.app_288000054297.BaseActivity;

public class ViewHolder {
	public View view;
	public BaseActivity item;
	public String text = null;
	public Object tag = null;
}
