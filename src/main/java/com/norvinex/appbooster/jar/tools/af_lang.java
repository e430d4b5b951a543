package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class af_lang {

	static final String TAG = "af_lang";
	final static String DICT_URL = "http://sdk.norvinex.net/ws/generic/dictionary.php?sets=COMMON,SDK";
	
	// Instantiated with the main context
	final Context c;
	// ISO de la langue
	final String isoLang;
	// ISO du pays
	final String isoCountry;
	// Combinaison des deux
	final String LA_CO;
	// Dictionnaire telecharge
	JSONObject lang = null;
	// Dictionnaire par default
	JSONObject default_lang = null;
	
	class getRemoteDictAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			File internalFileDir = c.getFilesDir();
	        if (internalFileDir != null) {
	        	
	        	String content = af_Network.getRequest(DICT_URL + "&lang=" + LA_CO);
	        	if (content == null || content.equals("")) {
	        		return null;
	        	}
	        	File langf = new File(internalFileDir.getAbsolutePath() + "/af_lang_" + LA_CO + ".json");
	            try (FileWriter os = new FileWriter(langf)) {
					os.write(content);
					os.flush();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
	        }
	        
			return null;
		}
		
	}
	
	/*
	 * Base Private Constructor
	 */
	private af_lang (Context c) {
		this.c = c;
		// Recuper les default
		this.isoLang = Locale.getDefault().getLanguage().toLowerCase();
		this.isoCountry = Locale.getDefault().getCountry().toLowerCase();
		this.LA_CO = isoLang + "-" + isoCountry;
	}
	
	final String default_lang_string_en = "{"
	+ "\t\"NOTIFICATION\" : \"Notification\","
	+ "\t\"NOTIFICATIONS\" : \"Notifications\","
	+ "\t\"YOUHAVENOTIFICATIONS\" : \"You have new notifications\","
	+ "\t\"YOUHAVEXNOTIFICATIONS\" : \"You have %d new notifications\","
	+ "\t\"YOUDONOTHAVENOTIFICATIONS\" : \"You do not have new notifications\","
	+ "\t\"SENDFEEDBACK\" : \"Send feedback\","
	+ "\t\"POWEREDBY\" : \"powered by\","
	+ "\t\"CLOSE\" : \"Close\","
	+ "\t\"BACK\" : \"Back\","
	+ "\t\"VIEW\" : \"View\","
	+ "\t\"MORE\" : \"More\","
	+ "\t\"ALLREAD\" : \"Mark as Read\","
	+ "\t\"LOADING\" : \"Loading...\","
	+ "\t\"PROMPT_GO_TO_NORVINEX\" : \"Visit Norvinex.com?\","
	+ "\t\"SPONSORED\" : \"Promoted\"}";
	
	final String default_lang_string_fr = "{"
	+ "\t\"NOTIFICATION\" : \"Notification\","
	+ "\t\"NOTIFICATIONS\" : \"Notifications\","
	+ "\t\"YOUHAVENOTIFICATIONS\" : \"Vous avez des notifications\","
	+ "\t\"YOUHAVEXNOTIFICATIONS\" : \"Vous avez %d nouvelles notifications\","
	+ "\t\"YOUDONOTHAVENOTIFICATIONS\" : \"Vous n'avez pas de notifications\","
	+ "\t\"SENDFEEDBACK\" : \"Envoyer un Avis\","
	+ "\t\"POWEREDBY\" : \"propulsé par \","
	+ "\t\"CLOSE\" : \"Fermer\","
	+ "\t\"BACK\" : \"Retour\","
	+ "\t\"VIEW\" : \"Voir\","
	+ "\t\"MORE\" : \"Plus\","
	+ "\t\"ALLREAD\" : \"Tout lu\","
	+ "\t\"LOADING\" : \"Chargement...\","
	+ "\t\"PROMPT_GO_TO_NORVINEX\" : \"Ceci vous enverra vers Norvinex.com. Continuer?\","
	+ "\t\"SPONSORED\" : \"Sponsorisé\"}";
	
	/*
	 * Construit le dictionnaire par defaut a partir des chaines integrees
	 */
	private void buildAssetDict() {
		try {
			if (isoLang.equalsIgnoreCase("fr")) {
				default_lang = new JSONObject(default_lang_string_fr);
			} else {
				default_lang = new JSONObject(default_lang_string_en);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/*
	 * Construit un dictionnaire a partir d'un flux: is
	 */
	private JSONObject buildDict(InputStream is) {
		String content = null;
		try (InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				BufferedReader br = new BufferedReader(reader)) {

			content = new String();


			char[] tmp = new char[1024];
			int end;
			while ((end = br.read(tmp)) > 0) {
				content = content + String.copyValueOf(tmp, 0, end);
			}

			JSONObject j = new JSONObject(content);
			Iterator<String> i = j.keys();
			if (i.hasNext()) {
				return j.getJSONObject(i.next());
			}
			return null;

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;
	}
	
	  
	/*
	 * Tente de chercher un dictionnaire local a la langue utilisateur,
	 * renvoie false si ca echou.
	 */
	private boolean buildRemoteDict() {
		File internalFileDir = c.getFilesDir();
		if (internalFileDir != null) {
			try {
				File langf = new File(internalFileDir.getAbsolutePath() + "/af_lang_" + LA_CO + ".json");
				if (!langf.exists()) {
					return false;
				}
				lang = buildDict(new FileInputStream(langf));
				if (lang != null) {
					return true;
				} else {
					return false;
				}

			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
				return false;
			} catch (SecurityException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
		}
		return false;
	}
	
	/*
	 * Force la mise a jour depuis le serveur
	 */
	public void forceUpdate(String lang) {
		if (this.isoLang.equals(lang)) {
			instance.new getRemoteDictAsyncTask().execute((Void)null);
		}
	}
	
	/*
	 * Cherche le texte dans les differentes sources, si pas trouve, renvoie un par defaut
	 */
	public String getLocalizedString(String key) {
		if (default_lang == null) {
			buildAssetDict();
		}
		if (lang == null) {
			return default_lang.optString(key);
		}
		
		return lang.optString(key, default_lang.optString(key));
	}
	
	private static af_lang instance = null;
	
	public static af_lang getInstance(Context c) {
		if (instance == null) {
			instance = new af_lang(c);
			instance.buildAssetDict();
		}
		return instance;
	}
	
	public static void init(Context c) {
		if (instance == null) {
			instance = new af_lang(c);
			instance.buildAssetDict();
		}
		if (!instance.buildRemoteDict()) instance.new getRemoteDictAsyncTask().execute((Void)null);
	}
}
