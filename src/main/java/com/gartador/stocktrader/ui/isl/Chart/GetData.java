/*
 * Fetches gzip-compressed price history over HTTP (get, which inflates through decompress) and
 * turns the CSV text into per-row maps (parseData). Those maps feed getThreeYearDataList, which
 * cuts look-back ranges, and the volume moving averages, computed with the TA-Lib Core.
 * loadTechSetting separately reads chart indicator settings from two database tables into the
 * public fields, which callers read afterwards. The Core instance is static and shared by every
 * GetData.
 */
package com.gartador.stocktrader.ui.isl.Chart;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.util.SparseArray;

import com.tictactec.ta.lib.Core;
import com.tictactec.ta.lib.MInteger;

import app.core.db.DBController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetData {
	private static Core core = new Core();

	/**
	 * Filled by loadTechSetting with one header title per section index, aligned with
	 * tableTechPlotNumberOfRow.
	 */
	public ArrayList<String> tableTechHeaderTitle;
	public ArrayList<Integer> tableTechPlotNumberOfRow;
	/**
	 * Keyed by SLTechPlotSetting.plotKey; created once and reused across loadTechSetting calls, so
	 * earlier entries stay unless a reload writes the same key.
	 */
	public Map<Integer,SLTechPlotSetting> techSettingProperty;

	/**
	 * One more than the highest section value in chart_tech_section, so sections are taken as
	 * numbered from 0; stays 0 when the table is empty or the read fails.
	 */
	public  int tableTechPlotNumberOfSection = 0;

	/**
	 * Inflates gzip bytes into a string 32 bytes at a time; content that is not gzip makes the
	 * constructor or read throw IOException.
	 */
	public String decompress(byte[] content) throws IOException{
		ByteArrayInputStream inStream = new ByteArrayInputStream(content) ;
		GZIPInputStream zipStream = new GZIPInputStream(inStream, 32);
		StringBuilder sb = new StringBuilder();

		byte[] buf = new byte[32];
		int len;
		while ((len = zipStream.read(buf)) != -1) {
			sb.append(new String(buf, 0, len));
		}
	    zipStream.close();
	    inStream.close();
	    return sb.toString();
	}
	
	/**
	 * Any request or inflate failure is printed and yields "", which parseData treats as no data
	 * and answers with null.
	 */
	public String get(String symbol,int timeFrame,int delay){
		String response = "";
		try {
			HttpClient client = new DefaultHttpClient();
			String getUrl = System.getProperty("broker.baseUrl", "https://quotes.example") + "/hdata.php?symbol="
					+ symbol + "&ftype=" + timeFrame+"&delay="+delay;
			HttpGet get = new HttpGet(getUrl);
			
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				// the response body is gzip-compressed
				response =decompress(EntityUtils.toByteArray(resEntityGet));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	// Splits the data into ranges ending at the latest entry: one, three, six months, one year and all of it.
	@SuppressWarnings("unchecked")
	public SparseArray<List<Object>> getThreeYearDataList(List<Object> mDataList){
		if(mDataList==null) return new SparseArray<List<Object>> ();

		// The list must be non-empty and in time order, because its last entry is taken as the
		// latest point for every range.
		Date todayDate = (Date) ((Map<String, Object>) mDataList.get(
				mDataList.size() - 1)).get("Time");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy,MM,dd");
		String[] todayDateStr = sdf.format(todayDate).split(",");
		int yeay = Integer.valueOf(todayDateStr[0]);
		int moth = Integer.valueOf(todayDateStr[1]);
		int date = Integer.valueOf(todayDateStr[2]);
		int oneYear=0, sixMonth=0, threeMonth=0, oneMonth=0;
		int count = mDataList.size();
		for (int i = 0; i < count; i++) {
			Object itemObj = mDataList.get(i);
			Map<String, Object> itemMap = (Map<String, Object>) itemObj;
			Date date1 = (Date) itemMap.get("Time");
			String[] date1Str = sdf.format(date1).split(",");
			int yeay1 = Integer.valueOf(date1Str[0]);
			int moth1 = Integer.valueOf(date1Str[1]);
			int date2 = Integer.valueOf(date1Str[2]);
			// Distance in whole calendar months. If the latest entry is on day 15 and an entry
			// lies three months earlier on day 20, diff is 3 but 20 > 15, so it is not yet three
			// months back; on day 10 it would be, and threeMonth moves to its index.
			int diff = (yeay - yeay1) * 12 + (moth - moth1);
			// In the boundary month the day must also not pass the latest day. Each cut-off keeps the highest
			// index that meets it, and its range starts there; with no match it stays 0 and the
			// range is the whole list.
			if (diff > 12 || (diff == 12 && date2<=date)) {
				oneYear = i;
			} 
			if (diff > 6 || (diff == 6 && date2<=date)) {
				sixMonth = i;
			} 
			if (diff > 3 || (diff == 3 && date2<=date)) {
				threeMonth = i;
			} 
			if (diff > 1 || (diff == 1 && date2<=date)) {
				oneMonth = i;
			} 
		}

		SparseArray<List<Object>> datas = new SparseArray<List<Object>> ();
		// Each range is copied into a new ArrayList, so the results do not change if the source
		// list does; the ThreeYear entry is the whole list, whatever span it covers.
		datas.put(fType.OneMonth, new ArrayList<Object>(mDataList.subList(oneMonth, mDataList.size())));
		datas.put(fType.ThreeMonth, new ArrayList<Object>(mDataList.subList(threeMonth, mDataList.size())));
		datas.put(fType.SixMonth, new ArrayList<Object>(mDataList.subList(sixMonth, mDataList.size())));
		datas.put(fType.OneYear, new ArrayList<Object>(mDataList.subList(oneYear, mDataList.size())));
		datas.put(fType.ThreeYear, new ArrayList<Object>(mDataList));
		return datas;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("UseValueOf")
	public Map<String, Object> getVEMAForData(List<Object> mDataList, List<String> parameters) {
		// The period comes from the first parameter string; a non-numeric value throws
		// NumberFormatException.
		int emaPeriod = Integer.valueOf(parameters.get(0));
		float[] volumeClose = new float[mDataList.size()];
		for (int i = 0; i < mDataList.size(); i++) {
			Object objData = mDataList.get(i);
			// Volume is stored as a long by parseData and reaches float through its string form.
			volumeClose[i] = Float.valueOf(((Map<String, Object>) objData).get("Volume").toString());
		}
		MInteger startIndex = new MInteger();
		MInteger lengthValue = new MInteger();
		double[] outRealData = new double[mDataList.size()];
		// TA-Lib writes outputs from index 0 and reports in startIndex which input they begin at.
		// With period 10 and 30 rows, the lookback is 9, giving Begin Index 9 and NBE 21.
		core.ema(0, mDataList.size() - 1, volumeClose, emaPeriod,
				startIndex, lengthValue, outRealData);
		List<Object> valueData = new ArrayList<Object>();
		// Only the first NBE slots of outRealData hold results; the rest are unused.
		for (int k = 0; k < lengthValue.value; k++) {
			valueData.add(new Double(outRealData[k]));
		}
		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("Begin Index", startIndex.value);
		returnData.put("NBE", lengthValue.value);
		returnData.put("Data List", valueData);
		return returnData;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("UseValueOf")
	public Map<String, Object> getVSMAForData(List<Object> mDataList, List<String> parameters) {
		// Same flow as getVEMAForData but with a simple average. With period 5 and 20 rows, Begin
		// Index is 4 and NBE is 16.
		int smaPeriod = Integer.valueOf(parameters.get(0));
		float[] volumeClose = new float[mDataList.size()];
		for (int i = 0; i < mDataList.size(); i++) {
			Object objData = mDataList.get(i);
			volumeClose[i] = Float.valueOf(((Map<String, Object>) objData).get("Volume").toString());
		}
		MInteger startIndex = new MInteger();
		MInteger lengthValue = new MInteger();
		double[] outRealData = new double[mDataList.size()];
		core.sma(0, mDataList.size() - 1, volumeClose, smaPeriod,
				startIndex, lengthValue, outRealData);
		List<Object> valueData = new ArrayList<Object>();
		for (int k = 0; k < lengthValue.value; k++) {
			valueData.add(new Double(outRealData[k]));
		}
		Map<String, Object> returnData = new HashMap<String, Object>();
		returnData.put("Begin Index", startIndex.value);
		returnData.put("NBE", lengthValue.value);
		returnData.put("Data List", valueData);
		return returnData;
	}
	
	public void loadTechSetting(){
		// Reset first so that a missing or unreadable table leaves zero sections.
		tableTechPlotNumberOfSection=0;
		Cursor secCursor = DBController.getInstance().rawQuery("SELECT MAX(section) AS COUNT FROM chart_tech_section");
		if (secCursor != null && secCursor.getCount()>0) {
			secCursor.moveToFirst();
			try {
				if (!secCursor.isNull(secCursor.getColumnIndex("COUNT")))
					tableTechPlotNumberOfSection = 1 + secCursor.getInt(secCursor.getColumnIndex("COUNT"));
			} catch (Exception e) {
				tableTechPlotNumberOfSection = 0;
			}
		}
		if(secCursor!=null){secCursor.close();secCursor=null;}
		// Both lists are rebuilt on each call and get exactly one entry per section, with 0 and ""
		// when the section row is missing, so position i always matches section i.
		tableTechPlotNumberOfRow = new ArrayList<Integer> ();
		tableTechHeaderTitle = new ArrayList<String> ();
		if(techSettingProperty==null) techSettingProperty = new HashMap<Integer,SLTechPlotSetting>();
		for (int i=0; i<tableTechPlotNumberOfSection; i++){
			secCursor = DBController.getInstance().rawQueryWithArgs("SELECT num, name FROM chart_tech_section where section = ?", new String[] { String.valueOf(i) });  
			if (secCursor != null && secCursor.getCount()>0) {
				secCursor.moveToFirst();
				try {
					tableTechPlotNumberOfRow.add(secCursor.getInt(secCursor.getColumnIndex("num")));					
					tableTechHeaderTitle.add(secCursor.getString(secCursor.getColumnIndexOrThrow("name")));
				} catch (Exception e) {
					tableTechPlotNumberOfRow.add(0);
					tableTechHeaderTitle.add("");
				}	
			}else{
				tableTechPlotNumberOfRow.add(0);
				tableTechHeaderTitle.add("");
			}
			if(secCursor!=null){secCursor.close();secCursor=null;}
			
			for (int j=0; j<Integer.valueOf(tableTechPlotNumberOfRow.get(i).toString()); j++){
				// Rows of chart_tech are keyed by the text "section-row"; section 1 row 2 is
				// looked up as "1-2".
				secCursor = DBController.getInstance().rawQueryWithArgs("SELECT * FROM chart_tech WHERE id=?", new String[] { String.valueOf(i)+'-'+String.valueOf(j) });  
				if (secCursor != null && secCursor.getCount()>0) {
					secCursor.moveToFirst();
					SLTechPlotSetting tps = new SLTechPlotSetting();
					// Section 0 holds the main plots; any later section is marked as an indicator.
					if(i>0) tps.isIndicator = true;
					// Section 1 row 2 gives key 102; keys stay distinct only while a section has
					// fewer than 100 rows.
					tps.plotKey = i*100+j;
					tps.techType = secCursor.getString(secCursor.getColumnIndex("type"));
					tps.mainTitle = secCursor.getString(secCursor.getColumnIndex("title"));
					
					// Up to three slider slots per row; a slot is kept only when its max is
					// positive, and its period starts equal to its init value. The four lists stay
					// parallel.
					for(int k=1; k<=3; k++){
						if( secCursor.getInt(secCursor.getColumnIndex("sl_"+k+"_max")) > 0){
							tps.titleList.add(secCursor.getString(secCursor.getColumnIndex("sl_"+k+"_title")));
							tps.initList.add(secCursor.getInt(secCursor.getColumnIndex("sl_"+k+"_init")));
							tps.maxList.add(secCursor.getInt(secCursor.getColumnIndex("sl_"+k+"_max")));
							tps.periodList.add(secCursor.getInt(secCursor.getColumnIndex("sl_"+k+"_init")));
						}
					}
					techSettingProperty.put(tps.plotKey,tps);
				}
				if(secCursor!=null) secCursor.close();
			}
		}
		if(secCursor!=null) secCursor.close();
	}

	@SuppressLint("SimpleDateFormat")
	public List<Object> parseData(String Source, final int frameType) {
		List<Object> mDataList = new ArrayList<Object>();
		// The text must have a header line plus at least one data line, else null is returned.
		// Each data line holds date, open, high, low, last and volume, separated by commas.
		String[] sourceStrArray = Source.split("\n");

		if (sourceStrArray.length<=1) return null;

		Map<String, Object> map;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

		String compareStr="";

		// the first line is a header
		for (int i = 1; i < sourceStrArray.length; i++) {
			map = new HashMap<String, Object>();
			String[] sourceStrs = sourceStrArray[i].split(",");
			String dateStr = sourceStrs[0].toString();
			
			try {
				// OneDay and OneWeek rows carry a time of day. For these, "Start" marks the first
				// row whose day-of-month digits differ from the previous row's. Otherwise it marks
				// a change in the month digits, so days 03, 03, 04 flag the first and third rows.
				if(frameType == fType.OneDay || frameType == fType.OneWeek){
					map.put("Time", sdf.parse(dateStr));
					if (!dateStr.substring(8, 10).equals(compareStr)) {
						map.put("Start", true);
						compareStr = dateStr.substring(8, 10);
					}					
				}else{
					map.put("Time", sdf1.parse(dateStr));
					if (!dateStr.substring(5, 7).equals(compareStr)) {
						map.put("Start", true);
						compareStr = dateStr.substring(5, 7);
					}
				}
			} catch (ParseException e) {
				// One unparseable date discards the whole result; a bad number is not caught here
				// and throws NumberFormatException to the caller.
				e.printStackTrace();
				return null;
			}
			map.put("Open Price", Float.valueOf(sourceStrs[1]));
			map.put("High Price", Float.valueOf(sourceStrs[2]));
			map.put("Low Price", Float.valueOf(sourceStrs[3]));
			map.put("Last Price", Float.valueOf(sourceStrs[4]));
			// Parsed as double and then truncated, so "1234.7" is stored as 1234.
			map.put("Volume", (long) Double.parseDouble(sourceStrs[5]));
			mDataList.add(map);
		}

		return mDataList;
	}
	
	/**
	 * One chart_tech row as loaded by loadTechSetting. It is an inner class, so it is created with
	 * a GetData instance as its enclosing object.
	 */
	public class SLTechPlotSetting{
		public boolean isIndicator;
		public int plotKey;
		public String		techType="";
		public String		mainTitle=""; 
		public List<String>		titleList= new  ArrayList<String>();
		public List<Integer>	initList= new  ArrayList<Integer>();
		public List<Integer>	maxList= new  ArrayList<Integer>();
		public List<Integer>	periodList= new  ArrayList<Integer>();
	}
}
