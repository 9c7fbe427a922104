package net.zalvovan.m.billing.raven.impl.google.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import host.StandInServer;
import net.zalvovan.m.Sdk;
import net.zalvovan.m.Unity;
import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.refer.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The billing bridge as the Unity game calls it: NativeProxy's statics, answered through UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {
	private static final String OBJ = "BillingObject";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Sdk.reset();
		Unity.listen();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private void openStore() throws Exception {
		NativeProxy.createIAP("GooglePlay", true, OBJ, "OnCreate");
		NativeProxy.initialize(activity, "app-public-key", OBJ, "OnInit");
		assertEquals(0, Unity.json(OBJ + ".OnInit").getInt("code"));
	}

	@Test
	public void versionCreateAndInitializeAnswerUnity() throws Exception {
		NativeProxy.getVersion(OBJ, "OnVersion");
		JSONObject version = Unity.json(OBJ + ".OnVersion");
		assertEquals(0, version.getInt("code"));
		assertEquals("3.0.0_r1", version.getString("version"));

		// An unknown store name answers INVALID_STATE; GooglePlay answers 0.
		NativeProxy.createIAP("NoSuchStore", false, OBJ, "OnCreate");
		assertEquals(Result.INVALID_STATE, Unity.json(OBJ + ".OnCreate").getInt("code"));
		NativeProxy.createIAP("GooglePlay", false, OBJ, "OnCreate");
		assertEquals(0, Unity.json(OBJ + ".OnCreate").getInt("code"));

		// An empty public key answers INVALID_STATE.
		NativeProxy.initialize(activity, "", OBJ, "OnInit");
		assertEquals(Result.INVALID_STATE, Unity.json(OBJ + ".OnInit").getInt("code"));
		NativeProxy.initialize(activity, "app-public-key", OBJ, "OnInit");
		assertEquals(0, Unity.json(OBJ + ".OnInit").getInt("code"));
	}

	@Test
	public void unpaidStoreRefusesPurchasesAndOnlyOwnedItemsAreConsumed() throws Exception {
		openStore();
		// The purchase is refused as USER_CANCELED, and the answer carries no purchase object.
		NativeProxy.purchase(activity, 41L, "gem_100", OBJ, "OnPurchase");
		JSONObject refused = Unity.json(OBJ + ".OnPurchase");
		assertEquals(Result.USER_CANCELED, refused.getInt("code"));
		assertFalse(refused.has("purchase"));

		NativeProxy.getRemainTransactions(activity, OBJ, "OnRemain");
		assertEquals(0, Unity.json(OBJ + ".OnRemain").getJSONArray("purchases").length());

		// Seeds an owned gem_500 purchase whose id "77" comes back as transactionId 77.
		IabHelper.putPurchase(activity.getPackageName(), "gem_500", "77");
		NativeProxy.getRemainTransactions(activity, OBJ, "OnRemain");
		JSONArray owned = Unity.json(OBJ + ".OnRemain").getJSONArray("purchases");
		assertEquals(1, owned.length());
		assertEquals("gem_500", owned.getJSONObject(0).getString("itemId"));
		assertEquals(77, owned.getJSONObject(0).getLong("transactionId"));

		// Consuming the owned list empties the remaining transactions; consuming the same list
		// again answers INVALID_PARAM because nothing in it is owned any more.
		NativeProxy.consumeItems(activity, owned.toString(), OBJ, "OnConsume");
		assertEquals(0, Unity.json(OBJ + ".OnConsume").getInt("code"));
		NativeProxy.getRemainTransactions(activity, OBJ, "OnRemain");
		assertEquals(0, Unity.json(OBJ + ".OnRemain").getJSONArray("purchases").length());

		NativeProxy.consumeItems(activity, owned.toString(), OBJ, "OnConsume");
		assertEquals(Result.INVALID_PARAM, Unity.json(OBJ + ".OnConsume").getInt("code"));
	}

	private JSONArray skuList(String productIds) throws Exception {
		// Clearing first makes the wait below hold out for this call's OnSku answer, not an older
		// one.
		Unity.messages.clear();
		NativeProxy.skuList(activity, productIds, OBJ, "OnSku");
		Sdk.await(() -> Unity.last(OBJ + ".OnSku") != null);
		return Unity.json(OBJ + ".OnSku").getJSONArray("skulist");
	}

	@Test
	public void skuListAnswersTheRequestedProductsFromTheCatalogThenTheCacheWhileItsVersionHolds() throws Exception {
		StandInServer server = StandInServer.start();
		openStore();
		JSONArray list = skuList("gem_100");
		assertEquals(1, list.length());
		JSONObject first = list.getJSONObject(0);
		assertEquals("gem_100", first.getString("productId"));
		assertEquals("net.zalvovan.gem100", first.getString("marketId"));
		assertEquals("1.99", first.getString("amount"));
		assertEquals("100 gems", first.getString("dispName"));
		// catalogLists counts catalog requests to the server: the first lookup makes one.
		assertEquals(1, server.catalogLists);

		// A cached product needs no new request; a request that adds the uncached gem_500 makes a
		// second, and the answer keeps the requested order.
		assertEquals(1, skuList("gem_100").length());
		assertEquals(1, server.catalogLists);
		assertEquals("gem_500", skuList("gem_100,gem_500").getJSONObject(1).getString("productId"));
		assertEquals(2, server.catalogLists);

		// A new catalog version forces a third request even though gem_500 is cached.
		server.catalogVersion = "20261212";
		assertEquals(1, skuList("gem_500").length());
		assertEquals(3, server.catalogLists);

		// With the server stopped, the answer is an empty list with code SERVICE.
		StandInServer.stop();
		assertEquals(0, skuList("gem_100").length());
		assertEquals(Result.SERVICE, Unity.json(OBJ + ".OnSku").getInt("code"));
	}
}
