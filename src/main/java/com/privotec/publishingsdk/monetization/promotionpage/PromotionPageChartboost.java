/*
 * Combines a promotion page and Chartboost behind one Source for the outer delegate, preferring
 * the promotion page and falling back to Chartboost per location. It becomes the alternate
 * delegate of both, so their load, failure and close events reach it before the outer delegate.
 * Per location, it tracks whether the promotion page has answered and whether it failed. Readiness
 * checks, show and Chartboost load events wait for that answer before Chartboost is used; with no
 * promotion page, every call goes to Chartboost.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionPageChartboost extends Source implements LocationInternalDelegate
{
    private ChartboostImpl mChartBoost;
    private PromotionPageImpl mPromotionPage;
    private Source mShownSource;
    private boolean mClosedByBackButton;

    // location -> whether the promotion page failed to load
    private Map<String, Boolean> mPromotionPageStatus = new HashMap<String, Boolean>();
    private LocationInternalDelegate mDelegate;

    /**
     * Locations for which the promotion page has reported loaded or failed since the last close;
     * until then Chartboost is held back for them.
     */
    private List<String> mPromotionPageReceivedResponse = new ArrayList<String>();

    /**
     * Marks every promotion page location as not failed and registers itself as alternate delegate
     * on both sources; chartBoost must not be null, while promotionPage may be.
     */
    public PromotionPageChartboost(PublishingSDKAppInfo appInfo, PromotionPageImpl promotionPage, ChartboostImpl chartBoost, LocationInternalDelegate delegate)
    {
        super(appInfo);
        mClosedByBackButton = false;

        mPromotionPage = promotionPage;
        if (null != mPromotionPage)
        {
            mPromotionPage.setAltDelegate(this);
            for (String location : mPromotionPage.getLocations())
            {
                mPromotionPageStatus.put(location, false);
            }
        }

        mChartBoost = chartBoost;
        mChartBoost.setAltDelegate(this);

        mDelegate = delegate;
    }

    @Override
    public boolean close()
    {
        boolean ans = false;

        // Closes only the source that show opened last; returns false when nothing is shown.
        if (null != mShownSource)
        {
            ans = mShownSource.close();
            mShownSource = null;
        }

        return ans;
    }

    @Override
    public void enable(boolean isEnabled)
    {
        // Enables only the promotion page when one exists, otherwise Chartboost.
        if (mPromotionPage != null)
        {
            mPromotionPage.enable(isEnabled);
        }
        else
        {
            mChartBoost.enable(isEnabled);
        }
    }

    @Override
    public boolean isClosedByBackButton()
    {
        return mClosedByBackButton;
    }

    @Override
    public boolean isLocationReady(String location)
    {
        // The page wins when ready; before the page has answered for this location, false is
        // returned without asking Chartboost.
        if (null != mPromotionPage)
        {
            if (mPromotionPage.isLocationReady(location))
            {
                return true;
            } else if (!mPromotionPageReceivedResponse.contains(location))
            {
                return false;
            }
        }

        return mChartBoost.isLocationReady(location);
    }

    @Override
    public void onClicked(String location, Object client)
    {
        mDelegate.onClicked(location, this);
    }

    @Override
    public void onClosed(String location, Object client)
    {
        // Clearing the answers makes later readiness checks and shows wait for the promotion
        // page's answer again.
        mPromotionPageReceivedResponse.clear();

        Source source = null;
        if (client instanceof Source)
        {
            source = (Source)client;
        }

        if (null != source)
        {
            mClosedByBackButton = source.isClosedByBackButton();
        }

        mDelegate.onClosed(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors errors, Object client)
    {
        // With a promotion page present, failures from any other client, Chartboost included, are
        // dropped.
        if (null == mPromotionPage)
        {
            mDelegate.onLocationFailed(location, errors, client);
        } else if (mPromotionPage == client)
        {
            // Recording the failure lets a later Chartboost load for this location be forwarded;
            // if Chartboost is already ready, the location is reported loaded at once.
            mPromotionPageReceivedResponse.add(location);
            mPromotionPageStatus.put(location, true);

            if (mChartBoost.isLocationReady(location))
            {
                mDelegate.onLocationLoaded(location, this);
            }
            else
            {
                mDelegate.onLocationFailed(location, errors, this);
            }
        }
    }

    @Override
    public void onLocationLoaded(String location, Object client)
    {
        if (null == mPromotionPage)
        {
            mDelegate.onLocationLoaded(location, client);
        }
        else if (mPromotionPage == client)
        {
            mPromotionPageReceivedResponse.add(location);
            mDelegate.onLocationLoaded(location, this);
        } else if (mChartBoost == client)
        {
            // Chartboost loads pass straight through for locations the promotion page does not
            // serve. For its locations they pass only after the page has answered and failed; a
            // missing status counts as failed.
            if (null != mPromotionPage && (null == mPromotionPage.getLocations() || !mPromotionPage.getLocations().contains(location)))
            {
                mDelegate.onLocationLoaded(location, this);
            } else if (mPromotionPageReceivedResponse.contains(location))
            {
                Boolean isPromoPageFailed = mPromotionPageStatus.get(location);
                if (null == isPromoPageFailed || isPromoPageFailed == true)
                {
                    mDelegate.onLocationLoaded(location, this);
                }
            }
        }
    }

    @Override
    public void onShowFailed(String location, Object client)
    {
        mDelegate.onShowFailed(location, this);
    }

    @Override
    public void onShown(String location, Object client)
    {
        mDelegate.onShown(location, this);
    }

    @Override
    public void setLocation(String location)
    {
        // Both sources get the location, so Chartboost can stand in if the page fails.
        if (null != mPromotionPage)
        {
            mPromotionPage.setLocation(location);
            mChartBoost.setLocation(location);
        }
        else
        {
            mChartBoost.setLocation(location);
        }
    }

    @Override
    public boolean show(String location)
    {
        boolean ans = true;

        mClosedByBackButton = false;
        if (null != mPromotionPage)
        {
            if (mPromotionPage.show(location))
            {
                mShownSource = mPromotionPage;
                return ans;
            }

            // When the page did not show and has not answered yet for this location, false is
            // returned without trying Chartboost.
            if (!mPromotionPageReceivedResponse.contains(location))
            {
                return false;
            }
        }

        ans = mChartBoost.show(location);
        if (ans)
        {
            mShownSource = mChartBoost;
        }

        return ans;
    }
}
