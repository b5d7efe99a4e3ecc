/*
 * Lets the user pick contacts from an expandable contact list and send them content handed over by
 * an Android share intent, or forward a quoted message. processIntent runs first in onCreate and
 * fills either the four reply fields or the shared text plus image and file URI maps. Tapping
 * contacts or group checkboxes edits the selectedUsers set that the adapter also reads, and a
 * non-empty set shows the bottom bar with the share button. After confirmation the button calls
 * sendMessageToUsers in reply mode, or shareSelected otherwise. When no message is prepared yet,
 * shareSelected starts SendFilesTask, which uploads the content, builds the message and calls
 * shareSelected(false) again to deliver it; lockCount blocks selection changes and share clicks
 * while this runs.
 */
package ru.talvovan.app_288000054297;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import app.adapter.ContactlistExpandableListAdapter;
import app.ui.AppConfig;
import app.ui.AppLog;
import app.ui.BaseTask;
import app.ui.BundleUtils;
import app.ui.DisplayUtils;
import app.ui.DrawableUtils;
import app.ui.ImageUtils;
import app.ui.JsonUtils;
import app.ui.LinkPatterns;
import app.ui.ListenerRegistry;
import app.ui.MultipartWriter;
import app.ui.OutboxQueue;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import app.model.ContactsCache;
import app.model.Element;
import app.model.ElementFactory;
import app.model.UserContact;
import app.forum.ChatFragment;
import app.apps.MessageSubscriber;
import app.session.SessionManager;
import app.contacts.FontSettingsPanel;
import app.text.TextUtils2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TimeZone;

import ru.talvovan.app_288000054297.utils.CameraUtils;
import ru.talvovan.app_288000054297.utils.ComplaintDialogButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesSendActivity extends BaseActivity implements OnClickListener{

	/**
	 * Text from EXTRA_TEXT of the share intent; SendFilesTask adds it to the outbox after the
	 * uploaded images.
	 */
	private String sharedText	= null;
	/**
	 * Stays null until SendFilesTask has built it; shareSelected sends it when set and starts the
	 * upload task when it is null.
	 */
	private String preparedMessage	= null;
	/**
	 * A non-empty value means there is nothing to send; shareSelected shows it and stops before
	 * touching the selection.
	 */
	private String errorText = "";
	private String infoText = "";
	/**
	 * handleMessage case 105 reacts only to send results whose arg1 equals this value.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * The four reply fields are filled by processIntent from the AUTHOR_* extras; isReplyMode
	 * needs all of them set.
	 */
	private String replyAuthorName		= null;
	private int replyAuthorId			= -1;
	private int replyMessageDate		= -1;
	private String replyMessage			= null;
	
	/**
	 * The same list object is handed to the adapter, so invalidateContactsCache clears and refills
	 * it in place instead of replacing it.
	 */
	private List<Element> contacts = new ArrayList<Element>();
	
	private ExpandableListView listView;
	
	private LinearLayout bottomBar;
	private TextView shareButton;
	
	private ContactlistExpandableListAdapter adapter;
	private ContactsCache contactsCache;
	
	/**
	 * Shared with the adapter, which reads it to draw checked rows; the bottom bar is visible
	 * exactly when this set is non-empty.
	 */
	private HashSet<Element> selectedUsers = new HashSet<Element>();
	
	/**
	 * While above zero, toggleSelection, setGroupChecked and the share button ignore input, so the
	 * selection cannot change during a send.
	 */
	private int lockCount = 0;
	
	/**
	 * Keys are content Uris, values their mime types, as classified by collectSharedFiles;
	 * imageUris holds images, fileUris everything else.
	 */
	private HashMap<Object, String> imageUris = new HashMap<Object,String>();
	private HashMap<Object, String> fileUris = new HashMap<Object,String>();
	
	/**
	 * Background upload that turns the shared images and files into one message. Images go first,
	 * each posted to the image upload URL and registered in OutboxQueue; then each file goes
	 * through uploadFile, and any file failure deletes the files already uploaded. The outbox text
	 * is built last and, when files were uploaded, a files JSON block is appended. onPostExecute
	 * hands the result back to the owner.
	 */
	public static class SendFilesTask extends BaseTask {
    	
		/**
		 * Starts as the owner's preparedMessage and is replaced by outbox.build() plus the files
		 * block at the end of doInBackground.
		 */
		private String resultMessage = null;
		private String message = null;

    	/**
    	 * Copies of the owner's maps, filled only when allEntriesAreUris holds; otherwise both
    	 * stay empty and the task only sends the text.
    	 */
    	private HashMap<Object, String> imageEntries	= new HashMap<Object, String>();
    	private HashMap<Object, String> fileEntries		= new HashMap<Object, String>();
    	
    	private FilesSendActivity owner;
    	
    	private int progressCount;
    	
		/**
		 * One JSON object per uploaded file, appended by parseUploadResponse and later wrapped as
		 * {"files": [...]}.
		 */
		private JSONArray filesJson = new JSONArray(); 		
		
		/**
		 * Delete links of the files uploaded so far, in upload order, used by deleteUploadedFiles
		 * when a later file fails.
		 */
		private ArrayList<String> deleteUrls = new ArrayList<String>();
		
		private int uploadedCount = 0;
		
		/**
		 * Any non-blank value marks the task as failed; onPostExecute shows it as a toast instead
		 * of sending.
		 */
		private String errorMessage = null;
		
		/**
		 * The constructor reads the owner's fields on the calling thread, so the background work
		 * never touches the owner's maps.
		 */
		public SendFilesTask(FilesSendActivity parentActivity)
		{
    		owner = parentActivity;

    		resultMessage	= owner.preparedMessage;
    		message			= owner.sharedText;
    		if (owner.allEntriesAreUris()) {
    			fileEntries.putAll(owner.fileUris);
    			imageEntries.putAll(owner.imageUris);
    		}
		}
		
		
		@Override
		public boolean isActive () {
			// onPostExecute touches the owner only while this returns true, so a finished activity
			// is left alone.
			return BaseActivity.isAlive(owner);			
		}
		
    	@Override
        protected void onPreExecute() {    		
    		progressCount = 0;    		
    		errorMessage = null;    		
    		
    		ListenerRegistry.showCancelableProgress("Создание сообщения...",new Runnable() {

				@Override
				public void run() {
					progressCount++;
					// cancelled: the message is not sent, and the screen takes selections again
					cancel(true);
					owner.resetLock();
				}
			});
    	}
    	
    	/**
    	 * A fixed prefix plus a UTC timestamp with milliseconds, so boundaries differ between
    	 * requests made a millisecond apart.
    	 */
    	private String buildBoundary()
    	{
        	DateFormat df = new SimpleDateFormat("mmddyyhhmmssSSS");
        	df.setTimeZone(TimeZone.getTimeZone("UTC"));
    		String curr_date_str = df.format(new Date());
    		return String.format("----bimuploadfile%s",curr_date_str);
    	}
    	
    	/**
    	 * Accepts a response only when status equals "success" ignoring case and name, a positive
    	 * size, info_url, direct_url and delete_url are all present. On success it records the
    	 * delete link, appends a file entry to filesJson and counts the upload. Any other status
    	 * takes errorText from the response or a default message; a parse error also yields false
    	 * with a format error message.
    	 */
    	private boolean parseUploadResponse (String response) {
    		HashMap<String,String> result_map = new HashMap<String, String>();
    		
    		try {
    			JSONObject json = new JSONObject(response);
    			
    			String status 	= JsonUtils.optString(json,"status", "").toLowerCase();
    			
    			if (status.equals("success")) {

    				String name 	= JsonUtils.optString(json,"name",null);    				
    				if (name==null || name.length()==0) {
    					errorMessage = "Неправильный формат ответа";
    					return false;
    				}
    				// The name is unescaped before sanitizing so that escaped characters are
    				// cleaned too, and the extension is taken from the cleaned name.
    				name = TextUtils2.unescape(name);
    				name = TextUtils2.sanitizeFileName(name);
    				
    				int size		= JsonUtils.optInt(json,"size",0);
    				
    				// A size of zero, a missing size or a negative size all count as a malformed
    				// response.
    				if (size<=0) {
    					errorMessage = "Неправильный формат ответа";
    					return false;
    				}
    				
    				String info_url	= JsonUtils.optString(json,"info_url",null);
    				if (info_url==null || info_url.length()==0) {
    					errorMessage = "Неправильный формат ответа";
    					return false;
    				}
    				
    				String direct_url = JsonUtils.optString(json,"direct_url",null);	
    				if (direct_url==null || direct_url.length()==0) {
    					errorMessage = "Неправильный формат ответа";
    					return false;
    				}

    				String delete_url = JsonUtils.optString(json,"delete_url",null);	
    				if (delete_url==null || delete_url.length()==0) {
    					errorMessage = "Неправильный формат ответа";
    					return false;
    				}

    				// Recorded before the entry is built, so if building it throws, the file is
    				// still listed for deletion by the caller.
    				deleteUrls.add(delete_url);
    				
    				String extpart = TextUtils2.getFileExtension(name);
    				
					// Each entry maps the server fields to file_url, file_info_url, file_name,
					// file_ext, file_size and file_delete.
					JSONObject oj = new JSONObject();
					oj.put("file_url", direct_url);
					oj.put("file_info_url", info_url);
					oj.put("file_name", name);
					oj.put("file_ext",  extpart  );
					oj.put("file_size", size);
					oj.put("file_delete",delete_url);
							
					filesJson.put(oj);
					
					uploadedCount++;
    				
    				return true;
    			}
    			
    			errorMessage = JsonUtils.optString(json,"errorText","Не удалось загрузить файл");
    		} 
    		catch(Exception ex) {
    			AppLog.logException(ex);
        		AppLog.logErrorWithThrowable("CBCNA",
						"error parseResponse()=" + response,
						ex);
    			
        		errorMessage = "Неправильный формат ответа";
            	return false;
    		}
    		
    		
    		return false;
    	}
    	
    	
    	/**
    	 * Posts one content Uri as a multipart form with a single "file" field to the file upload
    	 * URL and hands the body to parseUploadResponse. A null Uri or resolver, a non-200 code or
    	 * any exception gives false with errorMessage set.
    	 */
    	private boolean uploadFile (Uri uri, ContentResolver cr) {    		
    		    		
    		if (uri==null || cr==null) {
    			errorMessage = "Недостаточно параметров для загрузки файла";
    			return false;
    		}
    		
			String display_name = ChatFragment.getDisplayName(cr, uri);
    		String mime_type = CameraUtils.getMimeType(uri, cr,"");    		

    		// The configured upload URL is passed through SessionManager.fillTemplate before use,
    		// as with every other URL in this class.
    		String url = SessionManager.fillTemplate(AppConfig.getFileUploadUrl());
    		    		
    		String boundary = buildBoundary();
    		
			try {
				AppLog.logWarning("FILEUPLOADTEST", "start >>>");
				
				URL object = new URL(url);

				HttpURLConnection connection = (HttpURLConnection) object.openConnection();
				UserAgentHelper.applyUserAgent(connection);
	            connection.setDoOutput(true);
	            connection.setRequestMethod("POST");
	            connection.setUseCaches(false);
	            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);            
	            
	            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
	            
	            MultipartWriter.writeStart(output, boundary);
	            
	            InputStream in = cr.openInputStream(uri);
	            
	            String file_name_enc;
	            try {
		            // URLEncoder turns spaces into '+', so a display name "my report.pdf" is sent
		            // as "my+report.pdf"; if encoding throws, for example on a null name, the raw
		            // name is used.
		            file_name_enc = URLEncoder.encode(display_name, "utf-8");
	            }
	            catch(Exception ex) {
	            	file_name_enc = display_name;
	            }
	            
	            MultipartWriter.writeFilePart(output, boundary, 
	            		String.format("Content-Disposition: form-data; name=\"file\"; filename=\"%s\"",file_name_enc),
	            		mime_type, 
	            		in,
	            		false);	            
	            
	            MultipartWriter.writeEnd(output, boundary);	                        
	            
                // Reading the code finishes sending the body and waits for the server; only HTTP
                // 200 goes on to parsing.
                int response_code = connection.getResponseCode();
                if (response_code!= HttpURLConnection.HTTP_OK) {	                	
                	errorMessage = "Неправильный ответ от сервера";
                	AppLog.logWarning("SHAREMSG", String.format("response_code=%d url=%s",response_code,url));	                	
                	
                	AppLog.logResponseHeaders(connection);	                	
                	return false;	                	
                }	                

                AppLog.logWarning("FILEUPLOADTEST", "<<< finish");
                
            	// The body is read only after the 200 check, so error bodies are never parsed as
            	// upload results.
            	String json = TextUtils2.readStream(connection.getInputStream());	                	            		                	           		
               	
            	return parseUploadResponse(json);
			}
			catch (Exception ex) {
				// Any exception during the request replaces earlier messages with one that names
				// the failing file.
				errorMessage = String.format("Ошибка загрузки файла \"%s\"",display_name);
				AppLog.logException(ex);
				AppLog.logErrorWithThrowable("SHAREMSG",
						String.format("exception while uploading file %s",display_name),
						ex);
			}
    		
    		return false;
    	}
    	
    	/**
    	 * Requests each recorded delete link with a GET after resolving it through
    	 * AppConfig.resolveUrl and fillTemplate. Each link has its own try block, so a failing one
    	 * does not stop the rest.
    	 */
    	private void deleteUploadedFiles() {
    		for(int i=0; i < deleteUrls.size(); i++) {
    			String url_raw = deleteUrls.get(i);
    			
    			if (url_raw==null)
    				continue;
    			
    			try {
    	    		HttpURLConnection connection;
    	    		
    	    		String url = SessionManager.fillTemplate(AppConfig.resolveUrl(url_raw));
    	    		
    	        	URL serverURL = new URL(url);
    	            connection = (HttpURLConnection) serverURL.openConnection();
    	            UserAgentHelper.applyUserAgent(connection);
    	            connection.setRequestMethod("GET");
    	            connection.setRequestProperty("charset", "utf-8");
    	            connection.setUseCaches(false);
    	            
    	            // The response code is read only so that the GET is actually sent; its value
    	            // is not checked.
    	            connection.getResponseCode();
    	            
    			} catch (Exception ex) {
    				// failures while cleaning up uploaded files are ignored
    			}
    			 
    		}
    	}
    	
		/**
		 * Images are uploaded one by one; a non-200 image response records an error but the loop
		 * goes on with the remaining images, while a bad JSON status or any exception ends the
		 * task at once. After the loop any recorded error stops the task before files are touched.
		 * Files follow, and then the outbox builds the final text.
		 */
		@Override
        protected Void doInBackground(Void... params) {
			
			// The resolver is fetched lazily, only once an entry with a key is found.
			ContentResolver cr = null;
    		
			OutboxQueue outbox = OutboxQueue.getInstance();
    		
    		String url = null;
    		
    		// Counts images uploaded successfully and numbers the sent file names, so the first
    		// image is photo_0 and the next photo_1.
    		int index = 0;
    		for(Entry<Object,String> catl_entry : imageEntries.entrySet()) {
    			
    			if (catl_entry==null)
    				continue;
    			
    			Object obj_img = catl_entry.getKey();
    			if (obj_img==null)
    				continue;

    			if (cr==null)
    				cr = owner.getContentResolver();    				
    				
    			if (obj_img instanceof Uri) {
    				
    				Uri uri = (Uri)obj_img;

    				try {

    					InputStream in = cr.openInputStream(uri);

    					// The extension comes from the mime type with "image/" removed:
    					// "image/png" gives "png" and PNG compression, "image/webp" gives "webp"
    					// and JPEG, and a null or empty type falls back to "jpg".
    					String ext = catl_entry.getValue();
    					if (ext!=null) {
    						ext = ext.replace("image/", "");
    					} 									

    					if (ext==null || ext.length()==0) {
    						ext = "jpg";				
    					}
    					
    					CompressFormat comp_format = CompressFormat.JPEG;
    					
    					if (ext.toLowerCase().contains("png")) {
    						comp_format = CompressFormat.PNG;	    						
    					}
    					    					
    					String mime_type	= catl_entry.getValue();		    					
	    				in = DisplayUtils.scaleImageStream(in, 1600,comp_format);		    				
	    				if (in==null) {
	    					this.errorMessage = "Ошибка отправки изображения";
	    					return null;
	    				}
	    					    					
	    				// The upload URL is built once on the first image and reused for the rest.
	    				if (url==null) {
	    					
	    					url = SessionManager.fillTemplate(AppConfig.getImageUploadUrl());
	    				}
	    				if (url==null) {
	    					this.errorMessage = "Нет ссылки для отправки изображений";
	    					return null;
	    				}

	    				HttpURLConnection connection = null;
	    				try {
	    					// The millisecond timestamp at the end makes each boundary differ
	    					// between requests.
	    					String boundary = "----bimv"+"1.11.77.2"+"fsaui"+System.currentTimeMillis();

	    					final URL	serverURL	= new URL(url);
							connection			= (HttpURLConnection)serverURL.openConnection();

							UserAgentHelper.applyUserAgent(connection);

	    					connection.setDoOutput(true);
	    					// With redirects not followed, a 3xx answer arrives as its own code
	    					// and is handled like any other non-200 code below.
	    					connection.setInstanceFollowRedirects(false);
	    					connection.setRequestMethod("POST");
	    					connection.setUseCaches(false);
	    					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

	    					DataOutputStream output_stream = new DataOutputStream(connection.getOutputStream());   		              

	    					MultipartWriter.writeStart(output_stream, boundary);

	    					// the file name extension comes from the mime type, the part itself keeps the original mime type
	    					String file_ext = "";
	    					if (mime_type!=null) {
	    						file_ext = mime_type.replace("image/", "");    							    						
	    					}    						    					 					    					

	    					if (file_ext.length()==0) {
	    						file_ext = "jpg";    							    							
	    					}

	    					// The form field is always "file0" and the name is
	    					// photo_<index>.<ext>; the second successful image of type image/png
	    					// is sent as photo_1.png.
	    					String header_str = String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"",String.format("photo_%d.%s", index,file_ext));

	    					MultipartWriter.writeFilePart(output_stream, boundary,header_str,mime_type, in,false);

	    					MultipartWriter.writeEnd(output_stream, boundary);

							int correct_response = connection.getResponseCode();

							if (correct_response != 200) {

								String errorText = connection.getResponseMessage();
								this.errorMessage = "Неправильный код ответа = "+String.valueOf(correct_response);
								AppLog.logWarning("FSA", String.format("sending images error url=%s error=%s response=%s", url	,errorText,correct_response));
								
								AppLog.logResponseHeaders(connection);
							} else {
								String json = TextUtils2.readStream(connection.getInputStream());

								HashMap<String,String> map = new HashMap<String,String>();
								final JSONObject obj_json  = new JSONObject(json);

								// The response is flattened into path-like keys, which is why the
								// first file's address is read as "files[0].full".
								JsonUtils.flatten(null, obj_json, map);

								int status = JsonUtils.getInt(map,"status");
								String full_img_url = JsonUtils.getString(map, "files[0].full",null);

								// Success needs status 0 and a non-blank full image URL; anything
								// else collects every value whose key contains "error", joined
								// with ", ", e.g. two such keys give "a, b".
								if (status!=0 || TextUtils2.isBlank(full_img_url)) {

									StringBuilder errorBuffer = new StringBuilder();
									for(Entry<String,String> errEntry : map.entrySet()) {
										if (errEntry.getKey().contains("error")) {											
											if (errorBuffer.length()>0) {
												errorBuffer.append(", ");												
											}
											errorBuffer.append(errEntry.getValue());
										}
									}

									String errorText = errorBuffer.toString();
									if (TextUtils2.isBlank(errorText)) {
										errorText = "Неизвестная ошибка";
									}

									AppLog.logWarning("FSA",String.format("sending images error = %s url=%s",errorText,url));
									AppLog.logWarning("FSA",String.format("sending images response with error = %s",json));

									this.errorMessage = errorText;
									return null;
								}

								index++;

								// The full image URL serves as both the image address and its
								// unique id in the outbox.
								String unique_id = full_img_url;

								outbox.addImage(full_img_url, unique_id);
							}
	    					
	    				} catch (JSONException e) {
	    					AppLog.logException(e);
	    					AppLog.logErrorWithThrowable("FSA", String.format("json exception sending post urlimg=%s",url), e);
	    					this.errorMessage = "Ошибка при отправке изображений на сервер";
	    					return null;
	    				} catch (IOException e) {
	    					AppLog.logException(e);
	    					AppLog.logErrorWithThrowable("FSA", String.format("sending images ioexception post urlimg=%s",url), e);
	    					this.errorMessage = "ошибка при отправке изображений на сервер";
	    					return null;
						}
	    			}
	    			catch (Exception ex) {    				
	    				if (this.errorMessage==null)
	    					this.errorMessage =	"Ошибка отправки изображения";
	    				
	    				AppLog.logException(ex);
	    				AppLog.logWarning("FSA", 
	    						String.format(
	    								"getAndSendMsgToUser except processing image obj=%s content=%s",			
	    								obj_img.toString(),
	    								TextUtils2.valueOrDefault(catl_entry.getValue(),"(null)")
	    								));
	    				return null;
	    			}

    			}
    		}

			// Stops when a non-200 image response was recorded above, so files are never uploaded
			// after a failed image.
			if (this.errorMessage!=null)
				return null;
			
    		for(Entry<Object,String> catl_entry : fileEntries.entrySet()) {
    			
    			if (catl_entry==null)
    				continue;
    			
    			Object obj_img = catl_entry.getKey();
    			if (obj_img==null)
    				continue;
    			
    			if (obj_img instanceof Uri) {
    				try {

    					if (cr==null)
    						cr = owner.getContentResolver();    				
    				
    					Uri uri = (Uri)obj_img;
		    				    					
		    			// On the first failed file every file uploaded earlier by this task is
		    			// deleted; uploaded images are not touched.
		    			if (!this.uploadFile(uri,cr)) {
		    				this.deleteUploadedFiles();
		    				return null;
		    			}
    				}
    				catch (Exception ex) {    				
    					if (this.errorMessage==null)
    						this.errorMessage =	"Ошибка отправки файла";
    				
    					AppLog.logException(ex);
    					AppLog.logWarning("FSA", 
    							String.format(
    									"getAndSendMsgToUser except processing image obj=%s content=%s",			
    									catl_entry.toString(),
    									TextUtils2.valueOrDefault(catl_entry.getValue(),"(null)")
    									));
    					return null;
    				}
    			}
    		}
			
    		// The shared text is added after the images, so it comes after them in the built
    		// message.
    		outbox.addText(message);
    		
    		this.resultMessage = outbox.build();
    		
    		// When files were uploaded, the message gets a trailing block: "hello" becomes
    		// hello[files_json]{"files":[...]}[/files_json].
    		if (this.uploadedCount>0) {
    			
    			String files_part = "";    			
    			
    			if (this.filesJson.length()>0) {
    				
    				JSONObject files_json = new JSONObject();
    				try {
    					files_json.put("files", this.filesJson);
    					// If building the JSON throws, files_part stays empty and the message is
    					// sent without the block.
    					files_part = files_json.toString();
    				}
    				catch(Exception ex) {
    					
    				}
    			}    			
    			
    			if (files_part.length()>0) {
    				String files_json_text = String.format("[files_json]%s[/files_json]", files_part);
    				
    				this.resultMessage = String.format("%s%s",this.resultMessage,files_json_text);    				
    			}
    		}
    		
			return null;
        }

		@Override
		protected void onPostExecute(Void result) {						
    		ListenerRegistry.hideProgress();
			
			if (isActive()) {
    			// Clears the lock held by shareSelected for the duration of the upload, so the
    			// screen accepts selections again.
    			owner.resetLock();
    		}
			
			if (isActive()) {
				if (TextUtils2.isBlank(errorMessage)) {    			
	    			owner.preparedMessage = resultMessage;
	    			int send_result = owner.shareSelected(false);
	    			
	    			if (send_result==1) {	    				
	    				owner.finish();
	    			}
	    		}
				else {
					owner.showToast(errorMessage,true);
				}
			}    		
		}
    	
    }
	
	/**
	 * Trusts the resolver's type first and treats any "image/" type as an image. With no type it
	 * decodes only the bounds and calls the content an image when width and height are both
	 * positive; a failed open or an unknown type gives false.
	 */
	private  boolean isImageUri(Uri uri, ContentResolver cr) {
		if (uri==null)
			return false;
				
		if (cr==null)
			cr = getContentResolver();
		if (cr==null)
			return false;
		
		String type = cr.getType(uri);		
		
		if (type!=null) {
			return type.toLowerCase().startsWith("image/");
		}
				
		InputStream inputStream = null;
		
		try {
			inputStream = cr.openInputStream(uri);
		    
			if (inputStream!=null) {
				// decode only the bounds to find out whether the content is an image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
			    BitmapFactory.decodeStream(inputStream, null, options);			    
			    
			    return options.outWidth > 0 && options.outHeight > 0;				  	
			}
			
		} catch (IOException e) {
		    return false;
		}
		
		return false;
	}

	/**
	 * Adds or removes every member of the group at once, then redraws the affected rows and the
	 * bottom bar. Ignored while locked, for a null group and for a group with no children.
	 */
	private void setGroupChecked (final Element group, boolean checked){
		
		if (lockCount > 0) {
			AppLog.logDebug("SHAREMSG", String.format("setGroupChecked sc=%d",lockCount));
			return;
		}

		if (group==null)
			return;
		
		if (group.getChildCount()==0)
			return;
		
		
		// Members are copied into a list so the same elements feed both the set update and the row
		// refresh.
		HashSet<Element> users = group.getMembers().toSet();
		ArrayList<Element> selected_elem_list = new ArrayList<Element>(users);
		
		if (checked)
			selectedUsers.addAll(selected_elem_list);
		else {
			selectedUsers.removeAll(selected_elem_list);			
		}
		
		refreshVisibleItems(true, selected_elem_list);
		
		updateBottomBarVisibility();

	}

	/**
	 * Expands every group the adapter reports, so all contacts are visible without tapping group
	 * headers.
	 */
	private void expandAllGroups(){
		if (listView!=null && adapter!=null) {
			int group_count = adapter.getGroupCount();
			for(int i=0; i < group_count; i++){
				listView.expandGroup(i);
			}
		}
	}
	
	/**
	 * When the adapter exists, rebuilds the contact list and notifies at once. With notify_only it
	 * also posts a second notify to the UI thread and expands every group there, so groups added
	 * by the rebuild come up expanded.
	 */
	private void refreshAdapter(boolean notify_only,String reason) {
		
		if (adapter!=null) {
			invalidateContactsCache("FSA.initContacts>"+ TextUtils2.valueOrDefault(reason,"(null)") );
			adapter.notifyDataSetChanged();
		}
		
		if (notify_only) {
			BaseActivity.postToUi(this, new Runnable() {				
				@Override
				public void run() {
					if (adapter!=null) {
						adapter.notifyDataSetChanged();
						
						expandAllGroups();
					}
				}
			});
			
		}
	}
	
	
	/**
	 * Creates the cache on first use, invalidates it with a reason string for the log and copies
	 * its contacts into the list the adapter holds.
	 */
	private void invalidateContactsCache (String reason) {		
		if (contactsCache==null) {
			contactsCache = new ContactsCache();
    	}
		
		reason = "FSA.invalidateContactsCache>"+TextUtils2.valueOrDefault(reason, "(null)");
		
		contactsCache.invalidate(reason);
    	
		contacts.clear();
		contacts.addAll(contactsCache.getContacts());
	}
	
	/**
	 * The bar holding the share button is shown only when at least one user is selected.
	 */
	private void updateBottomBarVisibility() {
		
		if (bottomBar==null)
			return;		
		
		boolean is_visible = false;
		int users_count = selectedUsers.size();
		
		if (users_count>0) {
			is_visible = true;
		}	
		
		bottomBar.setVisibility(is_visible?View.VISIBLE:View.GONE);
	}
	
	/**
	 * The base class gets each message first; only what it leaves unhandled is matched here, and
	 * most cases only redraw rows. Only case 105 with a non-null result text is consumed; every
	 * other path returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {		
		
		if (super.handleMessage(msg)) {
			return true;
		}
    	
    	int type = msg.what;
    	    	
    	switch (type) {
	    	// Catalog ids arrive as an int array; the contact list is rebuilt only when the array
	    	// contains -1.
	    	case 1: // catalogs loaded, obj holds the loaded catalog ids
    		{	    			
    			if (msg.obj!=null && msg.obj instanceof int[]) {
    				int[] catalogs = (int[])msg.obj;
    				
    				for(int i=0; i < catalogs.length; i++) {
    					if (catalogs[i]==-1) {
    						String reason = "FSA.RM_CATALOGS_LOADED";    			    			
    						refreshAdapter(true, reason);
    						break;			
    					}
    				}
    			}
    			    			
    			break;
    		}
    		case 3:
    		{
    			// Redraws the visible rows without checking which object changed.
    			refreshVisibleItems(false, msg.obj);
    			break;
    		}
    		case 9: // user status changed
    		{
    			System.out.println("RM_USER_STATUS_CHANGED");
    			    			    			
    			// Redraws when the changed user is visible and tells the adapter about the change
    			// through canSelect before a full notify.
    			refreshVisibleItems(true, msg.obj);
    			
    			if (adapter!=null) {				    				
    				adapter.canSelect(msg.obj);
    				adapter.notifyDataSetChanged();
    			}
    			
    			break;
    		}
    		case 63: // contact list changed
	    		{	    			
	    			System.out.println("contactlist changed");	    			
	    			
	    			String reason = "FSA.RM_CONTACTLIST_CHANGED";
	    			
	    			refreshAdapter(true, reason);
	    			break;
	    		}
    		case 66:
    		{
    			// Only arg1 values 36 and 37 trigger a redraw of the visible rows.
    			if (msg.arg1==36 || msg.arg1==37) {
    				refreshVisibleItems(false, null);
    			}
    			break;
    		}
    		case 86:
    		{
    			refreshVisibleItems(true, msg.obj);
    			break;
    		}
    		case 105: // send result for the pending request
    		{
				// Results for other request codes are left for other listeners; a result with a
				// text hides the progress and shows that text.
				if (msg.arg1 == this.pendingRequestCode) {
					ListenerRegistry.hideProgress();
					
					MessageSubscriber.SendResult res = (MessageSubscriber.SendResult)msg.obj;
					if (res!=null && res.message!=null) {
						Toast.makeText(this, res.message, Toast.LENGTH_LONG).show();
						
						return true;
					}
	    		}
    			break;
    		}
    	}
    	        			
    	return false;
	}
	
	/**
	 * Posts the work to the UI thread. With check_exist it notifies the adapter only when obj
	 * matches an element in the visible range, e.g. a status change of a contact scrolled out of
	 * view causes no redraw; without it the adapter is always notified.
	 */
	private void refreshVisibleItems (boolean check_exist,Object obj) {
		
		final Object obj_2 = obj;
		final boolean check_exist_2 = check_exist;
		
		BaseActivity.postToUi(this, new Runnable() {
			
			@Override
			public void run() {
				if (listView!=null) {
					int first_position 	= listView.getFirstVisiblePosition();
					int last_position  	= listView.getLastVisiblePosition();

					boolean should_refresh = !check_exist_2;

					// only refresh when the object is among the visible items
					if (check_exist_2) {
						for(int p = first_position; p <= last_position; p++) {

							// Every visible item is assumed to be an Element, groups and contacts
							// alike.
							Element elem = (Element) listView.getItemAtPosition(p);

							if (obj_2!=null && Element.matches(obj_2,elem)) {
								should_refresh = true;
							}

							if (should_refresh) {
								break;
							}
						}
					}

					if (should_refresh && adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		});		
	}
	
	/**
	 * Only UserContact elements are toggled in or out of the selection; other elements leave it
	 * unchanged, though the bottom bar is still updated. Ignored while locked.
	 */
	private void toggleSelection(Element elem) {

		if (lockCount > 0) {
			AppLog.logDebug("SHAREMSG", String.format("swapElementChecked sc=%d",lockCount));
			return;
		}

		if (elem==null)
			return;
		
		if (elem instanceof UserContact) {
			
				if (selectedUsers.contains(elem)) {
					selectedUsers.remove(elem);
				}
				else {
					selectedUsers.add(elem);
				}
				
				refreshVisibleItems(true, elem);
			
		}

		updateBottomBarVisibility();
	}    

    /**
     * Clamped at zero, so an extra decrement cannot leave a negative count.
     */
    public void decrementLock () {
    	lockCount--;
    	if (lockCount < 0)
    		lockCount = 0;
    }

    /**
     * Drops every held lock at once, however many increments came before.
     */
    public void resetLock () {
    	lockCount = 0;
    }

    public void incrementLock () {
    	lockCount++;
    }
	
	@Override
	public void setupActionBar() {
		super.setupActionBar();		

		String title = "Поделиться с ...";
		
		if (this.replyAuthorId>0)
			title = "Переслать ...";
		
		this.setActionBarTitle(title);
				
		this.showHomeButton();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onBackPressed() {
		if (ListenerRegistry.cancelProgress())
			return;
		super.onBackPressed();
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text, boolean longShow){
		
		if (TextUtils2.isEmpty(text))
			return;
		
		Toast message = Toast.makeText(this, text, longShow?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		message.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		processIntent();

		customContentView = true;
		
		LinearLayout mainlayout = new LinearLayout(this);
		
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		mainlayout.setLayoutParams(new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
			
		
		this.refreshAdapter(false, "FSA.onCreate");
		
		this.invalidateContactsCache("FSA.onCreate");
		
		OnClickListener generalClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (v==null)
					 return;

				// A child row carries its contact id as an integer tag; only positive ids are
				// looked up and toggled.
				int child_homerealm_id = TextUtils2.getIntTag(v, -1);

				if (child_homerealm_id > 0) {
					Element child_elem = ElementFactory.getElement(child_homerealm_id,2);	   

					toggleSelection(child_elem);
				}

			}
		};
		
		adapter = new ContactlistExpandableListAdapter(
	        	this, 
	        	contacts,
	        	null,
	        	null,
	    		null,
	    		generalClickListener,
	    		generalClickListener,
	    		true,
	    		
	    		new OnClickListener() {					
					
					@Override
					public void onClick(View v) {
						if (v==null)
							return;

						// Group headers carry their Element as the tag; a user element is toggled
						// like a contact row, while a checkbox applies its new checked state to
						// the whole group.
						Element group = (Element)v.getTag();
						
						if (group==null)
							return;	
								 					
						if (group instanceof UserContact) {
							toggleSelection(group);
						}
						else if (v instanceof CheckBox) {

							boolean checked = ((CheckBox)v).isChecked();
							
							setGroupChecked(group, checked);
						}
					}
				}, 
				
				selectedUsers,this);
		
        	LinearLayout listlayout = new LinearLayout(this);        	
			listlayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams listparams = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Weight 1 lets the list fill the height left over above the bottom bar.
			listparams.weight = 1;
			listlayout.setLayoutParams(listparams);
			

	        listView = new ExpandableListView(this);

	        ViewGroup.LayoutParams list_params = new ViewGroup.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        listView.setLayoutParams(list_params);
			
	        listView.setScrollbarFadingEnabled(false);
			
	        listView.setGroupIndicator(null);
	        
	        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	        
	        listView.setAdapter(adapter);
	        listView.setDividerHeight(0);
			listlayout.addView(listView);
			mainlayout.addView(listlayout);						

		int view_padding = ViewUtils.dpToPx(5.0f,this);
		
		bottomBar = new LinearLayout(this);        	
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams bottomBarParams = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		bottomBar.setLayoutParams(bottomBarParams);
		
		bottomBar.setPadding(0, view_padding, 0, view_padding);
		bottomBar.setBackgroundColor(ImageUtils.getColor(this,R.color.colorPrimary));		
		
		LinearLayout layout_3 = new LinearLayout(this);
		layout_3.setOrientation(LinearLayout.HORIZONTAL);
		layout_3.setGravity(Gravity.CENTER);
		layout_3.setLayoutParams(new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
		{
			shareButton = new TextView (this);
			
			String caption = isReplyMode()?"Переслать":"Поделиться";
			shareButton.setText(caption);
			shareButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Ignored while a send is running. The confirmation text depends on whether
					// one or several users are selected, and an empty selection only logs a
					// warning.
					if (lockCount>0) {
						AppLog.logDebug("SHAREMSG", String.format("shareBtnClick sc=%d",lockCount));
						return;
					}
					
					String users_text = null;
					
					if (selectedUsers.size()==1) {
						users_text = "выбранному пользователю";
					}
					else if (selectedUsers.size()>1) {
						users_text = "выбранным пользователям";
					}

					if (TextUtils2.isEmpty(users_text)) {
						AppLog.logWarning("SHAREMSG", "no users to share");
						return;						
					}
					
					String dialog_text = String.format("Отправить данные %s?",users_text);
					
					ComplaintDialogButton buttonInfo = new ComplaintDialogButton("Отправка", dialog_text, 2, -1);
					
					DialogActivity.showDialog(FilesSendActivity.this, buttonInfo, new ComplaintDialogButton.ChoiceListener() {
						
						@Override
						public void onChoiceSelected(ComplaintDialogButton selectedButton, int which) {
							
							boolean send_success = false;
							
							// 2 is the confirming button
							if (which==2) {
								
								if (isReplyMode()) {
									send_success = sendMessageToUsers()==1;
								}
								else {
									int res = shareSelected(true);
									
									send_success = res==1;
								}
									
								if (send_success) {
									finish();
								}
							}
							
						}
					}, false) ;
					
				}
			});
			
			GradientDrawable background;
			
			Drawable drw = ImageUtils.getDrawable(this,R.drawable.create_talvovan_community_btn_more_rounded);
			if (drw!=null) {
				// The drawable is copied through its constant state and mutated, so recoloring
				// this button does not change other views using the same resource; the background
				// is assumed to be a GradientDrawable.
				Drawable rounded = drw.getConstantState().newDrawable().mutate();
				DrawableUtils.setBackground(shareButton,rounded);
				
				background = (GradientDrawable)shareButton.getBackground().getConstantState().newDrawable().mutate();			
		    	background.setColor(Color.parseColor("#00B300"));			
		    	DrawableUtils.setBackground(shareButton, background);
			}
				    				
			ViewUtils.applyDefaultStyle(shareButton,this);	    	
	    	shareButton.setTextColor	(Color.parseColor("#FFFFFF"));		    	
	    	ViewUtils.setTextSize(shareButton, FontSettingsPanel.getMessagesTextSize());
	    	
	    	shareButton.setTypeface(shareButton.getTypeface(), Typeface.BOLD);
	    	shareButton.setPadding(view_padding*4, view_padding, view_padding*4, view_padding);
		
			layout_3.addView(shareButton);
		}
	
		bottomBar.addView(layout_3);
        
        bottomBar.setVisibility(View.GONE);
        
        mainlayout.addView(bottomBar);					                
		
		setContentView(mainlayout);	
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		
		// Navigates up in place when the parent belongs to this task; when a new task would be
		// needed, the base class handles the item.
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			return super.onOptionsItemSelected(item);
		}
		
		NavUtils.navigateUpTo(this, upIntent);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The contact list is rebuilt on every resume so changes made while the screen was hidden
		// are shown.
		refreshAdapter(true, "FSA.onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * True only when at least one map is non-empty and every key in both maps is a Uri with a
	 * non-empty string form; when only text was shared both maps are empty and the result is
	 * false.
	 */
	private boolean allEntriesAreUris () {
		
		boolean res = false;

		int files_count = fileUris.size();
		int images_count = imageUris.size();		
		
		if (files_count>0) {
			for(Object obj : fileUris.keySet()) {

				if (obj==null || obj.toString().length()==0 || !(obj instanceof Uri))
					return false;

			}
			res = true;
		}
		
		if (images_count>0) {
			for(Object obj : imageUris.keySet()) {

				if (obj==null || obj.toString().length()==0 || !(obj instanceof Uri))
					return false;

			}
			res = true;
		}
		
		return res;
	}
	
	/**
	 * Gathers stream Uris from the intent: the EXTRA_STREAM list for multiple or image shares, the
	 * single EXTRA_STREAM otherwise. When none are found it falls back to the intent data, or to
	 * ClipData items on Jelly Bean and later. Each Uri is then sorted into imageUris or fileUris
	 * with its mime type.
	 */
	private void collectSharedFiles(Intent intent, boolean multiple, boolean is_image)
	{
		SessionManager.logEvent("SHAREMSG", "getFilesAndImagesFromIntent");
		AppLog.logInfo("SHAREMSG", "getFilesAndImagesFromIntent start");
		
		this.fileUris.clear();
		ArrayList<Uri> result = new ArrayList<Uri>();
		
		if (intent != null) {		
			
			Uri TempSSUri;
			
			if (multiple || is_image) {
				ArrayList<Uri> ParcelableArray = null;
                ParcelableArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (ParcelableArray != null) {
                	result.addAll(ParcelableArray);
                }
			}
            else
            {
                TempSSUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (TempSSUri != null) {                	
                    result.add(TempSSUri);
                }                
            }
			
			if (result.size()==0) {				

				Uri data = intent.getData();

				try {
					if (data!=null) {
						data = intent.getData();
						if (data != null) {
							result.add(data);
						}				
					}
					else {
						ClipData cd = null;

						// getClipData exists only from Jelly Bean on, so older systems skip this
						// fallback.
						if (SessionManager.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
							cd = intent.getClipData();
						}

						if (cd!=null) {
							for(int i=0; i < cd.getItemCount(); i++) {
								result.add( cd.getItemAt(i).getUri() );
							}
						}
					}
				}
				catch(Exception ex) {
					// A failure while reading the fallback sources is logged and leaves result
					// with whatever was gathered.
					AppLog.logException(ex);
				}
			}
		}
		
		
		ContentResolver cr = this.getContentResolver();
		
		for(int i=0; i < result.size(); i++) {
			Uri uri = result.get(i);
			
			String content;
			HashMap<Object, String> what_list;
			
			// Images default to "image/jpeg" when no type is found, files to an empty type.
			if (this.isImageUri(uri,cr)) {
				content = CameraUtils.getMimeType(uri, cr,"image/jpeg");
				what_list = imageUris;
			}
			else {
				content = CameraUtils.getMimeType(uri, cr,"");
				what_list = fileUris;
			}
			
			what_list.put(uri, content);
			
			SessionManager.logEvent("SHAREMSG", 
					String.format("getFilesAndImagesFromIntent uri -> %s", uri)
					);
		}
		
		AppLog.logInfo("SHAREMSG", 
				String.format("getFilesAndImagesFromIntent end files_count=%d images_count=%d",					
					this.fileUris.size(),
					this.imageUris.size()
					));
		
	}
	
	/**
	 * Builds the forwarded text: a profile link around the author name when the profile is found,
	 * then the formatted date, then a colon, CRLF and the message, e.g. [url=LINK]NAME[/url]
	 * DATE:\r\ntext. On any exception the bare message is returned.
	 */
	private String buildReplyText () {
		String res;
	
		try {
			StringBuilder text_sb = new StringBuilder("");
			
			Element profile_elem = null;
			String profile_link = null;
			boolean has_profile_link = false;
			
			int author_id = this.replyAuthorId;
			if (author_id > 0) {
				profile_elem = ElementFactory.getElement(author_id, 2);
				if (profile_elem!=null) {
					profile_link = LinkPatterns.buildLink(profile_elem, "info");
					has_profile_link = true;
				}
			}
			
			if (has_profile_link) {
				text_sb.append(
						String.format("[url=%s]",profile_link));
			}

			// The stored author name wins; the profile name is used only when no name was passed.
			if (this.replyAuthorName!=null && !this.replyAuthorName.isEmpty()) {
				text_sb.append(this.replyAuthorName);
			}
			else
			if (profile_elem!=null) {
				text_sb.append(
						profile_elem.getName());
			}			

			if (has_profile_link) {
				text_sb.append("[/url]");
			}
			
			if (this.replyMessageDate > 0) {				
				text_sb.append(" ");
				text_sb.append(TextUtils2.formatDate(this.replyMessageDate));
			}
			
			text_sb.append(String.format(":\r\n%s", this.replyMessage));		
			
			res = text_sb.toString();
		}
		catch (Exception ex) {
			res = this.replyMessage;
		}
		
		return res;
	}
	
	/**
	 * Reply mode needs a non-negative author id, a message, a non-negative date and an author
	 * name; processIntent sets the last three only when the id is positive.
	 */
	private boolean isReplyMode () {
		
		if (this.replyAuthorId < 0)
			return false;
		
		if (this.replyMessage == null)
			return false;
			
		if (this.replyMessageDate < 0)
			return false;
		
		if (this.replyAuthorName==null)
			return false;
			
		return true;
	}
	
	/**
	 * Sends the reply text to each selected user in turn. A negative result stops the loop with a
	 * generic error; a positive result counts as delivered and zero counts separately, but both
	 * count as success. Returns 1 only when every selected user was counted; e.g. 3 selected with
	 * one null entry skipped gives 2 counted and a remainder of 1, so a partial error is shown and
	 * -1 returned.
	 */
	public int sendMessageToUsers () {
		String error_msg = "Ошибка при отправке сообщения пользователю";
		int users_ok = 0;
		int responser_count = 0;
		int users_error = 0;
		String text = null;
		
		if (selectedUsers.size()==0) {
			showToast("Надо выбрать хотя бы одного пользователя", true);
			return -1;
		}
			
		text = buildReplyText();			
		
		if (text==null) {
			showToast("Не удалось подготовить сообщение для пересылки", true);
			return -1;
		}
				
		ListenerRegistry.showProgress("Пересылка сообщения...");
		
		try {
			Iterator<Element> iteratorf=selectedUsers.iterator();
			
			if (iteratorf!=null){
				while(iteratorf.hasNext()){
					Element udo = iteratorf.next();
					
					if (udo==null)
						continue;
					
					int cid =  udo.getId();
					
					// A negative result ends the loop at once, so users later in the set get no
					// message.
					int share_result = MessageSubscriber.sendMessage(cid, text, false, -1, true);
					
					if (share_result< 0){
						AppLog.logWarning("SHAREMSG", String.format("failed to send msg to user=%d res=%d", cid,share_result));
						users_error++;
						break;
					} else if (share_result > 0) {
						users_ok++;
					} 
					else {
						responser_count++;
					}
					
				}
			}
			
			// the error message stays only when sending stopped on a failed user
			if (users_error==0)
				error_msg = null;
			
		}catch (Exception ex) {
			// An exception keeps the error message set, so the toast below reports a failure.
			AppLog.logErrorWithThrowable("SHAREMSG", String.format("failed to send msg"), ex);					
		}
		finally {
			ListenerRegistry.hideProgress();	
		}
		
		if (!TextUtils2.isEmpty(error_msg))
		{
			showToast(error_msg, true);
			return -1;
		}
		
		// Delivered and zero results both count toward success when compared with the selection
		// size.
		int users_count = responser_count + users_ok;
		
		if (users_count==selectedUsers.size()) {
			return 1;
		}
		
		int remainder = selectedUsers.size() - users_count;
		
		error_msg = String.format("Не удалось отправить данные %s",
				(users_count>0?
						((remainder==1)?"одному из пользователей":"части пользователей")
						:((remainder==1)?"пользователю":"пользователям"))
				);
		
		showToast(error_msg, true);

		return -1;
	}

	/**
	 * Delivers preparedMessage to each selected user, or starts SendFilesTask when no message is
	 * prepared yet. showerror is true for the button and false for the task's callback; in the
	 * second case a missing message is an error instead of a new upload. Returns 1 on full
	 * success, 0 when the upload was started and -1 otherwise.
	 */
	public int shareSelected (boolean showerror) {
		
		String error_msg = "Ошибка при отправке сообщения пользователю";
		int users_ok = 0;
		int responser_count = 0;
		int users_error = 0;
		
		int done = -1;
		
		// Blocks selection changes and share clicks for as long as the send runs on this thread.
		incrementLock();
		
		try {			
			
			if (!TextUtils2.isEmpty(this.errorText)) {
				showToast(errorText,true);
				return -1;
			}
				
			if (selectedUsers.size()==0) {
				showToast("Надо выбрать хотя бы одного пользователя",true);
				return -1;
			}						
			
			if (!showerror && preparedMessage==null) {
				showToast("Не удалось подготовить данные для отправки",true);
				return -1;
			}
			
			// The send loop counts results exactly as in sendMessageToUsers.
			if (preparedMessage!=null) {
				
				ListenerRegistry.showProgress("Отправка данных...");
				try {
					Iterator<Element> iteratorf=selectedUsers.iterator();
					
					if (iteratorf!=null){
						while(iteratorf.hasNext()){
							Element udo = iteratorf.next();
							
							if (udo==null)
								continue;
							
							int cid =  udo.getId();
							
							int share_result = MessageSubscriber.sendMessage(cid, preparedMessage, false, -1, true);
							
							if (share_result< 0){
								AppLog.logWarning("SHAREMSG", String.format("failed to send msg to user=%d res=%d", cid,share_result));
								users_error++;
								break;
							} else if (share_result > 0) {
								users_ok++;
							} 
							else {
								responser_count++;
							}
							
						}
					}
					
					if (users_error==0)
						error_msg = null;
					
				}catch (Exception ex) {
					AppLog.logErrorWithThrowable("SHAREMSG", String.format("failed to send msg"), ex);					
				}
				finally {
					ListenerRegistry.hideProgress();	
				}					
				
				if (!TextUtils2.isEmpty(error_msg)) {
					showToast(error_msg,true);
					return -1;
				}
				
				int users_count = responser_count + users_ok;
				
				if (users_count==selectedUsers.size()) {
					done = 1;
					return 1;
				}
				
				int remainder = selectedUsers.size() - users_count;
				
				error_msg = String.format("Не удалось отправить данные %s",
        				(users_count>0?
        						((remainder==1)?"одному из пользователей":"части пользователей")
        						:((remainder==1)?"пользователю":"пользователям"))
        				);
				
				showToast(error_msg,true);
				return -1;
			}
			else 
			{
				// the upload task keeps one lock until it finishes and resets it
				done = 0;
				// Starting from 0, this second increment brings the count to 2 and the finally
				// block lowers it to 1, which SendFilesTask clears when it finishes or is
				// cancelled.
				incrementLock();
				new SendFilesTask(this).execute();
				return 0;
			}
			
		}
		finally {
			// Every path except the upload one clears all locks on exit, including the early
			// returns above.
			if (done==0) {
				decrementLock();
			}
			else {
				resetLock();
			}						
		}	
	}
	
    /**
     * Resets all share state, then reads the intent. When AUTHOR_ID is positive and the name, a
     * positive date and the message are all present, it returns in reply mode without reading
     * shared content. Otherwise it reads EXTRA_TEXT and the stream Uris, and sets errorText when
     * neither text nor any Uri was found.
     */
    private void processIntent() {
    	
    	AppLog.logInfo("SHAREMSG", "processIntent start");
    	
    	resetLock();
    	
    	infoText = "";
    	errorText = "";
    	sharedText = null;
    	preparedMessage = null;
    	imageUris.clear();
    	fileUris.clear();
    	
    	replyAuthorName	= null;
    	replyAuthorId	= -1; 
    	replyMessageDate	= -1; 
    	replyMessage 	= null;

    	Intent intent = getIntent();
        if (intent != null) {            	
            
        	AppLog.logInfo("SHAREMSG", "intent>"+BundleUtils.dump(intent) );        	
        	
        	replyAuthorId 		= BundleUtils.getInt(intent, "AUTHOR_ID", -1);
        	boolean reply_error = false;
        	
        	if (replyAuthorId > 0) {
        		replyAuthorName 	= BundleUtils.getString(intent, "AUTHOR_NAME",null);
        		if (replyAuthorName==null) 
        			reply_error = true;
        		
        		if (!reply_error) {
        			replyMessageDate 	= BundleUtils.getInt(intent, "AUTHOR_MESSAGE_DATE", -1);
        			// A date of zero also counts as missing, so such an intent is treated as a
        			// plain share.
        			if (replyMessageDate<=0) {
        				reply_error = true;
        			}
        		}
        		
        		if (!reply_error) {
        			replyMessage = BundleUtils.getString(intent, "AUTHOR_MESSAGE", null);
        			if (replyMessage==null)
        				reply_error = true;
        		}
        		
        		if (!reply_error)
        			return;
        	}
        	
            String action = intent.getAction();
            String type = intent.getType();

            try {
            	sharedText  = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            catch (Exception ex) {
            	
            }

            boolean multiple = false;
            boolean is_image = false;
            
            // Only ACTION_SEND_MULTIPLE with a type sets a flag: an image type sets is_image, any
            // other type sets multiple; single shares leave both false and read one stream.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
	            if (type.startsWith("image/")) {
	            	AppLog.logInfo("SHAREMSG", "image intent multiple");
	            	
	            	is_image = true;
	    		}
	            else {
	            	multiple = true;	    			
	            }	    			
    		}

            // Any failure while collecting Uris is swallowed, so the check below may then report
            // that there is nothing to send.
            try {            	
            	collectSharedFiles(intent, multiple, is_image);
            }
            catch(Exception ex) {
            	
            }

            if (sharedText == null && fileUris.size()==0 && imageUris.size()==0)
            {
                errorText = "Нет данных для отправки";                    
            }
        }else {
            errorText = "Нет данных для отправки";
            AppLog.logWarning("SHAREMSG", "!!! no intent !!!");
        }
        AppLog.logInfo("SHAREMSG", "processIntent end");
    }

}
