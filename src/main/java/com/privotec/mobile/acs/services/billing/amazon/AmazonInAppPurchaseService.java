/*
 * Connects the app's purchase logic to the Amazon in-app purchasing SDK. An inner observer
 * registered with PurchasingManager receives each SDK callback and hands the response to an
 * AsyncTask, whose background step updates the price maps, current user and purchase state
 * inherited from the base class. A user id request is sent when the SDK becomes available or the
 * activity resumes. A successful id response requests item data for every known SKU and then
 * purchase updates from that user's stored offset. Purchase and purchase-updates responses record
 * entitlements, consumables and revocations. Per-user settings, including the updates offset, live
 * in SharedPreferences files named after the current user id.
 */
package com.privotec.mobile.acs.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase {  

	/**
	 * Static, so the observer is shared by every instance of this service. It is set by
	 * activityStart or registerObservers, and activityResumes sends no requests until one of them
	 * has run.
	 */
	private static AmazonPurchaseObserver mPurchaseObserver = null;
	/**
	 * Starts empty and is replaced by setCurrentUser, which compares ids ignoring case.
	 */
	private String currentUser   = "";
	
	public void activityStart(Context context){
		mPurchaseObserver = new AmazonPurchaseObserver(context);
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	@Override
	public void activityResumes() {
		if(mPurchaseObserver != null) {
			PurchasingManager.initiateGetUserIdRequest();
		}
		
	}
	
	/**
	 * The file name is the user id, so each Amazon user keeps a separate offset and separate
	 * preferences.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return mMainActivity.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
	}
	  	  

	private class AmazonPurchaseObserver extends BasePurchasingObserver {
	   
		private static final String OFFSET = "offset";

		public AmazonPurchaseObserver(Context context) {
	       super(context);
	    }
	 
	    @Override
	    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	    	if(mMainActivity.isLogEnable()){
	    		System.out.println("onGetUserIdResponse recieved: " +"Response -" + getUserIdResponse );
	    		System.out.println("RequestId:" + getUserIdResponse.getRequestId() );
	    		System.out.println("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus() );
	    	}
	    		
    		// The response is handled off the callback thread. The Boolean result decides whether
    		// onPostExecute goes on to request purchase updates.
    		new GetUserIdAsyncTask().execute(getUserIdResponse);			
	    }	    
	    
	    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
	    {

			@Override
			protected Boolean doInBackground(GetUserIdResponse... userIdRequest) {
				GetUserIdResponse getUserIdResponse = userIdRequest[0];	
		    	
		    	if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
		    		String userId = getUserIdResponse.getUserId();
		    		// Switching to a different id also triggers restoreDatabase inside
		    		// setCurrentUser.
		    		setCurrentUser(userId);
		    		
		            // Collects the keys of both price maps into one set, so a SKU present in both
		            // is requested once. For example, keys {a,b} and {b,c} give {a,b,c}.
		            Set<String> productSkus = new HashSet<String>();
		            for (Iterator<String> iterator = mStorePricesMap.keySet().iterator(); iterator.hasNext();) {
		            	String sku = iterator.next();
		                productSkus.add(sku);  
		            }	
		            
		            for (Iterator<String> iterator = mConsumablesStorePricesMap.keySet().iterator(); iterator.hasNext();) {
		            	String sku = iterator.next();
		                productSkus.add(sku);  
		            }

		            // The answer arrives later in onItemDataResponse, which fills in the prices.
		            PurchasingManager.initiateItemDataRequest(productSkus); 
		            return true;

		        } else {
		    		System.out.println("onGetUserIdResponse: Unable to get user ID.");
		    		return false;
		 		}				
			}
			
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the main thread, and only after a successful user id response.
				if (result){
			        updateParams();

					SharedPreferences sharedPrefs = mMainActivity.getApplicationContext().getSharedPreferences(
							getCurrentUser(), Context.MODE_PRIVATE);
					// Resumes from the offset saved by the last purchase-updates page. With no
					// saved offset, BEGINNING is used and all of the user's receipts are replayed.
					PurchasingManager.initiatePurchaseUpdatesRequest(Offset
							.fromString(sharedPrefs.getString(OFFSET,
									Offset.BEGINNING.toString())));					
				}
			}
	    	
	    }

	    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>
	    {

			@Override
			protected Void doInBackground(ItemDataResponse... ItemDataRequest) {
		    	ItemDataResponse itemDataResponse = ItemDataRequest[0];
		    	
		    	switch (itemDataResponse.getItemDataRequestStatus())
				 {
				 case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				 	if (mMainActivity.isLogEnable()) {
				 		for (String sku : itemDataResponse.getUnavailableSkus()) {
				 			System.out.println("Unavailable SKU:" + sku);
				 		}	
				 	}
				 	// the available items are still processed below
				 case SUCCESSFUL:
					 	final Map<String, Item> productDataMap = itemDataResponse.getItemData();
					 	
					 	for (String key : productDataMap.keySet()) {
					 	    Item i = productDataMap.get(key);
						    mMainActivity.log(String.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
						    // Only ENTITLED items go to mStorePricesMap. Every other item type,
						    // including consumables, is priced in mConsumablesStorePricesMap.
						    if(i.getItemType() == Item.ItemType.ENTITLED) {
						    	 mStorePricesMap.put(i.getSku(),i.getPrice());
						    } else {
						    	 mConsumablesStorePricesMap.put(i.getSku(),i.getPrice());
						    }
						}
						 
					 	// Billing is marked supported only after item data arrives. FAILED leaves
					 	// the flag as it was.
					 	mIsBillingSupported = true;						
					 break;
				 case FAILED:
					 System.out.println("ItemDataResponse - fail");
					 break;
				 }
			return null;
			}
	    
	    }
	    
	    @Override
	    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	    	if(mMainActivity.isLogEnable()) {
		    	System.out.println("onItemDataResponse recieved");
		    	System.out.println("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		    	System.out.println("ItemDataRequestId" + itemDataResponse.getRequestId());
	    	}
	    	
	    	new ItemDataAsyncTask().execute(itemDataResponse);
		}
	 
	    
	    /**
	     * Handles the result of a purchase request on a background task.
	     */
	    @Override
	    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	    	if(mMainActivity.isLogEnable()) {
	    		System.out.println("onPurchaseResponse recieved");
	    		System.out.println("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
	    	}
	    	new PurchaseAsyncTask().execute(purchaseResponse);
	    }  
	    
	    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
	    {

			@Override
			protected Boolean doInBackground(PurchaseResponse... purchaseResponseRequest) {
				PurchaseResponse purchaseResponse = purchaseResponseRequest[0];
	        	String userId  = purchaseResponse.getUserId();
	        	String currentUser = getCurrentUser();
	            
	            // If the purchasing user differs, switch to that user and
	            // request their purchase updates.
	            if (!userId.equals(currentUser)) {
	            	setCurrentUser(userId);
					SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();
					// The updates request for the new user runs alongside this purchase's handling
					// and is answered by onPurchaseUpdatesResponse.
					PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(sharedPrefs
									.getString(OFFSET, Offset.BEGINNING.toString())));
	            }
	            PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
	            Receipt r = purchaseResponse.getReceipt();
	            // Stays empty when the response carries no receipt.
	            String sku = "";
	           
	            if (r != null) {
	            	sku = r.getSku();
	            } 
	     	    
	     	    switch (status)
	     	    {
	     	    case SUCCESSFUL:
		     	    
	     	    	switch (r.getItemType())
	     	    	{
	     	    	case ENTITLED:
	     	    		onItemPurchased(sku);
		     			logAnalyticsForPurchase(sku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
	     	    	    break;
	     	    	case CONSUMABLE:
	     				logAnalyticsForPurchase(sku, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
	     				saveConsumablePurchaseInformation(sku);
	     				logAnalyticsForPurchaseConsumableItem(sku);
	     				
	     				// The native side receives the last underscore-separated part of the SKU.
	     				// For example, "pack_coins_100" gives "100", and a SKU without an
	     				// underscore is passed whole.
	     				String[] pair = sku.split("_");
	     				new ActionUtilsWrapperJni().newPurchase(pair[ pair.length - 1 ]);
	     	    	    break;
	     	    	default:
	     	    	    break;
	     	    	}
	     	    	
	     	    	printReceipt(r);
	     	    	return true;
	     	    	
	     	    // Uses mSku, the SKU of the pending request, rather than a receipt SKU.
	     	    case ALREADY_ENTITLED:
	     	    	onItemPurchased(mSku);
		     		return true;
	     	    case INVALID_SKU:
	         		mMainActivity.showMessageBox("INVALID Product ID", mSku);
	     	    	break;
	     	    case FAILED:
	     	    	mMainActivity.log("Failed purchase for request");
	     	    	// Tells the native layer that the attempted purchase did not go through.
	     	    	new ActionUtilsWrapperJni().inAppPurchaseRefund();
	     	    	break;
	     	    }
				// Reached for INVALID_SKU and FAILED. This task has no onPostExecute, so the
				// returned value is not acted on.
				return false;
			}
	    	
	    }
	    
	    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	    {

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponseRequest) {
				
				PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponseRequest[0];
	        	 String amazonUserId = purchaseUpdatesResponse.getUserId();
	             String currentUserId = getCurrentUser();
	        	 	
	        	 	// Ensure the user is the same.
	        	 	if (!amazonUserId.equals(currentUserId)) {
	        	 		// A page for a different user is dropped entirely: no revocations, no
	        	 		// receipts and no offset saved.
	        	 		return false;
					}

					// Revocations are applied before the status is checked, so they are processed
					// even when the status is FAILED.
					for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
						mMainActivity.log("Revoked Sku " + sku);
						onItemPurchaseRefund(sku);
					}	
					
	        	 switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
	                 {
	                     case SUCCESSFUL:
	                        
	                         // Only entitlements are restored.
							for (Receipt r : purchaseUpdatesResponse.getReceipts()) {
								String sku = r.getSku();
								switch (r.getItemType())
								{
									case ENTITLED:
										mMainActivity.log("Restore ENTITLED" + sku);
										onItemPurchased(sku);
										break;
									default:
										break;
								}
								printReceipt(r);
							}
							
	                         // Store the offset; if there are more transactions, get the next batch.
	                         Offset offset =  purchaseUpdatesResponse.getOffset();
	                         // Persisting the offset per user lets the next updates request, in
	                         // this or a later session, resume after what was already seen.
	                         setUserPreferences(OFFSET, offset.toString());

	                         // Each further page comes back as a new callback and a new task,
	                         // which saves its own offset in turn.
	                         if(purchaseUpdatesResponse.isMore())
	                         {	 
	                            mMainActivity.log("Initiating Another Purchase Updates with offset: " + offset.toString());
	    				        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	                         }
	                         return true;
	                         
	                     // Falls through to default and returns false, so updateParams is skipped.
	                     case FAILED:
	                    	 System.out.println("Restore Amazon In App Failed");
	                     default:
	                 }
				return false;
			}
			
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result)
				{
					// Refreshes state on the main thread after each successful page, including
					// pages with no receipts.
					updateParams();
				}
			}
	    	
	    }	 
	    
	    private void printReceipt(Receipt r){
	    	mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
	    }
	 
	    /**
	     * Handles the receipts and revoked SKUs of a purchase updates request
	     * on a background task.
	     */
	    @Override
	    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	        if(mMainActivity.isLogEnable()){
	        	System.out.println("onPurchaseUpdatesRecived recieved: " +"Response -" + purchaseUpdatesResponse );
		        System.out.println("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() );
		        System.out.println("RequestID:" + purchaseUpdatesResponse.getRequestId() );
	        }
	        
   		 new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	    }  

	    /**
	     *  Once the SDK is available, request the current user id.
	     */
		@Override
	    public void onSdkAvailable(final boolean isSandboxMode) {
	        mMainActivity.log("isSandboxMode: " + isSandboxMode);       
   		 	PurchasingManager.initiateGetUserIdRequest();   		 	
	    }

	 
	 }
	
	/**
	 * Buys the SKU held in mSku. The outcome arrives in onPurchaseResponse, and an exception
	 * thrown while starting the request is only printed.
	 */
	@Override
	public void purchaseImpl() {
		try {
			PurchasingManager.initiatePurchaseRequest(mSku);
		} catch (Exception e) {
			System.out.println("in app purchase: purchaseImpl() Exception");
		}
	}

	@Override
	protected void registerObservers() {
		// Uses the application context rather than the activity, unlike activityStart, which takes
		// whatever context it is given.
		mPurchaseObserver = new AmazonPurchaseObserver(mMainActivity.getApplicationContext());
		PurchasingManager.registerObserver(mPurchaseObserver);
	}
	
	/**
	 * Reloads data only when the id really changes. The same id in a different letter case keeps
	 * the current user and skips restoreDatabase.
	 */
	void setCurrentUser(String aCurrentUser) {
		if(!currentUser.equalsIgnoreCase(aCurrentUser)) {
			currentUser = aCurrentUser;
			restoreDatabase();
		}
	}
	  
	String getCurrentUser() {
		return currentUser;
	}
	
	@Override
	protected void saveUserPreferences() {
		super.saveUserPreferences();
	}	
	

	@Override
	protected void setUserPreferences(String key, String value) {
		// Writes the value both through the base class and into the current user's file. The lock
		// keeps edits from concurrent background tasks apart, and commit writes synchronously
		// before returning.
		super.setUserPreferences(key, value);
		synchronized(this) {
			SharedPreferences.Editor editor = getSharedPreferencesForCurrentUser().edit();
	        editor.putString(key, value);
			editor.commit();
		}
	}

	@Override
	protected String getUserPreferences(String key) {
		// Reads from the current user's file and returns null when the key has never been stored
		// for that user.
		return getSharedPreferencesForCurrentUser().getString(key, null);
	}
	 
	 
}
