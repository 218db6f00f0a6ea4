/*
 * Builds the option lists an order screen shows for an exchange and checks whether an account may
 * trade there. It is a lazily created singleton that extends OrderLookup. Both list builders
 * return a two-element List<Object> holding a List<String> of display names followed by the
 * selected index. Order types are filtered against the user's portfolio and detail maps, and
 * validity filters are read from the cache database, the user's market access and the market info.
 * Restriction flags come from the user's order map and market access, and every method reads
 * account data from the SLEnvironment user settings.
 */
package app.core;

import android.database.Cursor;

import app.core.db.DBController;

import com.gartador.stocktrader.ui.entity.SLMap;
import com.gartador.stocktrader.ui.utils.TermsConditionView;
import com.gartador.stocktrader.user.MarketInfo;
import com.gartador.stocktrader.user.SLEnvironment;
import com.gartador.stocktrader.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketListProvider extends OrderLookup {
	/**
	 * Created on first use, and only inside the synchronized getInstance, so concurrent first
	 * calls share one object.
	 */
	private static MarketListProvider instance2 = null;
	
	public static synchronized MarketListProvider getInstance() {

        if (instance2 == null) {
        	instance2 = new MarketListProvider();
        }
        return instance2;
    }

	@Override
    public List<Object> createOrderOptions(List<String> listMarkets,
    		int selectedMarketIndex, Trading.ConditionalOrderTab listMode, String exchange, UserInfo info, Trading.TradeSide side){
		List<String> marketNames = null;
		int index = selectedMarketIndex;
		
		// If listMarkets is null or selectedMarketIndex is past its end, selection stays empty and
		// the old index is reset by the loops below.
		String selection = "";
		if(listMarkets != null && selectedMarketIndex < listMarkets.size())
			selection = listMarkets.get(selectedMarketIndex);
		
		try{
			// The Basic tab on an exchange starting with "SGX" skips filtering and offers one
			// entry, the value for code "0", so the index always ends at 0 here. The exchange must
			// be non-null, since startsWith is called on it.
			if(listMode == Trading.ConditionalOrderTab.Basic && exchange.startsWith("SGX")){
				marketNames = new ArrayList<String>();
				marketNames.add(OrderLookup.getInstance().getOrderTypeValue("0", "","official"));
				
				if(index < marketNames.size()){
					// Each mismatch resets index to 0 and a match sets it to that name's position,
					// so the result is the selection's position or 0.
					for(String name : marketNames){
						if(name.equals(selection)){
							index = marketNames.indexOf(name);
							break;
						}
						else{
							index = 0;
							continue;
						}
					}
				}
				else{
					index = 0;
				}
				
				List<Object> objects = new ArrayList<Object>();
				objects.add(marketNames);
				objects.add(index);
				return objects;
			}
			
			// Only ids listed in the portfolio map for this exchange survive. Names of any other
			// ids are queued for removal.
			JSONArray marketArray = getFilteredOrderTypes("official", "B", exchange);
			List<String> marketsToRemove = new ArrayList<String>();
			List<String> optionNames = new ArrayList<String>();
			List<String> ubNames = info.getPortfolioMap().get(exchange);
			
			for(int i = 0;i < marketArray.length();i++){
				String id = marketArray.getJSONObject(i).getString("id");
				
				if(!ubNames.contains(id)){
					marketsToRemove.add(marketArray.getJSONObject(i).getString("name"));
				}
				else{
					// An id with an entry in the exchange's detail map is kept only if its parsed
					// type fits the trade side. It is dropped when the side is None, when the code
					// fails to parse (OrderTypeNone), for BuyOnly unless buying, and for SellOnly
					// unless selling. For example, a BuyOnly code with side Sell is removed.
					if(info.getDetailMap().get(exchange) != null && ((JSONObject)info.getDetailMap().get(exchange)).has(id)){
						Trading.OrderType type;
						try {
							type = Trading.OrderType.fromCode(((JSONObject)info.getDetailMap().get(exchange)).getString(id));
						} catch (Exception e) {
							type = Trading.OrderType.OrderTypeNone;
						}
						
						if(side == Trading.TradeSide.None || type == Trading.OrderType.OrderTypeNone || (type == Trading.OrderType.OrderTypeBuyOnly && side != Trading.TradeSide.Buy) || (type == Trading.OrderType.OrderTypeSellOnly && side != Trading.TradeSide.Sell)){
							marketsToRemove.add(marketArray.getJSONObject(i).getString("name"));
							continue;
						}
					}
					// On the STOP tab, exchanges listed as native stop exchanges must also pass
					// isStopOrderAllowed for this id.
					if(listMode == Trading.ConditionalOrderTab.STOP 
							&& SLEnvironment.getInstance().getUserSettings().getNativeStopExchanges().contains(exchange) 
							&& !isStopOrderAllowed(listMode, exchange, id) ){
						marketsToRemove.add(marketArray.getJSONObject(i).getString("name"));
					}
				}
			}
			
			// Names are rebuilt from the full array and then removed by name. removeAll drops
			// every occurrence, so two ids sharing a name are both removed if either was excluded.
			marketNames = new ArrayList<String>();

			for(int i = 0;i < marketArray.length();i++)
				marketNames.add(marketArray.getJSONObject(i).getString("name"));

			marketNames.removeAll(marketsToRemove);
			
			// This is the same reselection as above. For example, with names [A, B, C], selection
			// "B" and an old index of 1, the loop goes A to 0, then B to 1. An old index of 5
			// gives 0 even if "B" is present.
			if(index < marketNames.size()){
				for(String name : marketNames){
					if(name.equals(selection)){
						index = marketNames.indexOf(name);
						break;
					}
					else{
						index = 0;
						continue;
					}
				}
			}
			else{
				index = 0;
			}
			
		}catch(JSONException je){
			// Any JSON parse failure falls back to the single code "0" entry at index 0.
			marketNames = new ArrayList<String>();
			marketNames.add(OrderLookup.getInstance().getOrderTypeValue("0", "","official"));
			index = 0;
		}
		
		List<Object> objects = new ArrayList<Object>();
		objects.add(marketNames);
		objects.add(index);
		return objects;
	}

    @Override
    public List<Object> createOrderOptionsForSelection(Trading.ConditionalOrderTab listMode, String identity,
    		UserInfo info, String exchange, Integer type){
    	
    	// Outside the Basic tab, the filters come from the cache row for (exchange, identity). If
    	// there is none, the "DEFAULT" row is used, and if that is missing too, the user's market
    	// access list for the exchange.
    	List<String> filters = null;
    	Integer index = 0;

    	if (listMode == Trading.ConditionalOrderTab.Basic){
    		filters = new ArrayList<String>();
        	filters.add(LanguageManager.getInstance().translate("TOOLTIP_3_KEY_D"));
    	} else {
    		try{
        		Cursor c = DBController.getInstance().getCacheDatabase()
        				.rawQuery("SELECT col_3 FROM reserved_table_1 WHERE col_1 = ? AND col_2 = ?",
						new String[]{exchange, identity});

        		if(c != null){
					if (c.getCount() != 0) {
						c.moveToFirst();
						String string = c.getString(c.getColumnIndex("col_3"));

						// Only the first matching row is read, and its col_3 is treated as a
						// comma-separated list of filter codes.
						String[] split = string.split(",");
						filters = new ArrayList<>();

						for (int j = 0; j < split.length; j++) {
							filters.add(split[j]);

						}
					}
					c.close();
				}

        		// If this list is null, a later use of it throws, and the catch at the end returns
        		// the translated default entry.
        		List<String> userMarketFilters = info.getMarketAccess().get(exchange);
        		
        		if (filters == null) {

        			c = DBController.getInstance().getCacheDatabase()
        					.rawQuery("SELECT col_3 FROM reserved_table_1 WHERE col_1 = ? AND col_2 = ?",
									new String[]{"DEFAULT", identity});

        			if(c != null){
						if (c.getCount() != 0){
							c.moveToFirst();
							String string = c.getString(c.getColumnIndex("col_3"));

							String[] split = string.split(",");
							filters = new ArrayList<>();

							for (int j = 0; j < split.length; j++) {
								filters.add(split[j]);
							}
						}
						c.close();
					}

        			// update the filters with the user's market access
            		if(filters == null)
            			filters = new ArrayList<String>(userMarketFilters);

        		}
            		// The filters are intersected with the user's market access. When nothing is
            		// left, the list is replaced by the single code "0".
            		List<String> remove = new ArrayList<String>();
            		for (int i = 0; i < filters.size(); i++){
            			if (!userMarketFilters.contains(filters.get(i))) {
            				remove.add(filters.get(i));
            			}
            		}
            		filters.removeAll(remove);
            		if (filters.size() == 0){
            			filters.add("0");
            		}

           		 	// When the market info has its own filter list, that list's order is kept. For
           		 	// example, filters [4, 1] and market info [1, 2, 4] give [1, 4]. Without it,
           		 	// the codes are sorted as strings, so "10" comes before "4".
           		 	MarketInfo marketInfo = (MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange);
           		 	if(marketInfo != null && marketInfo.getFilters() != null){
           		 		ArrayList<String>optionsMarketInfo = new ArrayList<String>();
           		 		for(int i = 0;i<marketInfo.getFilters().size();i++){
           		 			if(filters.contains(marketInfo.getFilters().get(i)))
           		 				optionsMarketInfo.add(marketInfo.getFilters().get(i));
           		 		}
           		 		filters.clear();
           		 		filters = optionsMarketInfo;
           		 	}else{
           		 		Collections.sort(filters, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								return lhs.compareTo(rhs);
							}
           		 		});
           		 	}

            		// The codes are replaced in place by their display values.
            		for (int i = 0; i < filters.size(); i++){
                		filters.set(i, getValidityValue(filters.get(i), "official"));
                	}
            		
					// The caller's preferred index is used only when it is below the list size.
					// Otherwise the index stays 0.
					if(type < filters.size()) index = type;
				
        	} catch(Exception e){
				filters = new ArrayList<String>();
            	filters.add(LanguageManager.getInstance().translate("TOOLTIP_3_KEY_D"));
        	}
    	}
    	
		List<Object> objects = new ArrayList<Object>();
		objects.add(filters);
		objects.add(index);
		return objects;
    }
	
	@Override
	public boolean isTradableWith(String exchange, String refID){
		// The account is matched by user id, ignoring case. If none matches, the method returns
		// false.
		UserInfo info = null;
		
		for(UserInfo i : getAccounts()){
        	if (i.getUserId().equalsIgnoreCase(refID)) {
        		info = i;
        		break;
        	}
		}
		
		boolean canTrade = false;
		
		if (info != null){
			boolean tifRestricted = isTifRestricted(exchange, info);
			boolean stopRestricted = isStopRestricted(exchange, info);
			boolean conditionRestricted = isConditionRestricted(exchange, info);
			
			// getMarketInfoMap() must hold an entry for the exchange, or this cast-and-call throws.
			if(exchange.startsWith("SGX") && !((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange)).getHasDelay()){
				return false;
			}
			
			// On SGX, trading also needs at least one of the three restrictions. If there is none,
			// canTrade stays false.
			if (exchange.startsWith("SGX")){ // SGX can only be traded when TIF/stop/conditional orders are restricted
				if (tifRestricted || stopRestricted || conditionRestricted) {
					// Inside the SGX branch the startsWith test repeats, so the code here is
					// always SGX_ADV.
					String advCode = "US_ADV";
					
					if (exchange.startsWith("SGX")){
						advCode = "SGX_ADV";
					}else if (exchange.equals("HKG")){
						advCode = "HK_ADV";
					}else if(exchange.equals("NYS") || exchange.equals("NMS") || exchange.equals("ASE")){
						advCode = "US_ADV";
					}else{
						advCode = exchange+"_ADV";                    	
					}                     	
					
					if(TermsConditionView.isTermsRequired(advCode)){
						canTrade = false;
					}
					else{
						canTrade = true;
					}
				}
			}else if(((MarketInfo) SLEnvironment.getInstance().getUserSettings().getMarketInfoMap().get(exchange)).getHasDelay()){
				String advCode = "US_ADV";
				
				if (exchange.startsWith("SGX")){
					advCode = "SGX_ADV";
				}else if (exchange.equals("HKG")){
					advCode = "HK_ADV";
				}else if(exchange.equals("NYS") || exchange.equals("NMS") || exchange.equals("ASE")){
					advCode = "US_ADV";
				}else{
					advCode = exchange+"_ADV";                    	
				}                     	
				
				// Trading is allowed only when no terms acceptance is still required for that
				// code.
				if(TermsConditionView.isTermsRequired(advCode)){
					canTrade = false;
				}
				else{
					canTrade = true;
				}
			}
		}
		
		return canTrade;
	}
	
	@Override
	protected boolean isConditionRestricted(String exchange, UserInfo user){
		// An exchange with no order map entry counts as unrestricted. Otherwise the codes "12" and
		// "10" flag conditional orders.
		if (user.getOrderMap().get(exchange) != null) {
        	List<String> orderMap = user.getOrderMap().get(exchange);
        	
        	if (orderMap.contains("12")  || orderMap.contains("10")) {
        		return true;
        	}
        }
        return false;
	}
	
	@Override
	protected boolean isStopRestricted(String exchange, UserInfo user){
		// Code "3" in the exchange's order map list flags stop orders.
		if (user.getOrderMap().get(exchange) != null) {
        	List<String> orderMap = user.getOrderMap().get(exchange) ;
        	
        	if (orderMap.contains("3")) {
        		return true;
        	}
        }
        return false;
	}
	
	@Override
	protected boolean isTifRestricted(String exchange, UserInfo user){
		// This flag reads the market access list, not the order map. Codes "1", "4" or "9" flag
		// time-in-force restrictions.
		if (user.getMarketAccess().get(exchange) != null) {
        	List<String> marketAccess = user.getMarketAccess().get(exchange);
        	
        	if (marketAccess.contains("1") || marketAccess.contains("4") || marketAccess.contains("9")) {
        		return true;
        	}
        }
        return false;
	}
	
	@Override
	public List<UserInfo> getAccounts() {
		// A new ArrayList is returned, so callers can add or remove entries without changing the
		// settings' user list.
		List<UserInfo> listUB = new ArrayList<UserInfo>(SLEnvironment.getInstance().getUserSettings().getUsers());
		return listUB;
	}

	@Override
	public List<String> getExchangeCurrencies(String exchange) {
		boolean tifRestricted = false;
		boolean stopRestricted = false;
		boolean conditionRestricted = false;
		
		// Each flag becomes true if any user has that restriction. Once true, it is not
		// recomputed.
		for(UserInfo info : SLEnvironment.getInstance().getUserSettings().getUsers()){
			if(!tifRestricted)tifRestricted = isTifRestricted(exchange,info);
			if(!stopRestricted)stopRestricted = isStopRestricted(exchange, info);
			if(!conditionRestricted)conditionRestricted = isConditionRestricted(exchange, info);
		}
		
		List<String> listMarketFilter = new ArrayList<String>();
		
		try{
			// Label 0 always comes first, followed by labels 1, 2 and 3 for the time-in-force,
			// condition and stop flags, in that order. For example, one user with a time-in-force
			// restriction and another with a stop restriction give [label 0, label 1, label 3].
			listMarketFilter.add(Trading.ConditionalOrderTab.labelForValue(0));
			
			if (tifRestricted || conditionRestricted || stopRestricted){
				if(tifRestricted){
					listMarketFilter.add(Trading.ConditionalOrderTab.labelForValue(1));
				}
		
				if(conditionRestricted){
					listMarketFilter.add(Trading.ConditionalOrderTab.labelForValue(2));
				}
				
				if(stopRestricted){
					listMarketFilter.add(Trading.ConditionalOrderTab.labelForValue(3));
				}
			}
		} catch(Exception x){
			// A failure while building labels leaves an empty list rather than a partial one.
			listMarketFilter.clear();
		}
		return listMarketFilter;
	}

	@Override
	public List<SLMap> getPaymentMethods() {
		List<SLMap> objs = new ArrayList<SLMap>();
		
		// While isAnalyticsDisabled is set, every map entry is returned. Otherwise the entry with
		// id "1" is left out.
		if(Trading.isAnalyticsDisabled){
			objs.addAll(SLEnvironment.getInstance().getUserSettings().getMapList());
		}else{
			for(SLMap obj : SLEnvironment.getInstance().getUserSettings().getMapList()){
				if(obj.getId().equals("1")) continue;
				objs.add(obj);
			}
		}
		
		return objs;
	}
}
