/*
 * Supplies OkHttpClient builders and can build an SSLSocketFactory whose trust store holds one
 * embedded certificate. getSSLSocketFactory parses CRT into an X.509 certificate, puts it in an
 * in-memory KeyStore, and initialises trust and key managers from that store into a TLS
 * SSLContext. Any checked failure along the way is printed, and null is returned. getOKHttpBuilder
 * and getWSOKHttpBuilder each return a fresh builder that callers configure themselves, as
 * OKHttpRequest.request does with timeouts.
 */
package com.tw.beldelio.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

public class OKHttpBuilderUtil {


    /**
     * PEM text of a single X.509 certificate. generateCertificate reads it from this string's
     * bytes, so the header, footer and line breaks must stay intact.
     */
    private static final String CRT = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFrTCCBJWgAwIBAgIQC1cwSUqTDxAoJi6R6gOfMzANBgkqhkiG9w0BAQsFADBe\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMR0wGwYDVQQDExRSYXBpZFNTTCBSU0EgQ0EgMjAxODAe\n" +
            "Fw0xODA5MTkwMDAwMDBaFw0xOTA5MTkxMjAwMDBaMBUxEzARBgNVBAMMCiouZnFj\n" +
            "eC50b3AwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCo/FuW2HWaSUbG\n" +
            "WNzZ7oyWF82G4cUELSaTE4LjDYB61SaO8EkVNTLnAxYcQDCiGvpMfuSJ/wKsF7Pt\n" +
            "b6erea8GMKRUSd1hYGuj/MIS5gAf5F8+qK8NaXenVX5qinvoO4xH493d1Ba4Fr4E\n" +
            "+P/MX1ZgkdzZRZOwRBsxzIC37dd4h/iDOQl9yhbL0Q4gji6EFCKyANE8rqZ86XSi\n" +
            "Aa97RQnvJaQnCkbKDX8+cqZeSEzxBnTniFfuimSj2XLtQOi7RcOnZ/tZkCzQ8m1C\n" +
            "rwHqJ10LAgqfAqRmf7SHUPSXgJ1IjswhisJRDm1ITxPLO7vilyR6dCnQdRLYiBXo\n" +
            "4lHPcu/HAgMBAAGjggKuMIICqjAfBgNVHSMEGDAWgBRTyhdZ/GvAAyEvGq7kqqgc\n" +
            "glbadTAdBgNVHQ4EFgQUqO3v8D/u1jc3LSq/1m9cTkYfjMQwHwYDVR0RBBgwFoIK\n" +
            "Ki5mcWN4LnRvcIIIZnFjeC50b3AwDgYDVR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQG\n" +
            "CCsGAQUFBwMBBggrBgEFBQcDAjA+BgNVHR8ENzA1MDOgMaAvhi1odHRwOi8vY2Rw\n" +
            "LnJhcGlkc3NsLmNvbS9SYXBpZFNTTFJTQUNBMjAxOC5jcmwwTAYDVR0gBEUwQzA3\n" +
            "BglghkgBhv1sAQIwKjAoBggrBgEFBQcCARYcaHR0cHM6Ly93d3cuZGlnaWNlcnQu\n" +
            "Y29tL0NQUzAIBgZngQwBAgEwdQYIKwYBBQUHAQEEaTBnMCYGCCsGAQUFBzABhhpo\n" +
            "dHRwOi8vc3RhdHVzLnJhcGlkc3NsLmNvbTA9BggrBgEFBQcwAoYxaHR0cDovL2Nh\n" +
            "Y2VydHMucmFwaWRzc2wuY29tL1JhcGlkU1NMUlNBQ0EyMDE4LmNydDAJBgNVHRME\n" +
            "AjAAMIIBBgYKKwYBBAHWeQIEAgSB9wSB9ADyAHcA7ku9t3XOYLrhQmkfq+GeZqMP\n" +
            "fl+wctiDAMR7iXqo/csAAAFl8O0mmwAABAMASDBGAiEAtP4JtDdQvig2CoMvAg3C\n" +
            "Jf27Xc1jUopiDHAI95mO+vMCIQDqSMev7M1d2HMXt6iWa0KhKgBJK58TzXSVvsbb\n" +
            "vPteTgB3AId1v+dZfPiMQ5lfvfNu/1aNR1Y2/0q1YMG06v9eoIMPAAABZfDtJzIA\n" +
            "AAQDAEgwRgIhALFffhbmtObBmzrFytXbSBSLngYK2UlE8kz46t6r+Y40AiEAv+Cn\n" +
            "oOVyfXLxzXEAz5QcXJ15qkv283xZ5svtAPx8EeIwDQYJKoZIhvcNAQELBQADggEB\n" +
            "AFzfDuNT+yJ/Sl8vntkXAMhGFa2YCwAIb828fzmMhflxNJJlHHvYiMpGLtbuNvZu\n" +
            "TJN6TkEQJ9HnaOlIJsrPqpmZHYEWUXv2vllEwyb7m6itGSKSznmh+KcCj6mMell3\n" +
            "WLLxmbOPKo3QBWk1hVLe3YDx2HqXY2ou2Jyf683K8Vo3biF2lT2rzUgaya0ZNyn0\n" +
            "UlzGtx9PdDExl8aSHj5YYcAhuStVDFAHWvIh6O9wb5GYfD5jfv75kztMINuix2dL\n" +
            "uQxazzxdt0hozJroi2nytBPMgw4c8/33cni0Cssp6O+6tHoQ27wr5kXVU/myBzvS\n" +
            "tVYEW79avD6FB7ZOwoTNodI=\n" +
            "-----END CERTIFICATE-----";

    /**
     * Each call rebuilds the store and the context from scratch; nothing is cached between calls.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        try {
            // Asks for the provider named "BC". If it is not installed, NoSuchProviderException is
            // caught below and the method returns null.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

            Certificate ca;
            ByteArrayInputStream caInput = new ByteArrayInputStream(CRT.getBytes());
            ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty store. setCertificateEntry
            // throws KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("certificate", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory= TrustManagerFactory.getInstance(tmfAlgorithm);
            // Trust managers built from this store accept only server chains that lead to its one
            // certificate entry, instead of the system CA set.
            trustManagerFactory.init(keyStore);


            String kmfAlgorithm=KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory keyManagerFactory=KeyManagerFactory.getInstance(kmfAlgorithm);
            char[] password="555".toCharArray();
            // The key manager factory unlocks private-key entries with this fixed password. The
            // store itself holds only a certificate entry.
            keyManagerFactory.init(keyStore,password);



            SSLContext context;

            context = SSLContext.getInstance("TLS");
            // Key managers supply any client credentials, and trust managers decide which server
            // chains are accepted. The socket factory returned below opens connections with these
            // settings and a new SecureRandom.
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());



            return context.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so a caller must handle null.
        return null;
    }


    /**
     * Returns a new builder on every call, so settings one caller applies do not leak into another
     * caller's client.
     */
    public static OkHttpClient.Builder getOKHttpBuilder() {
        OkHttpClient.Builder builder =
                new OkHttpClient.Builder();
        return builder;
    }


    /**
     * Also returns a new default builder each call, with no settings of its own.
     */
    public static OkHttpClient.Builder getWSOKHttpBuilder() {
        return new OkHttpClient.Builder();
    }
}
