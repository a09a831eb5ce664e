/*
 * Verifies purchase data in three steps: verifyPurchase turns away empty input, generatePublicKey
 * turns the base64 text into an RSA public key, and verify runs the signature check over the
 * data's bytes. Any exception along the way ends as false, so callers only ever see true or false.
 */
package com.mellaren.mylibrary.iab

import android.text.TextUtils
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that purchase data was signed by the holder of the app's key: an RSA SHA1withRSA signature
 * over the purchase JSON, checked with the base64 X.509 public key. Empty input never verifies.
 */
class Security {

	companion object {

		fun verifyPurchase(base64PublicKey :String, signedData :String, signature :String) :Boolean {
			if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false
			return try {
				verify(generatePublicKey(base64PublicKey), signedData, signature)
			} catch (e :Exception) {
				// A malformed key or signature counts as not verified.
				false
			}
		}

		/**
		 * Base64.DEFAULT reads standard base64. Undecodable text or a key that is not X.509 RSA
		 * throws here, and verifyPurchase catches it.
		 */
		private fun generatePublicKey(encodedPublicKey :String) :PublicKey =
				KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)))

		private fun verify(publicKey :PublicKey, signedData :String, signature :String) :Boolean {
			val sig = Signature.getInstance("SHA1withRSA")
			sig.initVerify(publicKey)
			// Kotlin's toByteArray encodes as UTF-8, so the signer must have signed the same UTF-8
			// bytes of the JSON.
			sig.update(signedData.toByteArray())
			return sig.verify(Base64.decode(signature, Base64.DEFAULT))
		}
	}
}
