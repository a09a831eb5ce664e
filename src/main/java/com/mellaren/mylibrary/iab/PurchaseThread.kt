/*
 * Runs one Play in-app billing call off the main thread and reports its outcome only through
 * EventBus BillingEvent posts. run picks a path from the subscription flag. When it is false, run
 * checks owned in-app items and then subscriptions for a verified premium purchase. When it is
 * true, run asks the billing service for a buy intent and launches it from the hosting activity.
 * Failures in either path are thrown, and run turns them into code 1 events. After whichever path
 * ran, run's finally block posts a code 3 event.
 */
package com.mellaren.mylibrary.iab

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Process
import android.os.RemoteException
import android.support.v7.app.AppCompatActivity
import com.android.vending.billing.IInAppBillingService
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * The purchase type string picks both the SKU and the item type for the buy intent; subscription
 * only selects which path run takes.
 */
class PurchaseThread(private val context :Context, private val billingService :IInAppBillingService?, private val publicKey :String, private val devPayload :String, private val subscription :Boolean, private val purchaseType :String) :Thread() {
	
	/**
	 * Read fresh on each access, so every billing call below checks the shared BillingHelper
	 * connection state at that moment.
	 */
	private val isServiceDisconnected
		get() = !BillingHelper.connectionState.isConnected() || billingService == null
	
	/**
	 * Requires all four keys so that the later !! reads of the three lists cannot hit a missing
	 * key.
	 */
	private fun isValidBundle(bundle :Bundle) =
			bundle.containsKey("RESPONSE_CODE") && bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") && bundle.containsKey("INAPP_PURCHASE_DATA_LIST") && bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")
	
	
	@Throws(IntentSender.SendIntentException ::class, RemoteException ::class, IAOException ::class)
	private fun launchPurchaseFlow() {
		if (isServiceDisconnected) throw IAOException("Service Disconnected", "[Purchase]")
		// API version 3 call: a purchase type of "subs" buys sub_premium_1y, and any other value
		// buys premium.
		val bundle = billingService?.getBuyIntent(3, context.packageName, if (purchaseType == "subs") "sub_premium_1y" else "premium", purchaseType, devPayload)
		// A null bundle ends the call with no event besides the one run posts in its finally
		// block.
		if (bundle != null) {
			val responseCode = BillingResponses.getResponseCode(bundle)
			if (responseCode != 0) {
				throw IAOException(BillingResponses.getResponseMessage(responseCode), "[Purchase]")
			} else {
				// The pending intent is sent through the activity with request code 101, so the
				// purchase result comes back to that activity's onActivityResult. The context must
				// therefore be an AppCompatActivity, or the cast throws.
				val pendingIntent = bundle.getParcelable<PendingIntent>("BUY_INTENT")!!
				(context as AppCompatActivity).startIntentSenderForResult(pendingIntent.intentSender, 101, Intent(), 0, 0, 0)
			}
		}
	}
	
	
	// Looks for a verified premium purchase, first among in-app items, then among subscriptions
	@Throws(RemoteException ::class, JSONException ::class, IAOException ::class)
	private fun queryPurchases() {
		if (isServiceDisconnected) throw IAOException("Service Disconnected", "[Query 1]")
		val response = billingService?.getPurchases(3, context.packageName, "inapp", null)
		// A missing bundle or key fails the whole query before any list is read.
		if (response == null || !isValidBundle(response)) throw IAOException("Bundle Integrity Failed", "[Query]")
		val responseCode = BillingResponses.getResponseCode(response)
		if (responseCode != 0) {
			throw IAOException(BillingResponses.getResponseMessage(responseCode), "[Query]")
		} else {
			val purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!
			val purchaseDataList2 = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST")!!
			val signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")!!
			
			// The item, data and signature lists are read at the same index, so they are taken as
			// parallel; the loop length follows the data list.
			for (i in 0 until purchaseDataList2.size) {
				val purchaseData = purchaseDataList2[i]
				val signature = signatureList[i]
				val sku = purchaseDataList[i]
				
				// Only entries whose signature verifies against publicKey are parsed. A matching
				// entry must also carry this thread's devPayload and a purchaseState of 0.
				if (purchaseData != null && signature != null && Security.verifyPurchase(publicKey, purchaseData, signature)) {
					if (sku == "premium") {
						val purchaseJObject = JSONObject(purchaseData)
						val payload = purchaseJObject.optString("developerPayload")
						val pid = purchaseJObject.optString("productId")
						val purchaseState = purchaseJObject.optInt("purchaseState")
						if (pid == "premium" && payload == devPayload && purchaseState == 0) {
							EventBus.getDefault().post(BillingEvent(0, null))
							return
						}
					}
				}
			}
		}
		
		// Reached only when no in-app entry matched; the subscription check repeats the same steps
		// for sub_premium_1y.
		if (isServiceDisconnected) throw IAOException("Service Disconnected", "[Query 2]")
		val response2 = billingService?.getPurchases(3, context.packageName, "subs", null)
		if (response2 == null || !isValidBundle(response2)) throw IAOException("Bundle Integrity Failed", "[Query 2]")
		val responseCode2 = BillingResponses.getResponseCode(response2)
		if (responseCode2 != 0) {
			throw IAOException(BillingResponses.getResponseMessage(responseCode2), "[Query 2]")
		} else {
			val purchaseDataList3 = response2.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!
			val purchaseDataList4 = response2.getStringArrayList("INAPP_PURCHASE_DATA_LIST")!!
			val signatureList2 = response2.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")!!
			
			for (i in 0 until purchaseDataList4.size) {
				val purchaseData = purchaseDataList4[i]
				val signature = signatureList2[i]
				val sku = purchaseDataList3[i]
				
				if (purchaseData != null && signature != null && Security.verifyPurchase(publicKey, purchaseData, signature)) {
					if (sku == "sub_premium_1y") {
						val jObject = JSONObject(purchaseData)
						val payload = jObject.optString("developerPayload")
						val pid = jObject.optString("productId")
						val purchaseState = jObject.optInt("purchaseState")
						if (pid == "sub_premium_1y" && payload == devPayload && purchaseState == 0) {
							EventBus.getDefault().post(BillingEvent(0, null))
							return
						}
					}
				}
			}
		}
		
		// Both lists were scanned without a match, so code 2 is posted instead of 0.
		EventBus.getDefault().post(BillingEvent(2, null))
	}
	
	
	override fun run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
		try {
			if (!subscription) queryPurchases()
			else launchPurchaseFlow()
		} catch (e :RemoteException) {
			EventBus.getDefault().post(BillingEvent(1, "Thread Remote Exception [Thread]"))
		} catch (e :IntentSender.SendIntentException) {
			EventBus.getDefault().post(BillingEvent(1, "Thread Intent Exception [Thread]"))
		} catch (e :IAOException) {
			EventBus.getDefault().post(BillingEvent(1, e.errorCode + " " + e.codeBranch))
		} catch (e :JSONException) {
			EventBus.getDefault().post(BillingEvent(1, "Thread JSON Exception [Thread]"))
		} finally {
			// Posted after every path, whether it succeeded or threw one of the caught exceptions,
			// so code 3 marks the end of this thread's work.
			EventBus.getDefault().post(BillingEvent(3, null))
		}
	}
	
}
