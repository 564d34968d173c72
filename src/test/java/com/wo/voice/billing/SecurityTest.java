/*
 * Checks Security.verifyPurchase against a freshly generated RSA key: a SHA1withRSA signature over
 * the exact data passes, changed data or an empty signature fails, and the placeholder key string
 * makes it throw IOException.
 */
package com.wo.voice.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * The purchase signature check that decides which bought products count.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void onlyASignatureByTheKeyOverTheSameDataPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key goes in as Base64 of its X.509 encoding without line wraps; Robolectric's
        // runner lets android.util.Base64 work in a plain JVM test.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"premium_yearly\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // One changed word in the data must fail even though the signature is untouched.
        assertFalse(Security.verifyPurchase(key, data.replace("yearly", "monthly"), signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        try {
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature);
            fail("the placeholder key must not decode");
        } catch (IOException expected) {
        }
    }
}
