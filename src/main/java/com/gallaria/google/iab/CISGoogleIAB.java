/*
 * Bridges the Google Play Billing library to the framework's message dispatcher: incoming protocol
 * messages arrive through the Receive_ methods, and results go back as Send_ messages. onCreate
 * registers the receiver and onActivityCreated supplies the activity. InitSDK must then build and
 * connect the billing client before any other request, because every other request dereferences
 * that client. Product details fetched by RefreshProducts are cached by SKU and are required by
 * PurchaseItem. Purchases seen by QueryPurchase or a purchase update are cached by order id so
 * that ConfirmPurchase can find and consume them, and connection, query, purchase and consume
 * results all arrive asynchronously through listeners.
 */
package com.gallaria.google.iab;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives dispatcher messages through the inherited protocol and purchase updates from the
 * billing client, which is built with this object as its listener.
 */
public class CISGoogleIAB extends CISGoogleIABProtocol implements ICIScustomSDK, PurchasesUpdatedListener
{
    private static String TAG = "CISGoogleIAB";


    /**
     * Created in InitIAB and null until InitSDK has run, so the other Receive_ methods throw
     * before then and the dispatcher's catch only logs it.
     */
    private BillingClient m_billingClient;
    /**
     * Becomes true only on a successful setup callback; until then each InitSDK call builds and
     * connects a new client.
     */
    private boolean m_inited = false;
    /**
     * Supplied by onActivityCreated and used both as the builder context and as the activity that
     * hosts the purchase screen, so it must be set before InitSDK.
     */
    private Activity m_mainActivity;
    /**
     * Maps SKU to details and is filled by RefreshProducts; entries are only added or overwritten,
     * so the map accumulates across refreshes.
     */
    private HashMap<String,SkuDetails> m_skuDetailsMap = new HashMap<>();
    /**
     * Maps order id to purchase and is filled from QueryPurchase and purchase updates;
     * ConfirmPurchase can only consume purchases present here.
     */
    private HashMap<String,Purchase> m_purchaseMap = new HashMap<>();

    void InitIAB()
    {
        // Returns early only once setup has succeeded; a failed or disconnected attempt leaves the
        // flag false, so a retry reconnects.
        if (m_inited)
            return;

        // enablePendingPurchases lets the library report purchases whose payment is not yet
        // complete; such purchases are not PURCHASED, so the query and consume paths skip them.
        m_billingClient = BillingClient.newBuilder(m_mainActivity).setListener(this).enablePendingPurchases().build();
        m_billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    // The billing client is ready. You can query purchases here.
                    Log.d(TAG, "onBillingSetupFinished: Success");
                    m_inited = true;
                    // Success is reported with code 0 and no message, so the message property is
                    // omitted.
                    Send_OnInitSDK(true, 0, null);
                }
                else
                {
                    Log.d(TAG, "onBillingSetupFinished: Failed  code:" + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage());
                    Send_OnInitSDK(false, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                // A lost connection is reported as a failed init with code 0 and the message
                // "disconnected".
                Send_OnInitSDK(false, 0, "disconnected");
            }
        });
    }

    @Override
    void Receive_InitSDK()
    {
        InitIAB();
    }

    @Override
    void Receive_PurchaseItem(String sku)
    {
        // Details exist only for SKUs returned by an earlier successful RefreshProducts, so
        // purchasing before that reports ProductNotFound.
        SkuDetails skuDetails = m_skuDetailsMap.get(sku);
        if (skuDetails==null)
        {
            Log.d(TAG, "Receive_PurchaseItem: Failed: sku not found");
            Send_OnPurchaseResult(false, Defines.CISIAPRetCode.ProductNotFound, "sku not found", null, null);
            return ;
        }


        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // OK here only means the purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated, which sends the final OnPurchaseResult.
        BillingResult responseCode = m_billingClient.launchBillingFlow(m_mainActivity,flowParams);
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "Receive_PurchaseItem: Start Pay");
        }
        else
        {
            Log.d(TAG, "Receive_PurchaseItem: Start Pay failed:" + FormatBillingResult(responseCode));
            Send_OnPurchaseResult(false, Defines.CISIAPRetCode.PurchaseFailed, "start billing failed", null, null);
        }
    }

    @Override
    void Receive_QueryPurchase()
    {
        Log.d(TAG, "Receive QueryPurchase");
        // The in-app purchases are queried synchronously; a non-OK code is only logged, and the
        // list, if any, is still processed.
        Purchase.PurchasesResult purchasesResult = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            CISApplication.LogD(TAG, "QueryPurchase Result: " + purchasesResult.getResponseCode(), false);
        }
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        CISApplication.LogD(TAG, "QueryPurchase PurchaseList: " + purchaseList);
        if(purchaseList!=null && purchaseList.size()>0)
        {
            // Every returned purchase is cached by order id before reporting, so a following
            // ConfirmPurchase for a reported order can find it.
            UpdatePurchaseMap(purchaseList);

            CISApplication.LogD(TAG, "QueryPurchase Result count:" + purchaseList.size(), false);
            for(Purchase purchase : purchaseList)
            {
                CISApplication.LogD(TAG, "QueryPurchase purchase- status:" + purchase.getPurchaseState() + " sku:" + purchase.getSku()+ " devpayload:"+purchase.getDeveloperPayload()+" acknowledge:"+purchase.isAcknowledged());
                CISApplication.LogD(TAG, "QueryPurchase:" + purchase+"   "+ purchase.getSignature());

                // Only completed purchases are reported; pending ones are skipped.
                if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
                {
                    String devPayload = purchase.getDeveloperPayload();
                    String transId = purchase.getOrderId();
                    // An order without an order id is sent as already acknowledged and is not
                    // offered for consumption.
                    if(transId==null || transId.contentEquals(""))
                    {
                        // redeem code
                        CISApplication.LogD(TAG, "QueryPurchase Redeem Order:" + purchase.getOrderId(), false);
                        Send_OnQueryPurchaseAcknowledged(purchase.getOriginalJson(), purchase.getSignature());
                    }
                    else if(devPayload==null || devPayload.equals(""))
                    {
                        // need consume
                        CISApplication.LogD(TAG, "QueryPurchase consume" + purchase.getOrderId(), false);
                        // An order with an id and no developer payload is sent for the caller to
                        // confirm; one with a non-empty payload is not reported at all.
                        Send_OnQueryPurchase(purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
            }
        }
    }

    @Override
    void Receive_ConfirmPurchase(String transId, String goodsAmount)
    {
        CISApplication.LogD(TAG, "Receive_ConfirmPurchase: "+transId, false);
        // A null or empty order id is ignored, and no reply message is sent.
        if(transId==null || transId.equals(""))
            return;
        ConfirmPurchase(transId, goodsAmount);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchaseItems) {
        int responseCode = billingResult.getResponseCode();
        CISApplication.LogD(TAG, "onPurchasesUpdated:"+responseCode + " purchaseCount:" + purchaseItems);

        String purchaseOriginalJson = null;
        String purchaseSignature = null;

        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            CISApplication.LogD(TAG, "onPurchases Success", false);

            if (purchaseItems != null)
            {
                CISApplication.LogD(TAG, "purchaseItemCount: " + purchaseItems.size(), false);
                UpdatePurchaseMap(purchaseItems);

                // Every purchase is cached, but the loop keeps only the last item's JSON and
                // signature, so a batch of two purchases reports just the second in
                // OnPurchaseResult.
                for (Purchase item : purchaseItems)
                {

                    purchaseOriginalJson = item.getOriginalJson();
                    purchaseSignature = item.getSignature();
                }
            }

            CISApplication.LogD(TAG, "purchaseOriginalJson: " + purchaseOriginalJson);
            CISApplication.LogD(TAG, "purchaseSignature: " + purchaseSignature);
            // Success is sent even when the list was null, in which case the purchase and
            // signature properties are omitted.
            Send_OnPurchaseResult(true, Defines.CISIAPRetCode.Success, billingResult.getDebugMessage(), purchaseOriginalJson, purchaseSignature);

        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            CISApplication.LogD(TAG, "onPurchases UserCancel ", false);
            // User cancellation gets its own code so the caller can tell it apart from other
            // failures.
            Send_OnPurchaseResult(false, Defines.CISIAPRetCode.PurchaseCancel, billingResult.getDebugMessage(), null, null);
        }
        else
        {
            CISApplication.LogD(TAG, "onPurchases Failed: "+ FormatBillingResult(billingResult), false);
            Send_OnPurchaseResult(false, Defines.CISIAPRetCode.PurchaseFailed, billingResult.getDebugMessage(), null, null);
        }
    }

    @Override
    void Receive_RefreshProducts(ArrayList<String> skus)
    {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Only in-app SKUs are queried; subscriptions are not.
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);


        m_billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList)
            {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    CISApplication.LogD(TAG, "onSkuDetailsResponse: Success", false);
                    // New details overwrite or add to the cache, and older entries remain.
                    UpdateSkuDetails(skuDetailsList);

                    ArrayList<String> productsJsons = new ArrayList<>();
                    // Replies with the whole cache rather than just this batch: refreshing [a] and
                    // then [b] makes the second reply list both a and b, in HashMap order.
                    for (Map.Entry<String, SkuDetails> entry : m_skuDetailsMap.entrySet())
                    {
                        productsJsons.add(entry.getValue().getOriginalJson());
                    }
                    Send_OnProductsResult(productsJsons);
                }
                else
                {
                    // On failure no OnProductsResult is sent, so the caller gets no reply.
                    CISApplication.LogD(TAG, "queryProductsResult failed: "+ FormatBillingResult(billingResult), false);
                }
            }
        });
    }

    private void UpdateSkuDetails(List<SkuDetails> skuDetailsList)
    {
        // A null list leaves the cache unchanged.
        if (skuDetailsList == null)
            return ;

        for (SkuDetails skuDetails : skuDetailsList)
        {
            String sku = skuDetails.getSku();
            m_skuDetailsMap.put(sku, skuDetails);
        }
    }

    private void ConfirmPurchase(String transId, String goodsId)
    {
        // A transId that is not in the cache yields null, and the overload below then returns
        // without sending any result.
        Purchase purchase = GetPurchase(transId);
        ConfirmPurchase(purchase, goodsId);
    }

    private void ConfirmPurchase(final Purchase purchase, final String goodsID)
    {
        if(purchase==null)  return;

        // Only PURCHASED orders are consumed; a pending one is skipped without a reply.
        if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
        {
            CISApplication.LogD(TAG, "ConfirmPurchase-ConsumePurchase transId:"+purchase.getOrderId(), false);
            // Consuming uses the purchase token and attaches goodsID as the developer payload.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .setDeveloperPayload(goodsID)
                            .build();
            m_billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {

                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    CISApplication.LogD(TAG, "ConfirmPurchase-ConsulePurchase transId:"+purchase.getOrderId()+" result:"+FormatBillingResult(billingResult), false);
                    // Success means the consume call returned OK; the reply identifies the
                    // purchase by its order id, not its token.
                    Send_OnConfirmPurchaseResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK, purchase.getOrderId(), billingResult.getDebugMessage());
                }
            });
        }
    }

    private String FormatBillingResult(BillingResult result)
    {
        // Starts with a space so it can be appended directly after a log prefix: code 3 with
        // message x gives " code:3 message:x".
        return " code:"+result.getResponseCode()+" message:"+result.getDebugMessage();
    }

    private void UpdatePurchaseMap(List<Purchase> purchaseList)
    {
        // Null or empty lists are skipped; a duplicate order id overwrites the earlier entry.
        if(purchaseList==null || purchaseList.size()==0)
            return;

        for(Purchase purchase : purchaseList)
        {
            String transId = purchase.getOrderId();
            m_purchaseMap.put(transId, purchase);
        }
    }

    /**
     * Public lookup into the same cache that ConfirmPurchase uses; returns null for an unknown
     * order id.
     */
    public Purchase GetPurchase(String transId)
    {
        return m_purchaseMap.get(transId);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // ICIScustomSDK
    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Application application)
    {
        // Registers this object under PROTOCOL so the dispatcher routes that protocol's messages
        // to processMessage.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        // Keeps the latest created activity; InitIAB and launchBillingFlow use whichever activity
        // is stored when they run.
        m_mainActivity = activity;
    }

    /**
     * The remaining lifecycle callbacks do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity){
    }

    @Override
    public void onActivityResumed(Activity activity){

    }

    @Override
    public void onActivityPaused(Activity activity){
    }

    @Override
    public void onActivityStopped(Activity activity){
    }

    @Override
    public void onActivityDestroyed(Activity activity){
    }
}
