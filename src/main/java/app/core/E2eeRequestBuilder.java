/*
 * Turns the server's E2EE handshake JSON, with fields CD, PK, RN, HA and SID, into POST parameters
 * for a login or a PIN change. Each method reads those fields and uses the CD date to choose
 * between two modes. In strict mode the secret is sent only encrypted, and any missing field or
 * client error yields null. In lenient mode encryption is tried only when HA, SID, PK and RN are
 * all present, and the plain secret is sent alongside. AxMxE2EEClient does the encryption, and its
 * return code decides between an empty encrypted value, an error, or success.
 */
package app.core;

import com.galtenex.e2eea.client.AxMxE2EEClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the E2EE request parameters for login and PIN change.
 */
public class E2eeRequestBuilder {


	/**
	 * Returns null in strict mode when a field is missing or encryption fails, and in lenient mode
	 * when encryption throws or the client reports a non-zero code other than an invalid PIN;
	 * parsedE2eeResponse must be non-null, since only JSONException is caught.
	 * secPwdnameFromResData is the key under which the plain password goes, and it is blank in
	 * strict mode.
	 */
	public static HashMap<String,String> buildLoginParams(String loginPasswordText, String secPwdnameFromResData, JSONObject parsedE2eeResponse){
		HashMap<String, String> postParameters = new HashMap<String, String>();

		String strCertificateDate = "",	strModulus = "", strSessionID = "", strHashAlg = "", strRandom ="" ;
		
		try{
			// A field that is absent or JSON null reads as an empty string, and every later check
			// treats empty as missing.
			if (!parsedE2eeResponse.has("CD") || parsedE2eeResponse.isNull("CD")){ strCertificateDate = "" ; }else{ strCertificateDate = parsedE2eeResponse.getString("CD"); }
			if (!parsedE2eeResponse.has("PK") || parsedE2eeResponse.isNull("PK")){ strModulus = "" ; 		}else{  strModulus = parsedE2eeResponse.getString("PK"); }
			strSessionID = ""; strHashAlg = ""; strRandom = "";
			if (!parsedE2eeResponse.has("RN") || parsedE2eeResponse.isNull("RN"))
				strRandom = "";
			else
				strRandom = parsedE2eeResponse.getString("RN");

			if (!parsedE2eeResponse.has("HA") || parsedE2eeResponse.isNull("HA"))
				strHashAlg = ""; 
			else
				strHashAlg = parsedE2eeResponse.getString("HA");

			if (!parsedE2eeResponse.has("SID") || parsedE2eeResponse.isNull("SID"))
				strSessionID = "";
			else
				strSessionID = parsedE2eeResponse.getString("SID");
		}
		catch (JSONException je) {
			// keep the values read so far, but skip the date check and drop the session id
			strCertificateDate = strSessionID = "";
		}

		boolean UseAES256 = false ; 
		// The date check runs only with a non-empty CD; without one the method stays in lenient
		// mode.
		if (strCertificateDate.length() > 0){
			DateFormat sdfCertificateDate = new SimpleDateFormat("yyyyMMdd");
			Date certificateDate, currentDate = null;
			try {
				certificateDate = sdfCertificateDate.parse(strCertificateDate);
				// Formatting today and parsing it back drops the time of day, so after() compares
				// whole days: a CD equal to today keeps lenient mode, and any earlier day switches
				// to strict mode.
				currentDate = sdfCertificateDate.parse(sdfCertificateDate.format(new Date()));
				if (currentDate.after(certificateDate))
					UseAES256 = true;
			} catch (ParseException e) {          
			    // An unparseable CD forces strict mode and clears the session ID, so the check
			    // below always returns null for it.
			    UseAES256 = true;
			    strSessionID = "";
			  }
			  
		}
          
		
          // In strict mode HA, RN, SID and PK must all be non-empty, or the method returns null
          // before any client is created.
          if(UseAES256 &&
                (strHashAlg.length() == 0 || strRandom.length() == 0 || strSessionID.length() == 0 || strModulus.length() == 0)
                ) {
              return null;
          }
          
              if(UseAES256) {
            	  
            	  if (strHashAlg.length() == 0 || strSessionID.length() == 0  || strModulus.length() == 0 || strRandom.length() == 0 ) 
            		  return null;
      		   	   
            	  String encryptData = "";
		      	   
	     		 int ret = 0;
                	       AxMxE2EEClient clientE2EE = new AxMxE2EEClient();
	
	     		try {
	     			byte aes = 0;
                    // The hash name is mapped to a byte code for the client by case-sensitive
                    // equals; SHA1, SHA224, SHA256 and SHA384 get their own codes, and any other
                    // name, lowercase spellings included, falls to 22.
                    if (strHashAlg.equals("SHA1"))
                        aes = 18;
                    else if (strHashAlg.equals("SHA256"))
                        aes = 20;
                    else if (strHashAlg.equals("SHA224"))
                        aes = 19;
                    else if (strHashAlg.equals("SHA384"))
                        aes = 21;
                    else
                        aes = 22;

	     			encryptData = clientE2EE.encryptForLogin(aes,strSessionID,loginPasswordText,strModulus,strRandom);
	
	     			ret = clientE2EE.getRetCode();
	     			// An invalid-PIN code is not an error here: the parameters are still built
	     			// with an empty E2E_PWD, whereas any other non-zero code jumps to the catch
	     			// and returns null.
	     			if (clientE2EE.isInvalidPin(ret)) {
	     				encryptData = "";
	     			} else if (ret != 0) {
	     				throw new Exception();
	     			}

                    // In strict mode the password field is present but blank, so the password
                    // travels only inside E2E_PWD.
                    postParameters.put(secPwdnameFromResData, "");
                    postParameters.put("E2E_PWD", encryptData);
                    postParameters.put("E2E_SID", strSessionID);
                    postParameters.put("E2E_PK", strModulus);
                    postParameters.put("E2E_RN", strRandom);


	     		} catch (Exception e) {
	     			return null;
	     		}
  	   
             } else {

                 String encryptData = "";
                 // Lenient mode encrypts only when all four fields are present; otherwise the
                 // session ID is cleared and E2E_PWD stays empty. A JSONException above also leads
                 // here, because it blanks SID and skips the date check.
                 if (strHashAlg.length() > 0 && strSessionID.length() > 0  && strModulus.length() > 0 && strRandom.length() > 0 ){

                     int ret = 0;
                     AxMxE2EEClient clientE2EE = new AxMxE2EEClient();

                     try {
								byte aes = 0;
								if (strHashAlg.equals("SHA1"))
									aes = 18;
								else if (strHashAlg.equals("SHA256"))
									aes = 20;
								else if (strHashAlg.equals("SHA224"))
									aes = 19;
								else if (strHashAlg.equals("SHA384"))
									aes = 21;
								else
									aes = 22;

								encryptData = clientE2EE.encryptForLogin(aes,strSessionID,loginPasswordText,strModulus,strRandom);

	     			ret = clientE2EE.getRetCode();
	     			if (clientE2EE.isInvalidPin(ret)) {
	     				encryptData = "";
	     			} else if (ret != 0) {
	     				throw new Exception();
	     			}
	     		} catch (Exception e) {
					 return null;
	     		}
	     	}
	     	else {
	     		strSessionID = "";
	     		encryptData = "";
	     	}

                // Unlike strict mode, the plain password is always included here, next to whatever
                // E2E_PWD holds, including an empty value.
                postParameters.put(secPwdnameFromResData, loginPasswordText);
                postParameters.put("E2E_PWD", encryptData);
                postParameters.put("E2E_SID", strSessionID);
                postParameters.put("E2E_PK", strModulus);
                postParameters.put("E2E_RN", strRandom);
	     }
    
     return postParameters;
    }
          
    /**
     * Follows the same flow and null rules as buildLoginParams, but passes both PINs to
     * encryptForChangePin and uses opin and npin as the plain keys.
     */
    public static HashMap<String,String> buildChangePinParams(String oldPin, String newPin, JSONObject parsedE2eeResponse){
		HashMap<String, String> postParameters = new HashMap<String, String>();

		String strCertificateDate = "",	strModulus = "", strSessionID = "", strHashAlg = "", strRandom ="" ;
		
		try{
			if (!parsedE2eeResponse.has("CD") || parsedE2eeResponse.isNull("CD")){ strCertificateDate = "" ; }else{ strCertificateDate = parsedE2eeResponse.getString("CD"); }
			if (!parsedE2eeResponse.has("PK") || parsedE2eeResponse.isNull("PK")){ strModulus = "" ; 		}else{  strModulus = parsedE2eeResponse.getString("PK"); }
			strSessionID = ""; strHashAlg = ""; strRandom = "";
			if (!parsedE2eeResponse.has("RN") || parsedE2eeResponse.isNull("RN"))
				strRandom = "";
			else
				strRandom = parsedE2eeResponse.getString("RN");

			if (!parsedE2eeResponse.has("HA") || parsedE2eeResponse.isNull("HA"))
				strHashAlg = ""; 
			else
				strHashAlg = parsedE2eeResponse.getString("HA");

			if (!parsedE2eeResponse.has("SID") || parsedE2eeResponse.isNull("SID"))
				strSessionID = "";
			else
				strSessionID = parsedE2eeResponse.getString("SID");
		}
		catch (JSONException je) {
			// keep the values read so far, but skip the date check and drop the session id
			strCertificateDate = strSessionID = "";
		}

		boolean UseAES256 = false ; 
		if (strCertificateDate.length() > 0){
			DateFormat sdfCertificateDate = new SimpleDateFormat("yyyyMMdd");
			Date certificateDate, currentDate = null;
			try {
				certificateDate = sdfCertificateDate.parse(strCertificateDate);
				currentDate = sdfCertificateDate.parse(sdfCertificateDate.format(new Date()));
				if (currentDate.after(certificateDate))
					UseAES256 = true;
			} catch (ParseException e) {          
			    UseAES256 = true;
			    strSessionID = "";
			  }
			  
		}
          
		
          if(UseAES256) {
        	  
        	  if (strHashAlg.length() == 0 || strSessionID.length() == 0  || strModulus.length() == 0 || strRandom.length() == 0 ) 
        		  return null;
        	  String encryptData = "";
	      	     
        	  AxMxE2EEClient clientE2EE = new AxMxE2EEClient();

	     		try {
	     			byte aes = 0;
                    if (strHashAlg.equals("SHA1"))
                        aes = 18;
                    else if (strHashAlg.equals("SHA256"))
                        aes = 20;
                    else if (strHashAlg.equals("SHA224"))
                        aes = 19;
                    else if (strHashAlg.equals("SHA384"))
                        aes = 21;
                    else
                        aes = 22;


	     			// newPin comes before oldPin in this call's arguments.
	     			encryptData = clientE2EE.encryptForChangePin(aes,strSessionID,newPin, oldPin, strModulus,strRandom);

	     			int ret = clientE2EE.getRetCode();
	     			if (clientE2EE.isInvalidPin(ret)) {
	     				encryptData = "";
	     			} else if (ret != 0) {
	     				throw new Exception();
	     			}

                    // In strict mode opin and npin are present but blank.
                    postParameters.put("opin", "");
                    postParameters.put("npin", "");
                    postParameters.put("E2E_PWD", encryptData);
                    postParameters.put("E2E_SID", strSessionID);
                    postParameters.put("E2E_PK", strModulus);
                    postParameters.put("E2E_RN", strRandom);

	     		} catch (Exception e) {
	     			return null;
	     		}
	     		return  postParameters;
  	   
             } else {

                 String encryptData = "";

                 if (strHashAlg.length() > 0 && strSessionID.length() > 0  && strModulus.length() > 0 && strRandom.length() > 0 ){

                     AxMxE2EEClient clientE2EE = new AxMxE2EEClient();

                     try {
	     		
	     			byte aes = 0;
	     			if (strHashAlg.equals("SHA1"))
	     				aes = 18;
					else if (strHashAlg.equals("SHA256"))
	     				aes = 20;
					else if (strHashAlg.equals("SHA224"))
	     				aes = 19;
					else if (strHashAlg.equals("SHA384"))
	     				aes = 21;
					else
	     				aes = 22;


					encryptData = clientE2EE.encryptForChangePin(aes,strSessionID,newPin, oldPin, strModulus,strRandom);

					int ret = clientE2EE.getRetCode();
					if (clientE2EE.isInvalidPin(ret)) {
						encryptData = "";
					} else if (ret != 0) {
						throw new Exception();
					}
				} catch (Exception e) {
					return null;
				}
					 }
                 else {
	     		strSessionID = "";
	     		encryptData = "";
	     	}

                // Lenient mode sends both PINs in plain form alongside E2E_PWD, even when E2E_PWD
                // is empty.
                postParameters.put("opin", oldPin);
                postParameters.put("npin", newPin);
                postParameters.put("E2E_PWD", encryptData);
                postParameters.put("E2E_SID", strSessionID);
                postParameters.put("E2E_PK", strModulus);
                postParameters.put("E2E_RN", strRandom);

                         }

     return postParameters;
    }
          
 

}
