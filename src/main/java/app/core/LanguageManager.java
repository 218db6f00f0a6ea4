/*
 * Keeps the list of selectable languages and translates strings through a per-language map that is
 * loaded from an XML file on first use. The current language ID lives in SLEnvironment.
 * switchLanguage changes that ID and clears WatchListItem's caches, and translate looks up the map
 * for whichever ID is current. translateFor translates only for IDs found in a second list read at
 * construction.
 */
package app.core;

import android.content.res.Configuration;
import android.content.res.Resources;

import app.core.db.LocalSettingsStore;

import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.user.SLEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class LanguageManager{

	/**
	 * Entries are maps read with the keys id, file and name; each must have a non-null id, or the
	 * loops in switchLanguage and translate throw.
	 */
	private List<Map>			languages;
	/**
	 * Holds loaded translation maps by language ID; translate fills it lazily and nothing removes
	 * entries.
	 */
	private Map<String,Map> 	languageMaps = new HashMap<String,Map>();
	private List<String>		languageIds;

	private static LanguageManager instance = null;
	
	private LanguageManager(){
		languages = LocalSettingsStore.getInstance().getReservedEntries();
		languageIds = LocalSettingsStore.getInstance().getAllMenuIds();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; the two lists are read
	 * from LocalSettingsStore only at that point.
	 */
	public static synchronized LanguageManager getInstance(){
		if(instance == null){
			instance = new LanguageManager();
		}

		return instance;
	}
	
	public void syncLanguageWithConfig(){

		Resources activityRes = WatchListItem.getInstance().getActivity().getBaseContext().getResources();
		Configuration activityConf = activityRes.getConfiguration();

		Resources applicationRes = WatchListItem.getInstance().getActivity().getApplicationContext().getResources();
		Configuration applicationConf = applicationRes.getConfiguration();

		String currentLanguageId = SLEnvironment.getInstance().getCurrentLanguageID();
		// Locales are compared as language_country, so an ID such as en_US matches a locale with
		// language en and country US; a mismatch with either configuration writes the current ID
		// back to SLEnvironment.
		if( ! (currentLanguageId.equals(activityConf.locale.getLanguage() + "_" + activityConf.locale.getCountry()) && currentLanguageId.equals(applicationConf.locale.getLanguage() + "_" + applicationConf.locale.getCountry())) ){
			SLEnvironment.getInstance().setCurrentLanguageID(currentLanguageId);
		}
	}
	
	public boolean switchLanguage(String languageId){
		
		if(languageId == null) return false;
		
		boolean isLanguageIdExisted = false;
		for (Map map : languages) {
			String currentId = (String) map.get("id");
			
			if(currentId.equals(languageId)){
				isLanguageIdExisted = true;
				break;
			}
		}
		
		// Returns true only for a listed ID that differs from the current one; an unknown ID or
		// the current one leaves state and caches untouched.
		if(isLanguageIdExisted && (SLEnvironment.getInstance().getCurrentLanguageID() == null || !languageId.equals(SLEnvironment.getInstance().getCurrentLanguageID()) )){

			SLEnvironment.getInstance().setCurrentLanguageID(languageId);
			
			// clear caches manually
			WatchListItem.getInstance().getPrimaryCache().clear();
			WatchListItem.getInstance().getSecondaryCache().clear();
			
			return true;
		}
		else{
			return false;
		}
	}
	
	public String unescapeUnicode(String unicodeString)
	{		
		if(unicodeString != null && unicodeString.startsWith("\\u"))
		{
			return StringEscapeUtils.unescapeJava(unicodeString);
		}
		
		return unicodeString;
	}
	
	public String translate(String sourceString){
		Map map = languageMaps.get(SLEnvironment.getInstance().getCurrentLanguageID());
		
		if(map == null) {
			
			String xmlFileName = null;
			for (Map item : languages) {
				String currentId 	= (String) item.get("id");
				Object file 	= item.get("file");
				
				if(currentId.equals(SLEnvironment.getInstance().getCurrentLanguageID())){
					xmlFileName = (String) file;
					break;
				}
			}
			
			// When no entry or no readable map exists, the source is returned and nothing is
			// cached, so the next call tries to load again.
			if(xmlFileName == null) return sourceString;
			
			map = Utility.getInstance().readXmlMap(xmlFileName);
			
			if(map == null) return sourceString;
			
			languageMaps.put(SLEnvironment.getInstance().getCurrentLanguageID(), map);
			
		}
		
		String desString = (String) map.get(sourceString);
		
		desString = unescapeUnicode(desString);

		// A key missing from the map yields null, so the source string is the fallback.
		return desString == null ? sourceString : desString;
	}

	public String translateFor(String sourceString, String brokerSourceId){
		if (languageIds.contains(brokerSourceId)){
			return translate(sourceString);
		} else {
			return sourceString;
		}
	}
	
	public List<SLMap> getLanguageList(){
		List<SLMap> list = new ArrayList<SLMap>();
		
		for (Map map : languages) {
			list.add(new SLMap( map.get("id"), map.get("name") ));
		}
		
		return list;
	}
}
