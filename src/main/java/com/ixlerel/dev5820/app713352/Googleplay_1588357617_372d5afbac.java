/*
 * Opens the store page named by a string resource, building the link for whichever store
 * MarketUtils reports: an Amazon app link from the extracted app id, a custom market link, or
 * otherwise a Google Play market URI with a web address. Each link that is opened is logged as a
 * "Market" analytics event.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1588357617_372d5afbac
{
	public void runIntent(Context context)
	{	
		final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1588357617_372d5afbac_sublink);
		String uri, urlStr;
		
		if (MarketUtils.isAmazonMarket())
		{
			String id = MarketUtils.extractAppId(sublink);
	        
			// An empty app id opens nothing and shows a short toast instead.
			if (id.length() > 0)
			{
				uri = "amzn://apps/" + id;
				urlStr = "http://www.amazon.com/gp/mas/dl/" + id;
		
				MarketUtils.openLink(context, uri, urlStr);
				
				AnalyticsTracker.trackEvent("Market", uri, null);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isCustomMarket())
		{
			String link = MarketUtils.getCustomMarketLink(context, sublink);
			
			// A null or empty custom link does nothing, with no toast.
			if (link != null && !link.equals(""))
			{
		        MarketUtils.openLink(context, link, link);
		        AnalyticsTracker.trackEvent("Market", link, null);
			}
		}
		else
		{
	        // The web address gets apps/ inserted for details? and developer? sublinks, while a
	        // dev? sublink switches it to the https apps/ prefix; any other sublink follows the
	        // plain store prefix.
	        uri = "market://" + sublink;
	        urlStr = "http://play.google.com/store/";
	        if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				urlStr += "apps/";
			}
			else if (sublink.startsWith("dev?"))
			{
				urlStr = "https://play.google.com/store/apps/";
			}
	        urlStr += sublink;
	        
	    	MarketUtils.openLink(context, uri, urlStr);
	    	
	    	AnalyticsTracker.trackEvent("Market", uri, null);
		}
	}
	
	
}
