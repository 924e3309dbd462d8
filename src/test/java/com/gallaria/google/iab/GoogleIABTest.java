/*
 * Drives the Google billing bridge with messages on CISGoogleIAB.PROTOCOL and checks the replies
 * sent to Unity. A purchase can only succeed after pays() puts a checkout function in the static
 * BillingClient.checkout. With checkout left null, billingAnswersUnpaid shows the flow answers
 * PurchaseCancel. Products must be refreshed before PurchaseItem, or the result is
 * ProductNotFound. Owned purchases are queried in two lists: those with an order id, and those
 * without one. ConfirmPurchase consumes a purchase by its order id.
 */
package com.gallaria.google.iab;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gallaria.cisframework.AppTestBase;
import com.gallaria.cisframework.Defines;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;

import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GoogleIABTest extends AppTestBase {

    @After
    public void nobodyPays() {
        // The field is static and outlives this test instance; a checkout left set would make the
        // next test's purchases pay.
        BillingClient.checkout = null;
    }

    /**
     * Every call uses message id 1, so the tests tell replies apart by method name only.
     */
    private static void iab(String method, Object... keyValues) {
        send(msg(CISGoogleIAB.PROTOCOL, method, 1, keyValues));
    }

    private static int code(String method) {
        return lastUnity(method).get("code").getAsInt();
    }

    /**
     * orderIdKey is spliced in verbatim, so it must be empty or a whole "key":value pair with its
     * trailing comma; purchase("", "t2") gives
     * {"productId":"gems","purchaseToken":"t2","purchaseState":…} with no orderId.
     */
    private static String purchase(String orderIdKey, String token) {
        return "{" + orderIdKey + "\"productId\":\"gems\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}";
    }

    /** A paying user, for tests only: each billing flow is paid with the next of these purchases. */
    private static void pays(String... purchases) {
        // One iterator shared by all flows: the first flow gets purchases[0], the second
        // purchases[1], and a flow past the end makes next() throw NoSuchElementException.
        Iterator<String> next = List.of(purchases).iterator();
        BillingClient.checkout = sku -> {
            try {
                // Every purchase carries the signature "sig", which the purchase result echoes.
                return new Purchase(next.next(), "sig");
            } catch (JSONException e) {
                // JSONException is checked and cannot leave the lambda, so it fails the test
                // instead.
                throw new AssertionError(e);
            }
        };
    }

    /** Starts the app, sets billing up and gets the details of "gems". */
    private void startBilling() {
        start();
        iab("InitSDK");
        iab("RefreshProducts", "skus", List.of("gems"));
    }

    @Test
    public void billingAnswersUnpaid() {
        start();
        iab("InitSDK");
        assertTrue(lastUnity("OnInitSDK").get("success").getAsBoolean());
        iab("RefreshProducts", "skus", List.of("gems", "coins"));
        assertEquals(2, lastUnity("OnProductsResult").getAsJsonArray("products").size());
        iab("PurchaseItem", "sku", "gems");
        assertFalse(lastUnity("OnPurchaseResult").get("success").getAsBoolean());
        // Checkout is null here, so the flow is answered as cancelled.
        assertEquals(Defines.CISIAPRetCode.PurchaseCancel.getValue(), code("OnPurchaseResult"));
        iab("QueryPurchase");
        assertTrue(unity("OnQueryPurchase").isEmpty());
        assertTrue(unity("OnQueryPurchaseAcknowledged").isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedQueriedAndConsumedOnce() {
        // paid has order id GPA.1 and token t1; redeemed has no order id and token t2.
        String paid = purchase("\"orderId\":\"GPA.1\",", "t1"), redeemed = purchase("", "t2");
        startBilling();
        pays(paid, redeemed);
        iab("PurchaseItem", "sku", "gems");
        JsonObject result = lastUnity("OnPurchaseResult");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals(paid, result.get("purchase").getAsString());
        assertEquals("sig", result.get("signature").getAsString());

        // Owned without an order id: a redeemed code, reported as acknowledged.
        iab("PurchaseItem", "sku", "gems");
        // The query splits them: GPA.1 goes to OnQueryPurchase, the one without an order id goes
        // to OnQueryPurchaseAcknowledged.
        iab("QueryPurchase");
        assertEquals(paid, lastUnity("OnQueryPurchase").get("purchase").getAsString());
        assertEquals(redeemed, lastUnity("OnQueryPurchaseAcknowledged").get("purchase").getAsString());

        // The reply echoes the transId that was consumed.
        iab("ConfirmPurchase", "transId", "GPA.1", "userId", "u1");
        JsonObject confirmed = lastUnity("OnConfirmPurchaseResult");
        assertTrue(confirmed.get("success").getAsBoolean());
        assertEquals("GPA.1", confirmed.get("transId").getAsString());
        iab("QueryPurchase");
        // One OnQueryPurchase reply over both queries: after the consume, the second query reports
        // no paid purchase.
        assertEquals(1, unity("OnQueryPurchase").size());
    }

    @Test
    public void unknownSkuOrOrderIdAndEmptyOrderIdBuyAndConsumeNothing() {
        start();
        iab("InitSDK");
        // The payer is set, but "gems" has not been refreshed yet.
        pays(purchase("", "t2"));
        iab("PurchaseItem", "sku", "gems");
        assertEquals(Defines.CISIAPRetCode.ProductNotFound.getValue(), code("OnPurchaseResult"));

        iab("RefreshProducts", "skus", List.of("gems"));
        iab("PurchaseItem", "sku", "gems");
        // GPA.9 matches no owned purchase, and an empty transId is not matched to the purchase
        // without an order id; neither gets a reply.
        iab("ConfirmPurchase", "transId", "GPA.9", "userId", "u1");
        iab("ConfirmPurchase", "transId", "", "userId", "u1");
        assertTrue(unity("OnConfirmPurchaseResult").isEmpty());
        iab("QueryPurchase");
        // The purchase bought after refreshing is still owned: it was never consumed.
        assertEquals(1, unity("OnQueryPurchaseAcknowledged").size());
    }
}
