package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.widget.Toast;

/**
 * This class provides launching android markets with a single method.
 */
public class Market259869 {

    public void runIntent(final Context context) {

        // The store link is read from app resources, so it is the same for every caller.
        String setSubLink = context.getApplicationContext().getResources().getString(R.string.Market259869_sublink);
        
        if (MarketUtils.isAmazonMarket()) {
        	
        	
        	String sku = MarketUtils.extractPackageName(setSubLink);
        	
        	// An empty package name means the link could not be used on Amazon, so a toast is
        	// shown instead.
        	if (sku.length() > 0) {
        	
            MarketUtils.openMarketLink(context, "amzn://apps/" + sku, "http://www.amazon.com/gp/mas/dl/" + sku);
            
            } else {
            
            	Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            
            }
        	
        } else if(MarketUtils.isAlternateMarket()){
        	
        	String sku = MarketUtils.getAlternateMarketUrl(context, setSubLink);
        	
        	// A null or empty alternate URL opens nothing and shows no message.
        	if(sku != null && !sku.equals("")){
        		
        	MarketUtils.openMarketLink(context, sku, sku);
        	
        }
        	
        } else {
        
            MarketUtils.openMarketLink(context, "market://" + setSubLink, (setSubLink.startsWith("details?") || setSubLink.startsWith("developer?") ? ("http://play.google.com/store/apps/" + setSubLink) : (setSubLink.startsWith("dev?") ? ("https://play.google.com/store/apps/" + setSubLink) : ("http://play.google.com/store/" + setSubLink))));
            
        }

    }

}
