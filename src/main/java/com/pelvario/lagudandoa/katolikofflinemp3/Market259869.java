/*
 * Opens this app's store page from a sublink string resource, choosing between the Amazon store,
 * an alternate market and the Play store according to MarketUtils checks. Each branch hands
 * MarketUtils an app-scheme link and a web fallback.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.widget.Toast;

/**
 * This class provides launching android markets with a single method.
 */
public class Market259869 {

    public void runIntent(final Context context) {

        String subLink = context.getApplicationContext().getResources().getString(R.string.Market259869_sublink);
        
        if (MarketUtils.isAmazonMarket()) {
        	
        	
        	String sku = MarketUtils.extractPackageName(subLink);
        	
        	// An empty package name shows a toast instead of opening a link.
        	if (sku.length() > 0) {
        	
            MarketUtils.openMarketLink(context, "amzn://apps/" + sku, "http://www.amazon.com/gp/mas/dl/" + sku);
            
            } else {
            
            	Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            
            }
        	
        } else if(MarketUtils.isAlternateMarket()){
        	
        	String url = MarketUtils.getAlternateMarketUrl(context, subLink);
        	
        	// A null or empty alternate URL does nothing, with no toast.
        	if(url != null && !url.equals("")){
        		
        	MarketUtils.openMarketLink(context, url, url);
        	
        }
        	
        } else {
        
            MarketUtils.openMarketLink(context, "market://" + subLink, (subLink.startsWith("details?") || subLink.startsWith("developer?") ? ("http://play.google.com/store/apps/" + subLink) : (subLink.startsWith("dev?") ? ("https://play.google.com/store/apps/" + subLink) : ("http://play.google.com/store/" + subLink))));
            
        }

    }

}
