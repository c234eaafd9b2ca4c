/*
 * Turns hidden command messages carried in chat text into TProCommand objects and back, and
 * renders each command as localized display text. Two inbound forms are recognised: an
 * NBSP-delimited block carrying a compressed, checksummed payload whose fields and JSON body feed
 * the constructors that set old to true, and a control URL whose path yields a content id and
 * whose query parameters fill params with old set to false. toMessageText writes the first form
 * only. The update methods switch on eventType and use old to choose JSON-based or params-based
 * wording, writing results into the three public text fields, which callers read after the call; a
 * showCommand of 0 blanks the chat and notification texts.
 */
package com.draderen.loopy.parser;

import android.net.Uri;
import android.util.Base64;

import com.draderen.loopy.TProUtils;
import com.draderen.loopy.objects.SharedListItem;
import com.draderen.loopy.objects.SharedListItemsOrdering;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/**
 * Holds one command's decoded fields and its rendered texts in public mutable fields; each render
 * call overwrites its own output fields, so an instance reflects only the latest call for each
 * output.
 */
public class TProCommand {
	
	/**
	 * Prefix that selects the URL form in the parser; the text after it is split into path
	 * segments and a query string, and its length marks where the first path segment starts.
	 */
	static final String TProCommandControlUrl = "https://shared.example/sharedContent/";
	/**
	 * Cap, in characters, applied to mail subject and body in the JSON-based rendering only;
	 * longer text is cut to this many characters and gets three dots appended, so a 200-character
	 * body shows as 125 characters plus "...".
	 */
	private static final int MAX_LENGTH_EMAIL_TO_SHOW_IN_UI = 125;

	/**
	 * Content-type values are distinct powers of two (32, 64, 128, 256, 512); the list and mail
	 * event codes below start one above two of them.
	 */
	public static final int contentTypePoll = 64;
	public static final int contentTypeSharedList = 32;
	public static final int contentTypeWhereIsEverybody = 128;
	public static final int contentTypeRouteMap = 256;
	public static final int contentTypeMail = 512;
	/**
	 * Default eventType and the value a failed parse leaves behind; no render switch has a case
	 * for it, so it always reaches a default branch and yields the parse-error texts.
	 */
	public static final int processError = -1;
	/**
	 * Refresh codes 0 and 1 use the shorter six-field payload layout in both toMessageText and the
	 * parser; 0 is also what a URL command gets when its query has no e parameter.
	 */
	public static final int allContentRefresh = 0; 
	public static final int requestAllContentRefresh = 1;
	/**
	 * List event codes run 33 to 44; the params-based renderers have no case for 41 or 42, so
	 * those two reach their default branch when old is false.
	 */
	public static final int sharedList_listCreated = 33;
	public static final int sharedList_listDeleted = 34;   
	public static final int sharedList_listUpdatedName = 35;
	public static final int sharedList_listItemCreated = 36;  
	public static final int sharedList_listItemDeleted = 37;
	public static final int sharedList_listItemUpdatedName = 38;
	public static final int sharedList_listItemUpdatedStroke = 39;
	public static final int sharedList_listItemsReordered = 40;
	public static final int sharedList_listRefresh = 41;
	public static final int sharedList_requestListRefresh = 42;
	public static final int sharedList_listItemUpdatedMark = 43;
	/**
	 * Only the params-based renderers have a case for 44; with old set to true it renders as a
	 * parse error.
	 */
	public static final int sharedList_listRestore = 44;
	/**
	 * Mail codes 513 to 515 start one above contentTypeMail (512); 515 covers both moving to trash
	 * and restoring, chosen by the dl value, where exactly 1 means deleted.
	 */
	public static final int sharedMail_mailCreated = 513;
	public static final int sharedMail_mailUpdated = 514;
	public static final int sharedMail_mailSentToTrash = 515;
	
	/**
	 * Chat-line text set by updateTProCommandMessage; it names the acting user when known, or uses
	 * the "You" wording for the local client user.
	 */
	public CharSequence messageTextTPro;
	/**
	 * Notification text set alongside messageTextTPro; it is blanked together with it when
	 * showCommand is 0.
	 */
	public CharSequence messageTextTProNotification;
	/**
	 * Single line set by updateTProCommandMessagePushToChat; unlike the other two texts it is
	 * never blanked by showCommand.
	 */
	public CharSequence messageTextTProPushToChat;
	
	/**
	 * Selects the switch case in every render method; stays processError until a constructor or
	 * the parser assigns a code.
	 */
	public int eventType = processError;
	/**
	 * Written as the second payload field; the parser reads it with Integer.parseInt, so a value
	 * outside int range makes the parse throw and return the processError placeholder.
	 */
	public long dbVersion = 0;
	/**
	 * Third payload field, carried through encoding and decoding unchanged; no render method reads
	 * it.
	 */
	public int retryCountCommand = 0;
	/**
	 * A value of 0 makes both update methods blank messageTextTPro and messageTextTProNotification
	 * after building them; the JSON constructors default it to 1 unless a showCmd is passed, and
	 * the URL constructor always sets 1.
	 */
	public int showCommand = 0;
	/**
	 * Set only through the seven-field payload or the URL path; the six-field refresh layout
	 * leaves it null.
	 */
	public String contentId = null;
	/**
	 * JSON body of the payload form; the JSON-based renderers read its "f" or "c" object, and
	 * toMessageText replaces a null value with an empty object before encoding.
	 */
	public JSONObject jsonCommand = null;
	/**
	 * Chooses the renderer: true routes both update methods to their JSON-based branches, false to
	 * the v2 methods that read params. It stays true for the no-arg constructor and for every JSON
	 * constructor.
	 */
	public boolean old = true;
	/**
	 * Query parameters of a URL command keyed by parameter name; the v2 renderers read keys n, b,
	 * in, on, oin, s and dl from it, treating a missing key as an empty string or as 0.
	 */
	public Map<String, String> params = new HashMap<String, String>();
	
	/**
	 * Leaves every default: old true, eventType processError, null jsonCommand and showCommand 0,
	 * so updateTProCommandMessage blanks its texts while the push-to-chat renderer still gives the
	 * parse-error line.
	 */
	public TProCommand(){
		
	}
	
	/**
	 * Builds a URL-form command: old false routes rendering to the v2 methods, and showCommand 1
	 * keeps their texts visible.
	 */
	public TProCommand(int eventType, String content_id, Map<String, String> params){
		old = false;
		showCommand = 1;		
		this.eventType = eventType;
		contentId = content_id;
		// Stores a reference to the caller's map rather than a copy, so later changes to that map
		// affect rendering.
		this.params = params;
	}
	
	/**
	 * Defaults retry to 0 and showCommand to 1 and leaves contentId null; the parser uses this
	 * form for its processError placeholder.
	 */
	public TProCommand(int eventType, long dbVersion, JSONObject jsonCmd) {
		
		this(eventType, dbVersion, 0, 1, jsonCmd);
	}
	
	/**
	 * Same as the three-argument form but with an explicit showCommand; retry stays 0 and
	 * contentId null.
	 */
	public TProCommand(int eventType, long dbVersion, int showCmd, JSONObject jsonCmd) {
		
		this(eventType, dbVersion, 0, showCmd, jsonCmd);
	}
	
	/**
	 * Fills every field except contentId, which stays null; the parser uses this form for the
	 * six-field refresh layout.
	 */
	public TProCommand(int eventType, long dbVersion, int retry, int showCmd, JSONObject jsonCmd){
		
		this(eventType, dbVersion, retry, null, showCmd, jsonCmd);
	}
	
	/**
	 * Keeps showCommand at 1 while setting a contentId.
	 */
	public TProCommand(int eventType, long dbVersion, int retry, String contentId, JSONObject jsonCmd){
				
		this(eventType, dbVersion, retry, contentId, 1, jsonCmd);
	}
	
	/**
	 * Every JSON-form constructor ends here; setting old to true makes rendering read jsonCommand
	 * rather than params.
	 */
	public TProCommand(int eventType, long dbVersion, int retry,  String contentId, int showCmd, JSONObject jsonCmd) {
		old = true;
		this.eventType = eventType;
		this.dbVersion = dbVersion;
		this.retryCountCommand = retry;
		this.contentId = contentId;
		this.showCommand = showCmd;
		this.jsonCommand = jsonCmd;
	}
	
	/**
	 * Returns null for null text or text matching neither form, a command with eventType
	 * processError when the NBSP form fails any check, and otherwise a populated command. The NBSP
	 * form needs a leading NBSP and a second NBSP before the Base64 block, and its last character
	 * is dropped, which toMessageText writes as a closing NBSP.
	 */
	public static TProCommand parseTProCommandFromMessageText(CharSequence messageText) {
		TProCommand tProCommand = null;
        // Null input is only logged; the method then returns null.
        if (messageText == null) {
        	FileLog.d("messageText cannot be null");        	
        } else {
        	
        	String _messageText = messageText.toString();
        	
        	int nChar = _messageText.length();
        	// A leading NBSP commits to the payload form; from here on a failure returns the
        	// placeholder instead of null.
        	if (nChar > 0 && _messageText.charAt(0) == '\u00A0'){
        		// Placeholder returned whenever a later check fails or throws: eventType
        		// processError, dbVersion 0, showCommand 1, old true.
        		tProCommand = new TProCommand(processError, 0, null);
				try {
					// Layout: NBSP, readable prefix, NBSP, Base64(gzip payload + XOR checksum byte), NBSP
					int pos1 = _messageText.substring(1).indexOf('\u00A0'); 
					// The readable prefix must contain no NBSP, or this search stops inside it and
					// the decoded range starts in the wrong place.
					if (pos1 != -1) {												
						// The final character is excluded; the line breaks that DEFAULT encoding
						// inserts lie inside this range and DEFAULT decoding skips them. Malformed
						// Base64 throws into the catch.
						byte[] tproRawData = Base64.decode(_messageText.substring(pos1+2, nChar - 1), Base64.DEFAULT);
						// At least two bytes are needed: one or more compressed bytes plus the
						// trailing checksum byte.
						if (tproRawData.length > 1) {
							byte[] tproCommandBytes = new byte[tproRawData.length - 1];
							// Copies all but the last byte, leaving the compressed payload without
							// its checksum.
							System.arraycopy(tproRawData, 0, tproCommandBytes, 0, tproCommandBytes.length);
							// Recomputes the checksum the same way toMessageText builds it, over
							// the compressed bytes only.
							byte xorSum = TProUtils.xorSum(tproCommandBytes);
							
							// Only data whose checksum matches is decompressed; a mismatch leaves
							// the placeholder.
							if (xorSum == tproRawData[tproRawData.length - 1]) {							
								// Decompression yields the NBSP-separated field string written by
								// toMessageText.
								String strCommand = TProUtils.decompress(tproCommandBytes);
								// StringTokenizer skips empty fields, so an empty contentId
								// collapses the seven-field layout to six fields, and any NBSP
								// inside the JSON text adds fields; either changes the count
								// checked below.
								StringTokenizer st = new StringTokenizer(strCommand, String.valueOf('\u00A0'));
								String[] tokens = new String[st.countTokens()];
								int i = 0;
						        while(st.hasMoreTokens()) {
						        	tokens[i] = st.nextToken();
						        	i++;
						        }
						        
						        // Field 0 is the event code; an empty decompressed string leaves
						        // no field 0, and the resulting exception is caught.
						        int eventType = Integer.parseInt(tokens[0]);
						        // Six fields are accepted only for the two refresh codes; any
						        // other code with six fields keeps the placeholder.
						        if (tokens.length == 6 && (eventType == TProCommand.allContentRefresh || eventType == TProCommand.requestAllContentRefresh)) {
						        	// Field mapping for six fields: 0 event, 1 dbVersion, 2 retry,
						        	// 3 showCommand, 4 skipped, 5 JSON. Example: 0, 5, 0, 1, 1, {}
						        	// gives eventType 0, dbVersion 5, retry 0, showCommand 1 and
						        	// an empty JSON object.
						        	tProCommand = new TProCommand(eventType, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]), new JSONObject(tokens[5]));
						        } else {
						        	// Seven fields are accepted for any event code, refresh codes
						        	// included; any other count keeps the placeholder.
						        	if (tokens.length == 7) {
						        		// Field mapping for seven fields: 0 event, 1 dbVersion, 2
						        		// retry, 3 contentId, 4 showCommand, 5 skipped, 6 JSON.
						        		// Example: 36, 7, 2, abc, 1, 1, {} gives eventType 36,
						        		// contentId "abc" and showCommand 1. Invalid JSON throws
						        		// and leaves the placeholder.
						        		tProCommand = new TProCommand(eventType, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), tokens[3], Integer.parseInt(tokens[4]), new JSONObject(tokens[6]));
						        	}
						        }
							} else {
								// The placeholder, not null, is returned here, so callers still
								// receive a command whose eventType is processError.
								FileLog.d("TProCommand CRC mismatch");							
							}
						} else {
							FileLog.d("This is not a TProCommand message: " + _messageText);
						}
					} else {
						FileLog.d("This is not a TProCommand message: " + _messageText);				
					}
				} catch (Exception e) {
					// Any exception from Base64, decompression, number parsing, array access or
					// JSON is logged and the placeholder returned.
					FileLog.e("Error parsing message into TProCommand", e);
				}
        	} else {
        		// Text not starting with an NBSP is a command only if it starts with the control
        		// URL prefix; otherwise null is returned.
        		if (nChar > 0 && _messageText.startsWith(TProCommandControlUrl)){
        			
        			// Only the text before the first space is kept, so a URL followed by a caption
        			// parses the same as the bare URL.
        			int pos = _messageText.indexOf(' ');
        			
        			if (pos > 0){
        				_messageText = _messageText.substring(0, pos);
        			}
        		
        			// Stays empty unless a third path segment ending in a slash is found.
        			String content_id = "";
        			// Stripping the prefix puts the first path segment at index 0 for the slash
        			// searches below.
        			String tmpStr = _messageText.substring(TProCommandControlUrl.length());
        			
        			// skip the first two path segments, the third one is the content id
        			pos = tmpStr.indexOf('/');
        			
        			if (pos > 0){
        				tmpStr = tmpStr.substring(pos+1);
        			}
        			
        			pos = tmpStr.indexOf('/');
        			
        			if (pos > 0) {
        				tmpStr = tmpStr.substring(pos+1);
        			}
        			
        			pos = tmpStr.indexOf('/');
        			
        			// Example: after the prefix, a/b/c/d?e=36 leaves c/d?e=36 after two skips, so
        			// content_id is c; with a/b/c?e=36 no slash follows c and content_id stays
        			// empty. An empty segment stops the skips, since a slash at index 0 does not
        			// count.
        			if (pos > 0) {
        				content_id = tmpStr.substring(0, pos);
        			}
        			
        			// Parsed from the space-trimmed text, so the query belongs to the URL alone.
        			Uri uri = Uri.parse(_messageText);
                    
        			Map<String, String> params = new HashMap<String, String>();
                    
                    // Copies each query parameter name with the value getQueryParameter returns,
                    // which is the first value when a name repeats.
                    for (String key : uri.getQueryParameterNames()) {
                    	params.put(key, uri.getQueryParameter(key));
                    }
                    // Without an e parameter the event code stays 0, the allContentRefresh value,
                    // which the v2 renderers send to their default branch.
                    int eventType = 0; 
                    try {
                    	if (params.get("e") != null) {
                    		eventType = Integer.parseInt(params.get("e"));
                    	}

                    } catch (Exception e) {
                    	// A non-numeric e gives processError instead of aborting the parse.
                    	eventType = TProCommand.processError;
                    }
                    
                    // The URL form always yields a command, even with an empty content id or no
                    // parameters.
                    tProCommand = new TProCommand(eventType, content_id, params);
        		}
        	}
        }
        
        return tProCommand;
     }								

	/**
	 * Encodes the command into the NBSP form that parseTProCommandFromMessageText reads:
	 * NBSP-separated fields, compressed from UTF-8 bytes, a checksum byte appended, Base64 encoded
	 * and wrapped in NBSPs after a localized readable prefix. Returns null if any step throws.
	 */
	public String toMessageText() {
		
		try {
			
			// Assigns an empty object to the field itself, so a null jsonCommand is replaced as a
			// side effect and the payload always ends with JSON text.
			if (jsonCommand == null) {
				jsonCommand = new JSONObject();
			}
			
			StringBuilder sb = new StringBuilder();
			
			// Refresh codes omit contentId, giving the six fields the parser expects for them.
			if (eventType == TProCommand.allContentRefresh || eventType == TProCommand.requestAllContentRefresh) {
				sb.append(eventType);
				sb.append('\u00A0');
				sb.append(dbVersion);
				sb.append('\u00A0');
				sb.append(retryCountCommand);
				sb.append('\u00A0');
				sb.append(showCommand);
				sb.append('\u00A0');
				// Constant 1 in the fifth field; the parser skips this field.
				sb.append(1);
				sb.append('\u00A0');
				sb.append(jsonCommand.toString());
			} else {
			
				// All other codes include contentId, giving the seven fields the parser accepts
				// for any code.
				sb.append(eventType);
				sb.append('\u00A0');
				sb.append(dbVersion);
				sb.append('\u00A0');
				sb.append(retryCountCommand);
				sb.append('\u00A0');
				// A null contentId is appended as the text null, so it decodes as that string, not
				// as null; an empty one is dropped by the parser's tokenizer, lowering the count
				// to six, which the parser accepts only for refresh codes.
				sb.append(contentId);
				sb.append('\u00A0');				
				sb.append(showCommand);
				sb.append('\u00A0');
				sb.append(1);
				sb.append('\u00A0');
				// JSON goes last; it must contain no NBSP, which would split it into extra fields
				// on decoding.
				sb.append(jsonCommand.toString());
			}
			
			// Compression works on the UTF-8 bytes of the field string; the parser's decompress
			// call turns them back into that string.
			byte[] compressed = TProUtils.compress(sb.toString().getBytes("UTF-8"));
			byte[] payload = new byte[compressed.length + 1];
			System.arraycopy(compressed, 0, payload, 0, compressed.length);
			// Checksum byte from TProUtils.xorSum over the compressed bytes, matching the check in
			// the parser.
			payload[payload.length - 1] = TProUtils.xorSum(compressed);
        	
			// Readable prefix from the locale, with %PROURL2% filled from a second localized
			// string; it must contain no NBSP for the parser to find the Base64 block.
			String msg = LocaleController.getString("Loopy.parser.CommandPrefix_mpro", 0).replaceAll("%PROURL2%", LocaleController.getString("Loopy.General.appnameurl_ios", 0));
        	// Layout: NBSP and a space, the prefix, a blank line, NBSP, the Base64 text, closing
        	// NBSP; the parser drops the final character and reads from just after the second
        	// NBSP.
        	return "\u00A0 " + msg + "\n\n\u00A0" + Base64.encodeToString(payload, Base64.DEFAULT) + "\u00A0"; 
		} catch (Exception e) {
			FileLog.e("Error creating command message", e);
			// Null tells the caller no message could be built; the failure is only logged.
			return null;
		} 
	}

	/**
	 * Renders a URL-form command from params into messageTextTPro and messageTextTProNotification.
	 * user_id chooses the wording: the local client user gets the "You" strings, a user found in
	 * MessagesController gets strings naming them, and anyone else gets the notification wording
	 * for both texts.
	 */
	public void v2_updateTProCommandMessage(int user_id, int retryCount) {
		TLRPC.User user = null;
    	// The user stays null unless the users map exists and has user_id, which selects the
    	// anonymous branch; the client-user test runs first, so it does not depend on this lookup.
    	if (MessagesController.getInstance().getUsers() != null && MessagesController.getInstance().getUsers().containsKey(user_id)) {
    		user = MessagesController.getInstance().getUsers().get(user_id);
    	}
    	
    	// These empty defaults remain if neither the switch nor the catch assigns a value.
    	String textMessage = "";
    	String textMessageNotification = "";
    	
    	try {
			String name;
			String name2;
			String item_name;
			
			// Each case reads the plain query values the URL parser put in params; the mail cases
			// collapse whitespace, and none of them limits length.
			switch (eventType) {
			case TProCommand.sharedMail_mailCreated : {
				
		        // Subject from n and body from b; a missing key becomes an empty string so the
		        // replace calls never receive null.
		        name = (params.get("n") != null) ? params.get("n") : "";
		        String body = (params.get("b") != null) ? params.get("b") : "";
		        
		        // Newlines become spaces, then every whitespace run becomes one space. Example:
		        // "Hi\n\n  there" becomes "Hi    there" and then "Hi there".
		        body = body.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body = body.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
		        // The local client user is tested first, so their own actions use the "You"
		        // strings.
		        if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else if (user != null) {
					// A known user is named through ContactsController.formatName on first and
					// last name, inserted at %USER%.
					textMessage = LocaleController.getString("Loopy.parser.ActionUserCreateMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else {
					// An unknown user gets the notification wording in both fields, since there is
					// no name to insert.
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				}
		        
		        break;
			}
			case TProCommand.sharedMail_mailUpdated : {
				
		        // Same keys and whitespace handling as mail creation, with the edit strings.
		        name = (params.get("n") != null) ? params.get("n") : "";
		        String body = (params.get("b") != null) ? params.get("b") : "";
		        
		        body = body.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body = body.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
		        if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouEditMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionUserEditMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				}
		        
		        break;
			}
			case TProCommand.sharedMail_mailSentToTrash : {
				

		        // Trash events carry the same subject and body plus a dl flag choosing the delete
		        // or restore wording.
		        name = (params.get("n") != null) ? params.get("n") : "";
		        String body = (params.get("b") != null) ? params.get("b") : "";
		        
		        body = body.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body = body.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
		        // Only a dl value of exactly 1 selects the delete strings; a missing, non-numeric
		        // or other number selects restore. Example: dl=1 deletes, dl=0 or dl=x restores.
		        int deleted = 0;
	            try {
		        	deleted =  (params.get("dl") != null) ? Integer.parseInt(params.get("dl")) : 0;
		        } catch (Exception e) {
		        	deleted = 0;
		        }
		        
		        if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionYouDeleteMail" :  "Loopy.parser.ActionYouRestoreMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionDeletedMailNotification" :  "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else if (user != null) {
					textMessage = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionUserDeletedMail" : "Loopy.parser.ActionUserRestoredMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				} else {
					textMessage = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					textMessageNotification = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				}
		        
		        break;
			}
	        // List events put the list name from n into %LIST%.
	        case TProCommand.sharedList_listCreated :
	        	name = (params.get("n") != null) ? params.get("n") : "";
	        	if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateList", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
				}
	        	
				break;
	        // Deletion reads the same n key as creation; only the string keys differ.
	        case TProCommand.sharedList_listDeleted :
	        	name = (params.get("n") != null) ? params.get("n") : "";
	        	if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouDeleteList", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
				}
	        	
				break;
	        // Renames carry the new name in n and the old one in on.
	        case TProCommand.sharedList_listUpdatedName :	   
	        	name = (params.get("n") != null) ? params.get("n") : "";
	            name2 = (params.get("on") != null) ? params.get("on") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					// Old name fills %LIST% and new name %LIST2%; e.g. on=Groceries and n=Food
					// puts Groceries at %LIST% and Food at %LIST2%.
					textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateList", 0).replace("%LIST%", name2).replace("%LIST2%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionUpdateList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name2).replace("%LIST2%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
				}
	            
				break;	        	
	        // Item events carry the list name in n and the item name in in, unlike the JSON path
	        // where n is the item and ln the list.
	        case TProCommand.sharedList_listItemCreated : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            item_name = (params.get("in") != null) ? params.get("in") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				}
	            
				break;
	        // Item deletion reads the same keys as item creation.
	        case TProCommand.sharedList_listItemDeleted : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            item_name = (params.get("in") != null) ? params.get("in") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouDeleteItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
				}	            
	            
				break;
	        // Item renames add oin for the old item name.
	        case TProCommand.sharedList_listItemUpdatedName : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            item_name = (params.get("in") != null) ? params.get("in") : "";
	            name2 = (params.get("oin") != null) ? params.get("oin") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					// Old item name fills %ITEM%, new item name %ITEM2% and the list name %LIST%.
					textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateItemList", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
				}
	            
				break;
	        // Check state comes from s, judged by SharedListItem.isStroke.
	        case TProCommand.sharedList_listItemUpdatedStroke : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            item_name = (params.get("in") != null) ? params.get("in") : "";
	            int stroke  = 0;
	            try {
		        	// A missing or non-numeric s falls back to 0 instead of aborting the render.
		        	stroke =  (params.get("s") != null) ? Integer.parseInt(params.get("s")) : 0;
		        } catch (Exception e) {
		        	stroke = 0;
		        }
	            boolean check = SharedListItem.isStroke(stroke);
	            
	            // For the client user the chat line uses the "You" wording while the notification
	            // inserts the user's formatted name at %USER%.
	            if (user_id == UserConfig.getClientUserId()) {
	            	if (check) {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateCheckItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateUncheckItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
	            	if (check) {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}	            	
				} else if (user != null) {
					if (check) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
	            	if (check) {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}	            	
				} else {
					// Without a known user both fields take the notification strings with no
					// %USER% replacement.
					if (check) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
					if (check) {
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
				}	            
	            
				break;
	        // Reorders carry only the list name in n.
	        case TProCommand.sharedList_listItemsReordered : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouReorderedList", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionReorderedList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
				}
	            
				break;
	        // Mark events also read s, with SharedListItem.isMark deciding marked or unmarked.
	        case TProCommand.sharedList_listItemUpdatedMark : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            item_name = (params.get("in") != null) ? params.get("in") : "";
	            int mark  = 0;
	            try {
		        	// Same fallback to 0 as the stroke case when s is missing or not a number.
		        	mark =  (params.get("s") != null) ? Integer.parseInt(params.get("s")) : 0;
		        } catch (Exception e) {
		        	mark = 0;
		        }
	            boolean marked = SharedListItem.isMark(mark);
	            
	            if (user_id == UserConfig.getClientUserId()) {
	            	if (marked) {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateMarkItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateUnmarkItemList", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
	            	if (marked) {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}	            	
				} else if (user != null) {
					if (marked) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
	            	if (marked) {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}	            	
				} else {
					if (marked) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
					if (marked) {
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	} else {
	            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
	            	}
				}	            
	            
				break;
	        // Restore has a case only in the params-based renderers.
	        case TProCommand.sharedList_listRestore : 	        	
	            name = (params.get("n") != null) ? params.get("n") : "";
	            
	            if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouRestoredList", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionRestoredListNotification", 0).replace("%LIST%", name);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionUserRestoredList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionRestoredListNotification", 0).replace("%LIST%", name);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionRestoredListNotification", 0).replace("%LIST%", name);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionRestoredListNotification", 0).replace("%LIST%", name);
				}
	            
				break;
			// Any code without a case, including processError, 0, 1, 41 and 42, gives the
			// parse-error strings.
			default: 
				if (user_id == UserConfig.getClientUserId()) {
					textMessage = LocaleController.getString("Loopy.parser.ActionYouParseError", 0);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
				} else if (user != null) {
					textMessage = LocaleController.getString("Loopy.parser.ActionUserParseError", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
				} else {
					textMessage = LocaleController.getString("Loopy.parser.ActionParseError", 0);
					textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
				}
			}
		} catch (Exception e) {
			// Any exception inside the switch is logged and replaced by the generic
			// ActionDidChangeList text, with %USER2% emptied and %USER% set to the known user's
			// name or emptied.
			FileLog.e("tmessages", e);
			 
            String actionMessage = LocaleController.getString("Loopy.parser.ActionDidChangeList", 0);
            // If that string is null the texts keep whatever the switch assigned before throwing.
            if (actionMessage != null) {
            	if (user != null) {
            		textMessage = actionMessage.replace("%USER2%", "").replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
				} else {
					textMessage = actionMessage.replace("%USER2%", "").replace("%USER%", "");
				}
            	
            	// Both texts become the same fallback line.
            	textMessageNotification = textMessage;
            }
		} 	 
    	
    	// Runs after the catch, so a hidden command yields empty texts even after a failure.
    	if (showCommand == 0) {
    		textMessageNotification = "";
    		textMessage = "";
    	}
    	
    	// Both output fields are assigned only here, after every branch and the blanking step.
    	messageTextTProNotification = textMessageNotification;
        messageTextTPro = textMessage;
    	
	}

	/**
	 * Entry point for chat and notification texts: commands with old false go to
	 * v2_updateTProCommandMessage, others are rendered from jsonCommand here with the same
	 * three-way wording choice.
	 */
	public void updateTProCommandMessage(int user_id, int retryCount) {

		if (! old) {
			v2_updateTProCommandMessage(user_id, retryCount);
		} else {
			// Same user lookup as the v2 method; null selects the anonymous wording.
			TLRPC.User user = null;
			if (MessagesController.getInstance().getUsers() != null && MessagesController.getInstance().getUsers().containsKey(user_id)) {
				user = MessagesController.getInstance().getUsers().get(user_id);
			}
			
			String textMessage = "";
			String textMessageNotification = "";
			
			try {
				String name;
				String name2;
				// Cases read jsonCommand's "f" object for list creation, list refresh and mail
				// creation or edit, and its "c" object otherwise; a null jsonCommand leaves every
				// name empty.
				switch (eventType) {
				// Refresh codes need no names, so they read nothing from jsonCommand.
				case TProCommand.allContentRefresh: {
					if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouRefresh", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRefreshNotification", 0);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionRefresh", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRefreshNotification", 0);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionRefreshNotification", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRefreshNotification", 0);
					}
		    	    
		    	    break;
				}
				case TProCommand.requestAllContentRefresh: {
					if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouRequestRefresh", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestRefreshNotification", 0);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionRequestRefresh", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestRefreshNotification", 0);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionRequestRefreshNotification", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestRefreshNotification", 0);
					}	
		    	    
		    	    break;
				}
				// List creation reads the name from "f", unlike list deletion and renaming, which
				// use "c".
				case TProCommand.sharedList_listCreated : {
					name = "";
					if (this.jsonCommand != null) {
		    			// getJSONObject throws when "f" is absent or not an object, sending
		    			// control to the catch and its fallback text; optString then tolerates a
		    			// missing n.
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
					}
					
					if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateList", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionCreateList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
					}
		    	    
		    	    break;
				}
				case TProCommand.sharedList_listDeleted : {
					name = "";
					if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouDeleteList", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionDeleteList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
					}
		    	    
		    	    break;
				}	    		
				// Renames read the new name from n and the old from on inside "c"; the old name
				// fills %LIST%.
				case TProCommand.sharedList_listUpdatedName : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");  
		            	name2 = objectChanged.optString("on", "");
	    			}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateList", 0).replace("%LIST%", name2).replace("%LIST2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name2).replace("%LIST2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
					}
		    	    
		    	    break;
				}	        	
				// In the JSON form ln holds the list name and n the item name.
				case TProCommand.sharedList_listItemCreated : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		            	name = objectChanged.optString("n", "");
	    			}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					}
		    	    
		    	    break;
				}
				// Item deletion reads the same ln and n keys as item creation.
				case TProCommand.sharedList_listItemDeleted : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
	    			}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouDeleteItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
					}		            
		            
		    	    break;
				}
				// Item renames read the new item name from n and the old one from on, with the
				// list name in ln.
				case TProCommand.sharedList_listItemUpdatedName : {
					name = "";
	    			name2 = "";
	    			String newItemName = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			newItemName = objectChanged.optString("n", "");
	    				name = objectChanged.optString("on", "");
	    			}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateItemList", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);
					}		            
		            
		    	    break;
				}
				// Check state is read with optInt from s inside "c", so a missing or non-numeric s
				// gives 0, and check stays false when jsonCommand is null.
				case TProCommand.sharedList_listItemUpdatedStroke : {
					name = "";
	    			name2 = "";
	    			boolean check = false;
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
		    			int stroke =  objectChanged.optInt("s", 0);
	    				check = SharedListItem.isStroke(stroke);
	    			}
		            
		            // Client-user branch: "You" chat line, notification with the user's formatted
		            // name.
		            if (user_id == UserConfig.getClientUserId()) {
		            	if (check) {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateCheckItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateUncheckItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
		            	if (check) {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					} else if (user != null) {
						if (check) {
							textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
						if (check) {
							textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					} else {
						if (check) {
							textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
						if (check) {
							textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					}	            
		            
		    	    break;
				}	        	
				// Reorders take the list name from the ordering object
				// SharedListItemsOrdering.fromJSON builds from "c".
				case TProCommand.sharedList_listItemsReordered : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
	    				SharedListItemsOrdering reorder =  SharedListItemsOrdering.fromJSON(objectChanged);
		    		
		            	// A null list_name becomes an empty string before substitution.
		            	name = (reorder.list_name == null) ? "" : reorder.list_name; 
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouReorderedList", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionReorderedList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
					}
		            
		    	    break;
				}
				// Mark state is read from s as in the stroke case, but judged by
				// SharedListItem.isMark.
				case TProCommand.sharedList_listItemUpdatedMark : {
					name = "";
	    			name2 = "";
	    			boolean marked = false;
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
		    			int mark =  objectChanged.optInt("s", 0);
		    			marked = SharedListItem.isMark(mark);
	    			}
		            
		            if (user_id == UserConfig.getClientUserId()) {
		            	if (marked) {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateMarkItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionYouUpdateUnmarkItemList", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
		            	if (marked) {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					} else if (user != null) {
						if (marked) {
							textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemList", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
						if (marked) {
							textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					} else {
						if (marked) {
							textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
						if (marked) {
							textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	} else {
		            		textMessageNotification = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            	}
					}	            
		            
		    		
		    	    break;
				}
				// List refresh reads n from "f" and substitutes it into %USER2%, not %LIST%.
				case TProCommand.sharedList_listRefresh : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {	
		            	textMessage = LocaleController.getString("Loopy.parser.ActionYouListRefresh", 0).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionListRefreshNotif", 0).replace("%USER2%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionListRefresh", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionListRefreshNotif", 0).replace("%USER2%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionListRefreshNotif", 0).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionListRefreshNotif", 0).replace("%USER2%", name);
					}
		    	    
		    	    break;
				}
				// Refresh requests read n from "c" and likewise fill %USER2%.
				case TProCommand.sharedList_requestListRefresh : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouRequestListRefresh", 0).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestListRefreshNotif", 0).replace("%USER2%", name);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionRequestListRefresh", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestListRefreshNotif", 0).replace("%USER2%", name);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionRequestListRefreshNotif", 0).replace("%USER2%", name);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionRequestListRefreshNotif", 0).replace("%USER2%", name);
					}
		    	    
		    	    break;
				}
				// Mail creation reads subject n and body b from "f".
				case TProCommand.sharedMail_mailCreated : {
					name = "";
					String body = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
		            	body = objectChanged.optString("b", "");
		            
		            	// Truncation counts raw characters before whitespace is collapsed; e.g. a
		            	// 200-character body becomes its first 125 characters plus "...", 128 in
		            	// all.
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	// Collapsing runs after truncation, so a cut text can end up shorter than
		            	// 128 characters.
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouCreateMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUserCreateMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					}
		    	    
		    	    break;
				}
				// Edits read the same "f" fields and apply the same cut and collapsing as
				// creation.
				case TProCommand.sharedMail_mailUpdated : {
					name = "";
					String body = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
		            	body = objectChanged.optString("b", "");
		            
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouEditMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUserEditMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					}
		    	    
		    	    break;
				}
				// Trash events read from "c" and add dl, where only 1 means deleted.
				case TProCommand.sharedMail_mailSentToTrash : {
					name = "";
					String body = "";
					boolean deleted = false;
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
		            	body = objectChanged.optString("b", "");
		            	// optInt gives 0 for a missing dl, which selects the restore wording.
		            	deleted = objectChanged.optInt("dl", 0) == 1;
		            
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString((deleted) ? "Loopy.parser.ActionYouDeleteMail" : "Loopy.parser.ActionYouRestoreMail", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString((deleted) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else if (user != null) {
						textMessage = LocaleController.getString((deleted) ? "Loopy.parser.ActionUserDeletedMail" : "Loopy.parser.ActionUserRestoredMail", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name)).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString((deleted) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					} else {
						textMessage = LocaleController.getString((deleted) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
						textMessageNotification = LocaleController.getString((deleted) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
					}
		    	    
		    	    break;
				}
				// Codes without a case here, such as processError and listRestore (44), give the
				// parse-error strings.
				default: 
					if (user_id == UserConfig.getClientUserId()) {
						textMessage = LocaleController.getString("Loopy.parser.ActionYouParseError", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
					} else if (user != null) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUserParseError", 0).replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
					} else {
						textMessage = LocaleController.getString("Loopy.parser.ActionParseError", 0);
						textMessageNotification = LocaleController.getString("Loopy.parser.ActionParseError", 0);
					}
				}
			} catch (Exception e) {
				// Failures such as a missing "f" or "c" object fall back to the generic change
				// text, as in the v2 method.
				FileLog.e("tmessages", e);
				 
	            String actionMessage = LocaleController.getString("Loopy.parser.ActionDidChangeList", 0);
	            if (actionMessage != null) {
	            	if (user != null) {
	            		textMessage = actionMessage.replace("%USER2%", "").replace("%USER%", ContactsController.formatName(user.first_name, user.last_name));
					} else {
						textMessage = actionMessage.replace("%USER2%", "").replace("%USER%", "");
					}
	            	
	            	textMessageNotification = textMessage;
	            }
			} 	 
			
			// Blanking follows the catch so hidden commands stay empty even after a fallback.
			if (showCommand == 0) {
	    		textMessageNotification = "";
	    		textMessage = "";
	    	}
			
			messageTextTProNotification = textMessageNotification;
			messageTextTPro = textMessage;
		}
		
	}
	
	/**
	 * Builds the single push-to-chat line for URL-form commands from params, always with the
	 * impersonal notification strings and without a user lookup; only messageTextTProPushToChat is
	 * written.
	 */
	public void v2_updateTProCommandMessagePushToChat() {
		
		String textMessage = "";
		
		try {
			String name;
			String name2;
			String item_name;
			// Most cases here share one switch block without braces, so locals declared in one
			// case stay in scope for the cases after it.
			switch (eventType) {
			case TProCommand.sharedMail_mailCreated :
				// Mail lines collapse whitespace as the v2 chat renderer does, with no length cap.
				name = (params.get("n") != null) ? params.get("n") : "";
		        // Because of that shared scope the later mail cases declare body2 and body3 rather
		        // than reusing the name body.
		        String body = (params.get("b") != null) ? params.get("b") : "";
		        
		        body = body.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body = body.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
				textMessage = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
				
				break;
			case TProCommand.sharedMail_mailUpdated :
				name = (params.get("n") != null) ? params.get("n") : "";
		        String body2 = (params.get("b") != null) ? params.get("b") : "";
		        
		        body2 = body2.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body2 = body2.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
				textMessage = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body2);
				
				break;
			case TProCommand.sharedMail_mailSentToTrash :
				name = (params.get("n") != null) ? params.get("n") : "";
		        String body3 = (params.get("b") != null) ? params.get("b") : "";
		        
		        body3 = body3.replace("\n", " ");
		        name = name.replace("\n", " ");
		        body3 = body3.replaceAll("\\s+", " ");
		        name = name.replaceAll("\\s+", " ");
		        
		        // Same dl rule: only 1 chooses the deleted wording.
		        int deleted = 0;
	            try {
		        	deleted =  (params.get("dl") != null) ? Integer.parseInt(params.get("dl")) : 0;
		        } catch (Exception e) {
		        	deleted = 0;
		        }
				
				textMessage = LocaleController.getString((deleted == 1) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body3);
				
				break;
		        // List cases use the v2 chat renderer's keys: n for the list, in for the item, on
		        // and oin for old names.
		        case TProCommand.sharedList_listCreated : 
            name = (params.get("n") != null) ? params.get("n") : "";
            
			textMessage = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
			
            break;
		        case TProCommand.sharedList_listDeleted : 
            name = (params.get("n") != null) ? params.get("n") : "";
            
			textMessage = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
			
            break;
		        case TProCommand.sharedList_listUpdatedName :	   
            name = (params.get("n") != null) ? params.get("n") : "";
            name2 = (params.get("on") != null) ? params.get("on") : "";
            
			// Old list name from on fills %LIST%, new name from n fills %LIST2%.
			textMessage = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
			
            break;	        	
		        case TProCommand.sharedList_listItemCreated : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            item_name = (params.get("in") != null) ? params.get("in") : "";
            
			textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
			
            break;
		        case TProCommand.sharedList_listItemDeleted : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            item_name = (params.get("in") != null) ? params.get("in") : "";
            
			textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
			        
     		
            break;
		        case TProCommand.sharedList_listItemUpdatedName : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            item_name = (params.get("in") != null) ? params.get("in") : "";
            name2 = (params.get("oin") != null) ? params.get("oin") : "";
            
			// Old item name from oin goes into %ITEM%, new item name from in into %ITEM2%.
			textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name2).replace("%ITEM2%", item_name).replace("%LIST%", name);
			
            break;
		        case TProCommand.sharedList_listItemUpdatedStroke : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            item_name = (params.get("in") != null) ? params.get("in") : "";
            int stroke  = 0;
            try {
	        	stroke =  (params.get("s") != null) ? Integer.parseInt(params.get("s")) : 0;
	        } catch (Exception e) {
	        	stroke = 0;
	        }
            // s decides checked or unchecked through SharedListItem.isStroke, with 0 when missing
            // or non-numeric.
            boolean check = SharedListItem.isStroke(stroke);
            
			if (check) {
				textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
        	} else {
        		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
        	}           
            
			
            break;
		        case TProCommand.sharedList_listItemsReordered : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            
			textMessage = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
			
            break;
		        case TProCommand.sharedList_listItemUpdatedMark : 	        	
            name = (params.get("n") != null) ? params.get("n") : "";
            item_name = (params.get("in") != null) ? params.get("in") : "";
            int mark  = 0;
            try {
	        	mark =  (params.get("s") != null) ? Integer.parseInt(params.get("s")) : 0;
	        } catch (Exception e) {
	        	mark = 0;
	        }
            // isMark judges the same s key for the mark wording.
            boolean marked = SharedListItem.isMark(mark);
           
    		if (marked) {
    			textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
        	} else {
        		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", item_name).replace("%LIST%", name);
        	}
            
    		
            break;
		        // Restore has a case only in the params-based renderers; the JSON path sends code
		        // 44 to its default.
		        case TProCommand.sharedList_listRestore : 	        	
		            name = (params.get("n") != null) ? params.get("n") : "";
		            
				textMessage = LocaleController.getString("Loopy.parser.ActionRestoredListNotification", 0).replace("%LIST%", name);
				
		            break;
			// Unhandled codes, including 0, 1, 41, 42 and processError, give the parse-error line.
			default:
				textMessage = LocaleController.getString("Loopy.parser.ActionParseError", 0);
				break;
			}
		} catch (Exception e) {
			FileLog.e("tmessages", e);
			// The fallback names the user from UserConfig.getCurrentUser() rather than an acting
			// user, since this method takes no user_id.
			textMessage = LocaleController.getString("Loopy.parser.ActionDidChangeList", 0).replace("%USER2%", "").replace("%USER%", ContactsController.formatName(UserConfig.getCurrentUser().first_name, UserConfig.getCurrentUser().last_name));
		} 	 
		
		// There is no showCommand test here, so this line is produced even when the chat and
		// notification texts are blanked.
		messageTextTProPushToChat = textMessage;     	
   	    
	}

	/**
	 * Push-to-chat entry point: old false goes to the v2 method, otherwise the JSON is read here
	 * with the same "f" and "c" layout as updateTProCommandMessage but only the impersonal
	 * strings.
	 */
	public void updateTProCommandMessagePushToChat() {
		
		if (! old) {
			v2_updateTProCommandMessagePushToChat();
		} else {
			String textMessage = "";
			
			try {
				String name;
				String name2;
				switch (eventType) {
				// Refresh codes have cases only on this JSON path.
				case TProCommand.allContentRefresh: {
					textMessage = LocaleController.getString("Loopy.parser.ActionRefreshNotification", 0);
		    	    
		    	    break;
				}
				case TProCommand.requestAllContentRefresh: {
					textMessage = LocaleController.getString("Loopy.parser.ActionRequestRefreshNotification", 0);
		    	    
		    	    break;
				}
				case TProCommand.sharedList_listCreated : {
					name = "";
					if (this.jsonCommand != null) {
		    			// A missing "f" throws into the catch, which substitutes the generic
		    			// change text.
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
					}
					
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateListNotification", 0).replace("%LIST%", name);
		    	    
		    	    break;
				}
				case TProCommand.sharedList_listDeleted : {
					name = "";
					if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
					}
		            
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteListNotification", 0).replace("%LIST%", name);
		    	    
		    	    break;
				}	    		
				// Old name from on fills %LIST% and new name from n fills %LIST2%, as in the chat
				// renderer.
				case TProCommand.sharedList_listUpdatedName : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");  
		            	name2 = objectChanged.optString("on", "");
	    			}
		            
					textMessage = LocaleController.getString("Loopy.parser.ActionUpdateListNotification", 0).replace("%LIST%", name2).replace("%LIST2%", name);
		    	    
		    	    break;
				}	        	
				// Here name holds the item (n) and name2 the list (ln).
				case TProCommand.sharedList_listItemCreated : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		            	name = objectChanged.optString("n", "");
	    			}
		            
					textMessage = LocaleController.getString("Loopy.parser.ActionCreateItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		    	    
		    	    break;
				}
				case TProCommand.sharedList_listItemDeleted : {
					name = "";
	    			name2 = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
	    			}
					
					textMessage = LocaleController.getString("Loopy.parser.ActionDeleteItemListNotification", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		            
		    	    break;
				}
				// newItemName fills %ITEM2% and the old name from on fills %ITEM%.
				case TProCommand.sharedList_listItemUpdatedName : {
					name = "";
	    			name2 = "";
	    			String newItemName = "";
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			newItemName = objectChanged.optString("n", "");
	    				name = objectChanged.optString("on", "");
	    			}
	    			
	    			textMessage = LocaleController.getString("Loopy.parser.ActionUpdateItemListNotification", 0).replace("%ITEM%", name).replace("%ITEM2%", newItemName).replace("%LIST%", name2);        		
				
		    	   break;
				}
				// A null jsonCommand leaves check false, giving the unchecked wording.
				case TProCommand.sharedList_listItemUpdatedStroke : {
					name = "";
	    			name2 = "";
	    			boolean check = false;
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
		    			int stroke =  objectChanged.optInt("s", 0);
	    				check = SharedListItem.isStroke(stroke);
	    			}
		            
					if (check) {
						textMessage = LocaleController.getString("Loopy.parser.ActionUpdateCheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		        	} else {
		        		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUncheckItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		        	}           
		            
					
		    	    break;
				}	        	
				// The list name comes from the ordering object, with null turned into an empty
				// string.
				case TProCommand.sharedList_listItemsReordered : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
	    				SharedListItemsOrdering reorder =  SharedListItemsOrdering.fromJSON(objectChanged);
		    		
		            	name = (reorder.list_name == null) ? "" : reorder.list_name; 
					}
		            
					textMessage = LocaleController.getString("Loopy.parser.ActionReorderedListNotification", 0).replace("%LIST%", name);
		            
		    	    break;
				}
				// marked stays false without JSON, giving the unmarked wording.
				case TProCommand.sharedList_listItemUpdatedMark : {
					name = "";
	    			name2 = "";
	    			boolean marked = false;
	    			if (this.jsonCommand != null) {
		    			JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		    		
		    			name2 = objectChanged.optString("ln", "");
		    			name = objectChanged.optString("n", "");
		    			int mark =  objectChanged.optInt("s", 0);
		    			marked = SharedListItem.isMark(mark);
	    			}
		            
		        	if (marked) {
		        		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateMarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		        	} else {
		        		textMessage = LocaleController.getString("Loopy.parser.ActionUpdateUnmarkItemListNotif", 0).replace("%ITEM%", name).replace("%LIST%", name2);
		        	}
		    	    break;
				}
				// Refresh and refresh-request lines put the name into %USER2%.
				case TProCommand.sharedList_listRefresh : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
					}
		            
		            textMessage = LocaleController.getString("Loopy.parser.ActionListRefreshNotif", 0).replace("%USER2%", name);
		    	    
		    	    break;
				}
				case TProCommand.sharedList_requestListRefresh : {
					name = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
					}
		            
		            textMessage = LocaleController.getString("Loopy.parser.ActionRequestListRefreshNotif", 0).replace("%USER2%", name);
		    	    
		    	    break;
				}
				// Same 125-character cut and whitespace collapsing as the JSON chat renderer.
				case TProCommand.sharedMail_mailCreated : {
					name = "";
					String body = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
		            
		            	body = objectChanged.optString("b", "");
		            
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            textMessage = LocaleController.getString("Loopy.parser.ActionCreateMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
		    	    
		    	    break;
				}
				case TProCommand.sharedMail_mailUpdated : {
					name = "";
					String body = "";
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("f");
		            	name = objectChanged.optString("n", "");
		            
		            	body = objectChanged.optString("b", "");
		            
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            textMessage = LocaleController.getString("Loopy.parser.ActionEditMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
		    	    
		    	    break;
				}
				// Trash lines choose delete or restore wording from dl, where only 1 counts as
				// deleted.
				case TProCommand.sharedMail_mailSentToTrash : {
					name = "";
					String body = "";
					boolean deleted = false;
					if (this.jsonCommand != null) {
	    				JSONObject objectChanged = this.jsonCommand.getJSONObject("c");
		            	name = objectChanged.optString("n", "");
		            
		            	body = objectChanged.optString("b", "");
			        	deleted =  objectChanged.optInt("dl", 0) == 1;
		            
		            	if (body.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		body = body.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	if (name.length() > MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) {
		            		name = name.substring(0, MAX_LENGTH_EMAIL_TO_SHOW_IN_UI) + "...";
		            	}
		            
		            	body = body.replace("\n", " ");
		            	name = name.replace("\n", " ");
		            	body = body.replaceAll("\\s+", " ");
		            	name = name.replaceAll("\\s+", " ");
					}
		            
		            textMessage = LocaleController.getString((deleted) ? "Loopy.parser.ActionDeletedMailNotification" : "Loopy.parser.ActionRestoredMailNotification", 0).replace("%SUBJECT%", name).replace("%BODY%", body);
		    	    
		    	    break;
				}			
				// Unhandled codes, including processError and 44, get the parse-error line.
				default: 
					textMessage = LocaleController.getString("Loopy.parser.ActionParseError", 0);
					break;
				}
			} catch (Exception e) {
				// As in the v2 method, the fallback uses the name from
				// UserConfig.getCurrentUser().
				FileLog.e("tmessages", e);
				textMessage = LocaleController.getString("Loopy.parser.ActionDidChangeList", 0).replace("%USER2%", "").replace("%USER%", ContactsController.formatName(UserConfig.getCurrentUser().first_name, UserConfig.getCurrentUser().last_name));
			} 	 
			
			// Written whatever value showCommand holds.
			messageTextTProPushToChat = textMessage;  
		}
		
	}

}
