/*
 * Checks purchase data against the app's RSA public key. The key is decoded from Base64 into an
 * X.509 spec, and a SHA1withRSA verifier runs over the data's bytes. Any empty input, bad Base64
 * or crypto error yields false instead of an exception.
 */
package net.mivofen.common.billing.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.mivofen.common.utils.LogUtil;

/**
 * 購入データの署名検証
 */
public class Security {

	private static final String TAG = Security.class.getSimpleName();

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private Security() {
	}

	/**
	 * signedDataの署名をBase64のX.509 RSA公開鍵で検証する。
	 * @return 検証できた場合のみtrue
	 */
	public static boolean verifyPurchase(String base64PublicKey,
			String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
				|| TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			// getBytes() uses the default charset, which is UTF-8 on Android, so the signature
			// must cover the UTF-8 form of the data.
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		} catch (IllegalArgumentException e) {
			// Base64として読めない
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
		// Reached only after one of the caught exceptions has been logged.
		return false;
	}
}
