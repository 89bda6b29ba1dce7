/*
 * Checks that content carries a valid SHA256withRSA signature made with the embedded X.509 RSA
 * public key. Every failure, whether a bad key, a missing algorithm or a mismatched signature, is
 * reported as one checked exception.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.exceptions.InvalidPatchSignatureException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class RsaSignatureVerifier {

	

	public static void verifySignature(byte[] content, byte[] signatureBytes)
		throws InvalidPatchSignatureException {

		try {
			Signature signature = Signature.getInstance("SHA256withRSA");

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			PublicKey publicKeyPublic = keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));

			signature.initVerify(publicKeyPublic);

			signature.update(content);

			boolean verified = signature.verify(signatureBytes);

			// A false result is thrown as a plain Exception so that the catch below wraps it the
			// same way as key or algorithm errors.
			if (!verified) {
				throw new Exception("Signature verification failed");
			}
		} catch (Exception e) {
			throw new InvalidPatchSignatureException("Error occurred during the verification of the signature: " + e);
		}

	}

	// Format is X.509
	private static final byte[] publicKey = new byte[] { /* X.509-encoded RSA public key bytes */ };

}
