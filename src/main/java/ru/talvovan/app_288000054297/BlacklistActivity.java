/*
 * Shows the blacklist screen: it inflates the layout, hands its seven views to a UserListPanel,
 * and then forwards messages and the pause, resume, start and stop callbacks to that panel. The
 * panel is stored in one field and created in onCreate. Each forwarding method checks it for null
 * and logs through SessionManager instead of calling it. Nothing is written in saveState, and
 * clicks are ignored.
 */
package ru.talvovan.app_288000054297;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.UserListPanel;

import app.session.SessionManager;

public class BlacklistActivity extends BaseActivity
    implements View.OnClickListener {

  /**
   * Stays null until onCreate runs, which is why every forwarding method below checks it.
   */
  private UserListPanel representationController;

  @Override
  public void setupTitle() {
    super.setupTitle();

    setToolbarTitle("Черный список");
    updateToolbar();
  }

  @Override
  public boolean handleMessage(Message message) {
    // The base class handles the message first, so the panel only sees messages the base class
    // left unhandled.
    if (super.handleMessage(message))
      return true;

    if (representationController != null)
      return representationController.handleMessage(message);

    // The panel does not exist yet, so the message is logged and returned as unhandled.
    SessionManager.logNullReference("blacklistRepresentationController", "handleMessage");
    return false;
  }

  @Override
  public void onClick(View view) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        // The layout is inflated without a parent and set as the content view before any views are
        // looked up in it.
        View rootView = inflater.inflate(R.layout.activity_blacklist, null);
        setContentView(rootView);

        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout clearListLayout = (LinearLayout) rootView.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView clearListCaptionText = (TextView) rootView.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView listView = (ListView) rootView.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout noUsersTotalLayout = (LinearLayout) rootView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout noUsersCaptionLayout = (LinearLayout) rootView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionText = (TextView) rootView.findViewById(R.id.activityBlacklistNoUsersCaptionText);

      // The panel is built first and then given the views in a fixed order. That order must match
      // the bindViews parameter list.
      representationController = new UserListPanel(this);
      representationController.bindViews(mainLayout, clearListLayout, clearListCaptionText, listView, noUsersTotalLayout, noUsersCaptionLayout, noUsersCaptionText);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The base class callback runs first, then the panel's. The same order is used in onResume,
    // onStart and onStop.
    if (representationController != null)
      representationController.onPause();
    else
      SessionManager.logNullReference("blacklistRepresentationController", "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();

    if (representationController != null)
      representationController.onResume();
    else
      SessionManager.logNullReference("blacklistRepresentationController", "onResume");
  }

  @Override
  public void onStart() {
    super.onStart();

    if (representationController != null)
      representationController.onStart();
    else
      SessionManager.logNullReference("blacklistRepresentationController", "onStart");
  }

  @Override
  public void onStop() {
    super.onStop();

    if (representationController != null)
      representationController.onStop();
    else
      SessionManager.logNullReference("blacklistRepresentationController", "onStop");
  }

  /**
   * Nothing is saved, so the screen always starts from the bundle-free layout.
   */
  @Override
  public void saveState(Bundle outState) {
  }

  @Override
  public String getLogTag() {
    return "BlacklistActivity";
  }

}
