/*
 * Lets the user collect invitees for one community as e-mail or id strings, send them in a single
 * multipart POST and see the server's per-user outcome on each row. invitedUsers and inviteResults
 * are the same instances the InviteUserAdapter renders, so each change to them is followed by
 * notifyDataSetChanged. Pressing send builds form fields from invitedUsers and runs
 * InviteUsersSendTask, which hands its parsed map to applyInviteResults. The list view's height is
 * clamped between 100 dp and the space the other rows leave, and scheduleListResize recomputes it
 * after adds, on creation, on configuration change and on regained focus.
 */
package ru.talvovan.app_288000054297;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.InviteUserAdapter;
import app.contacts.FontSettingsPanel;
import app.session.NetClient;
import app.session.SessionManager;
import app.text.TextUtils2;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.CrashMarker;
import app.ui.DrawableUtils;
import app.ui.JsonUtils;
import app.ui.ListViewStyler;
import app.ui.MultipartWriter;
import app.ui.ResourceUtils;
import app.ui.DisplayUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
	
    private Button sendButton = null;
    private Button closeButton = null;
    private ImageView addButton = null;
    private EditText userInfoEditText = null;
    private TextView captionText = null;
    private LinearLayout totalLayout = null;
    private ListView listView = null;
    private InviteUserAdapter adapter;
    private LinearLayout buttonsLayout = null;
    private LinearLayout enterLayout = null;
	
	/**
	 * Holds the messages text size from FontSettingsPanel, not a width; onCreate passes it to
	 * ViewUtils.applyStyle for the caption.
	 */
	private float maxWidth = 0.0f;
	private float screenWidth = 0.0f;
    
    /**
     * Cached maximum list height in pixels; -1 means not computed yet, and onConfigurationChanged
     * sets it back to -1 so getListMaxHeight recomputes it.
     */
    private int listMaxHeight = -1;
    
    /**
     * Target community read from the "community_id_param" extra, -1 when absent; sent as the "to"
     * field and used in the task's log text and the tracking name.
     */
    private int communityId = -1;
    
    /**
     * Trimmed, distinct invitee strings in the order added; the same instance backs the adapter
     * rows, and buildInviteParams joins it into the "users" field.
     */
    private ArrayList<String> invitedUsers = new ArrayList<String>();
    /**
     * Per-user outcome shown on the rows, keyed by the exact invitee string with value "true" or
     * "false"; emptied when sending starts and replaced as a whole by applyInviteResults.
     */
    private HashMap<String, String> inviteResults = new HashMap<String, String>();
    
    private ArrayList<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();
    
    @Override
	public void initScreen() {
    	super.initScreen();
        setHeaderTitle("Пригласить в сообщество");
        refreshHeader();
    }
    
    /**
     * Posts the invite fields off the UI thread and delivers a map to the activity: per-user
     * "true"/"false" entries, a server "error" entry, or the request failure message under
     * "own_post_error_key".
     */
    public static class InviteUsersSendTask extends BaseTask {
    	private InviteUsersToTalvovanCommunityActivity activity = null;
    	
    	private String errorText = "";
    	private String statusText = "";
        private String progressMessage = "";
        private String logDescription = "";
        private String url;
        
        private HashMap<String,String> params = new HashMap<String, String>();
        
        /**
         * Parsed response; stays empty when the status is not 200, the body is empty or the
         * request throws.
         */
        private HashMap<String,String> result = new HashMap<String, String>();

		public InviteUsersSendTask(InviteUsersToTalvovanCommunityActivity activity,
				String url,
				String progressMessage,
				String logDescription,
				HashMap<String, String> params) {
			super();
			this.activity = activity;
			this.url = url;
			this.progressMessage = progressMessage;
			this.logDescription = logDescription;
			this.params = params;
		}
		
		@Override
		public boolean isActivityAlive() {
			// Checked by onPostExecute so results are not delivered to an activity that is no
			// longer alive.
			return BaseActivity.isAlive(activity);
		}

		@Override
		protected void onPreExecute() {
			errorText = "";
			statusText = "";
		}
		
        public static HashMap<String,String> parseResponse(String txt)
        {
            HashMap<String,String> hSet = new HashMap<String,String>();
            
            try
            {
            	JSONObject root = new JSONObject(txt);
            	
            	String error = JsonUtils.getString(root, "error", "");
            	
            	if(error.length() > 0)
            	{
                    hSet.put("error", error);
            		
            	}
            	else if(root.has("users"))
                {
                	JSONObject votersObject = JsonUtils.getJSONObject(root,"users", null);
                	
                	if(votersObject != null) {
                		Iterator <?> votersItr = votersObject.keys();
                		while(votersItr.hasNext())
                		{
                			String key = (String)votersItr.next();
                			if(key != null)
                			{
                    			JSONObject currentVoterObject = JsonUtils.getJSONObject(votersObject,key, null);
                    			
                    			if (currentVoterObject != null) {
                    				
                    				String result = JsonUtils.getString(currentVoterObject,"result", "");
                    				
                    				String resultRatingStr = "false";
                    				if (result.toLowerCase().equals("true")) {
                                        resultRatingStr = "true";
                    				}
                    				
                    				hSet.put(key, resultRatingStr.toLowerCase());
                    			}
                			}
                		}
                	}
                	
                }
                else {
                	AppLog.logError("IUTBCA", "error format parseResponse()=" + txt);
                }
            }
            catch (Exception e)
            {
            	AppLog.logException(e);
            	AppLog.logErrorWithThrowable("IUTBCA", "error except parseResponse()=" + txt, e);
            }
            return hSet;
        }
        
        @Override
		protected Void doInBackground(Void... params) {

    		if (progressMessage != null && progressMessage.length() > 0) {
    			// Marks the crash log with the progress message for the request's duration; the
    			// finally block clears it on every path.
    			CrashMarker.mark(progressMessage);
    		}        
    		
    		try {
    			
        		URL obj = new URL(url);
        		
        		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        		UserAgentHelper.applyUserAgent(con);
        		con.setDoOutput(true);
        		con.setRequestMethod("POST");
        		con.setUseCaches(false);
        		
        		// The boundary combines fixed text with the current time in milliseconds, so it
        		// varies between requests; the same value goes into the header and every part.
        		String boundary = String.format("----bimv%siutbca%d", "1.11.77.2", System.currentTimeMillis());
        		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        		
        		// Отправка запроса
        		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        		
        		MultipartWriter.writeStart(wr, boundary);
        		
        		// False for the first field written and true after it; entries with a null name or
        		// value are skipped and do not change it.
        		boolean isFirstParam = false;
        		
        		Iterator<Map.Entry<String,String>> entries = this.params.entrySet().iterator();
        		while (entries.hasNext()) {
        		    Map.Entry<String,String> entry = entries.next();
        		    String paramName = entry.getKey();
        		    String paramValue = entry.getValue();
        		    
        		    if (paramName != null && paramValue != null) {
        			    MultipartWriter.writeField(wr, boundary, paramName, TextUtils2.toUtf8Bytes(paramValue), isFirstParam);	
        			    isFirstParam = true;
        		    }
        		}
        		
        		MultipartWriter.writeEnd(wr, boundary);
        		
    			// Reading the status completes the request; any status other than 200 sets
    			// errorText and the body is not read, leaving result empty.
    			int responseCode = con.getResponseCode();
    			
    			if (responseCode != HttpURLConnection.HTTP_OK) {
    				errorText = "Ошибка соединения с сервером";	
    				AppLog.logError("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", this.logDescription, responseCode, this.url));
    				AppLog.logResponseHeaders(con);
    			}
    			else {
    				
    	        	InputStream inputStream = con.getInputStream();
    				String readTxt = TextUtils2.readStreamAsString(inputStream); 
        			
        			// A non-empty body is parsed even if it is not valid JSON; then result is
        			// empty and errorText stays blank, so applyInviteResults marks every user
        			// false without a toast.
        			if (readTxt.length() != 0) {
        				
        				this.result = parseResponse(readTxt);   

        			}
        			else {
        				errorText = "Не удалось получить ответ";
        				AppLog.logError("IUTBCA", String.format("error changing name %s - response is empty, url=%s", this.logDescription, this.url));
        				AppLog.logResponseHeaders(con);
        			}	        				        				
    				
    			}
    			
    		}
    		catch(Exception ex) {
				AppLog.logException(ex);
				AppLog.logErrorWithThrowable("IUTBCA", String.format("exception inviting users to community %s url=%s", logDescription, TextUtils2.defaultIfNull(url, "null")), ex);
    			errorText = "Ошибка отправки" + NetClient.getErrorOrDefault(" - не удалось сделать запрос на сервер");
    		}
    		finally {
    			CrashMarker.clear();
    		}
    		
    		return null;			
		}   	   
    	
		@Override
		protected void onPostExecute(Void dummy) {
			if (!isActivityAlive()) {
				return;
			}	
			
			if (errorText.length() > 0) {
				// A request failure goes under its own key so applyInviteResults can show it and
				// leave the rows untouched.
				result.put("own_post_error_key", this.errorText);
			}
			
			this.activity.applyInviteResults(result);
		}
    }
    
    
    public boolean addUser(String userInfo) {
	
    	if (userInfo == null || userInfo.trim().length() == 0) {
    		return false;
    	}
    	
    	final String user = userInfo.trim();
    	
    	if (invitedUsers.contains(user)) {
    		return false;
    	}
    	
    	final InviteUsersToTalvovanCommunityActivity activity = this;
    	
    	if (adapter == null) {
    		return false;
    	}
    	
    	BaseActivity.runOnUi(activity, new Runnable() {
			@Override
			public void run() {
				activity.invitedUsers.add(user);
				if (activity.adapter != null) {
					activity.adapter.notifyDataSetChanged();
				}
			}
    	});
		
		scheduleListResize();
		
		return true;
    }
    
    /**
     * Builds a fresh outcome for every listed user: "true" only when the server map holds "true"
     * under exactly that string, otherwise "false", and "false" for all when the server sent
     * "error". For invitedUsers [a, b] and result {a:"true", c:"true"} this gives {a:"true",
     * b:"false"}; keys the list does not hold are dropped. A request failure only shows a toast
     * and returns before the rows change.
     */
    public void applyInviteResults(HashMap<String,String> result) {
    	
		String errorText = result.get("own_post_error_key");
		
		if (errorText != null) {
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			return;
		}
    	
		String totalError = result.get("error");
		
		boolean hasTotalError = (totalError != null);
		
		if (hasTotalError) {
			AppLog.logError("IUTBCA", "inviting users to community total error = " + totalError);
		}
		
		final HashMap<String,String> hResultList = new HashMap<String,String>();
		
		for (int i=0; i<invitedUsers.size(); ++i) {
			
			String user = invitedUsers.get(i);
			
			if (!hasTotalError) {
			
				String inviteResult = result.get(user);
				
				if (inviteResult != null && inviteResult.equals("true")) {
					hResultList.put(user, "true");
				}
				else {
					hResultList.put(user, "false");
				}
			}
			else {
				hResultList.put(user, "false");
			}
		}
		
		final InviteUsersToTalvovanCommunityActivity activity = this;
		
    	// The shared map is replaced inside runOnUi, where the adapter reads it when drawing rows.
    	BaseActivity.runOnUi(activity, new Runnable() {
			@Override
			public void run() {
				activity.inviteResults.clear();
				activity.inviteResults.putAll(hResultList);
				if (activity.adapter != null) {
					activity.adapter.notifyDataSetChanged();
				}
			}   		
    	});
    }
	
	
	/**
	 * Space left for the list in pixels: display height, minus 40 dp in landscape or 60 dp in
	 * portrait, minus the on-screen top of totalLayout, minus the natural heights of the input
	 * row, button row and caption. For example, a 1080x1920 display where 60 dp is 180 px and
	 * totalLayout starts at 200 px gives 1540 before the three rows are subtracted. The value is
	 * cached until listMaxHeight is reset; if totalLayout is not visible yet, its top is not
	 * subtracted.
	 */
	public int getListMaxHeight() {
    	
        if (listMaxHeight < 0)
        {
        
        	Point displaySize = DisplayUtils.getDisplaySize(this);
        	
        	listMaxHeight = displaySize.y;
        	
        	int addedHeight = displaySize.x > displaySize.y ? 40 : 60;
        	listMaxHeight -= ViewUtils.dpToPx(addedHeight, this);
        	
        	if (totalLayout != null) {
        		Rect viewRect = new Rect();
        		if (totalLayout.getGlobalVisibleRect(viewRect)) {
        			listMaxHeight -= viewRect.top;
        		}
        	}
        	
        	if (enterLayout != null) {
        		// UNSPECIFIED specs make each row report its natural height whether or not it has
        		// been laid out yet.
        		enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        		int enterLayoutHeight = enterLayout.getMeasuredHeight();
        		listMaxHeight -= enterLayout.getMeasuredHeight();
        	}
        	
        	if (buttonsLayout != null) {
        		buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        		int buttonsLayoutHeight = buttonsLayout.getMeasuredHeight();
        		listMaxHeight -= buttonsLayout.getMeasuredHeight();
        	}
        	
        	if (captionText != null) {
        		captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        		int captionHeight = captionText.getMeasuredHeight();
        		listMaxHeight -= captionText.getMeasuredHeight();
        	}        	
        }
        
        return listMaxHeight;
    }	
	
	
    public HashMap<String, String> buildInviteParams() {
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	params.put("to", String.valueOf(communityId));
    	params.put("from", String.valueOf(NetClient.getSessionRvsId()));
    	
    	StringBuilder sb = new StringBuilder();
    	
    	for (int i=0; i<invitedUsers.size(); ++i) {
    		sb.append(i > 0 ? "," : "");
    		sb.append(invitedUsers.get(i));
    	}
    	
    	if (sb.length() > 0) {
    	    params.put("users", sb.toString());
    	}
    	
    	return params;
    }	
    
	
	/**
	 * Gives a button a rounded background recoloured to colorStr, white text, wrap-content size
	 * and 10 dp side padding. It also makes this activity the click listener, which routes send
	 * and close clicks to onClick. A null button or colour leaves the button unchanged.
	 */
	public void styleButton(Button btn, String colorStr) {
		if (btn == null || colorStr == null) {
			return;
		}
		
		btn.setAllCaps(false);
		
		Drawable btnDrawable = ResourceUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
		
		if (btnDrawable != null)
		{
			DrawableUtils.setBackground(btn, btnDrawable);
			// The background is copied from its constant state and mutated, so setting the colour
			// does not change other drawables loaded from the same resource; the cast requires
			// that resource to be a GradientDrawable.
			Drawable copy = btn.getBackground().getConstantState().newDrawable().mutate();
			
			((GradientDrawable)copy).setColor(Color.parseColor(colorStr));
			DrawableUtils.setBackground(btn, copy);
		}
		
		btn.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(params);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setIncludeFontPadding(false);
        
        int padding = ViewUtils.dpToPx(10, this);
        btn.setPadding(padding, 0, padding, 0);
        
        btn.setOnClickListener(this);		
	}

	/**
	 * Sets the list height to its content height, first raised to at least 100 dp and then capped
	 * at getListMaxHeight; the cap is applied last, so it wins when it is below 100 dp. Content of
	 * 50 dp becomes 100 dp, and content of 2000 px with a 1540 px limit becomes 1540 px.
	 */
	public void updateListHeight() {
		if (listView == null) {
			return;
		}
		
		int minHeight = ViewUtils.dpToPx(100, this);
		
		int measuredHeight = BaseActivity.getListViewHeight(this.listView);
		
		int maxHeight = getListMaxHeight();
		
		if (measuredHeight < minHeight) {
			measuredHeight = minHeight;
		}
		
		int resultHeight = measuredHeight;
		
		if (measuredHeight >= maxHeight) {
			resultHeight = maxHeight;
		}
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
		
		param.height = resultHeight;
		listView.setLayoutParams(param);
		listView.requestLayout();		
	}
    
    /**
     * Posts updateListHeight as a runnable on the list view, so it runs after the current UI work
     * instead of inside the caller; it does nothing before the list view is found.
     */
    public void scheduleListResize()
    {
    	final InviteUsersToTalvovanCommunityActivity activity = this;

    	BaseActivity.runOnUi(activity, new Runnable() {
			@Override
			public void run() {
				if (activity.listView != null) {
					activity.listView.post(new Runnable() {
						@Override
						public void run() {
							activity.updateListHeight();
						}});
				}
			}   		
    	});
    }	
	
	
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.talvovanInviteUsersBtnAdd:
			
			if (userInfoEditText != null) {
			    if (addUser(userInfoEditText.getText().toString())) {
			    	userInfoEditText.setText("");
			    }
			}
			
			break;
			
		case R.id.talvovanInviteUsersBtnClose:
			finish();
			break;
			
		case R.id.talvovanInviteUsersBtnSend:
			
			String text = null;
			
			// Invitation endpoint template taken from CreateTalvovanCommunityActivity by index 2;
			// if it is missing or empty, no request is made.
			String link = CreateTalvovanCommunityActivity.getUrlForIndex(2);
			
			if (link == null || link.length() == 0) {
				text = "Нет ссылки для приглашения";
		    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		    	break;
			}
			
			String url = SessionManager.fillTemplate(link);
			
			HashMap<String, String> params = this.buildInviteParams();
			
			// Fewer than three fields means no "users" entry, because "to" and "from" are always
			// set.
			if (params.size() < 3) {
				text = "Не хватает параметров";
		    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		    	break;
			}
			
			// Clearing the values view removes every mapping, so old marks disappear from the rows
			// before the new request starts.
			inviteResults.values().clear();
			
	    	final InviteUsersToTalvovanCommunityActivity activity = this;
	    	
        	BaseActivity.runOnUi(activity, new Runnable() {
    			@Override
    			public void run() {
    				if (activity.adapter != null) {
    					activity.adapter.notifyDataSetChanged();
    				}
    			}   		
        	});			
			
			// A new task for each click; the activity reference lets it return its map through
			// applyInviteResults.
			InviteUsersSendTask sendTask = new InviteUsersSendTask(this, url, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), params);
            sendTask.execute();			
	    	
			break;
		}
	}
	
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Orientation or size may have changed, so the cached limit, including its 40 or 60 dp
    	// margin, is recomputed on the next resize.
    	listMaxHeight = -1;
    	
    	scheduleListResize();
    }	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_invite_users_to_talvovan_community);
        
        Intent intent = getIntent();
        
        if (intent != null) {
        	communityId = BundleUtils.getIntExtra(intent, "community_id_param", -1);
        }
        
        this.screenWidth = FontSettingsPanel.getMessagesTextSize();
		this.maxWidth = 0.75f*this.screenWidth;

        sendButton = (Button)findViewById(R.id.talvovanInviteUsersBtnSend);
    	ViewUtils.setMediumTextSize(sendButton);

        closeButton = (Button)findViewById(R.id.talvovanInviteUsersBtnClose);
    	ViewUtils.setMediumTextSize(closeButton);

        totalLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersTotatLayout);
        
        addButton = (ImageView)findViewById(R.id.talvovanInviteUsersBtnAdd);
    	ViewUtils.setMediumTextSize(addButton);
    	addButton.setOnClickListener(this);

        userInfoEditText = (EditText)findViewById(R.id.talvovanInviteUsersUserInfo);
    	ViewUtils.setMediumTextSize(userInfoEditText);
    	
    	buttonsLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersButtonsLayout);
    	enterLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersEnterLayout);
    	
    	
        captionText = (TextView)findViewById(R.id.talvovanInviteUsersCaptionText);
        ViewUtils.applyStyle(captionText, this, this.screenWidth);
        captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на talvovan.ru в список:");
        captionText.setTextColor(Color.parseColor("#000000"));
        
        this.styleButton(sendButton, "#00B300");
        this.styleButton(closeButton, "#BFBFBF");
        
        
        // The adapter renders the shared list and map. Its click listener reads the row's user
        // from the view tag and removes that user and its outcome on the UI thread, refreshing
        // only if the user was still listed.
        adapter = new InviteUserAdapter(this, invitedUsers,inviteResults, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) {
					return;
				}
				
				final String user = (String)v.getTag();
				
				if (user == null) {
					return;
				}
				
				BaseActivity.runOnUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
					@Override
					public void run() {
						if (invitedUsers.remove(user)) {
							
							inviteResults.remove(user);
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
	    		});
				
			}
        });
        
        listView = (ListView)findViewById(R.id.talvovanInviteUsersListView);
        
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.setScrollbarFadingEnabled(false);
        listView.setDivider(null);
        ListViewStyler.apply(listView, this, true);

        listView.setAdapter(adapter);
        
        scheduleListResize();
	}
	
	
    /**
     * Regaining focus triggers another resize; listMaxHeight stays cached unless it was reset, so
     * only the content height can change the result.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	if (hasFocus) {
    		scheduleListResize();
    	}
    }	

	@Override
	public String getTrackingName() {
		// Includes the community id, which is -1 when none was passed.
		return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", this.communityId);
	}
}
