package com.gallavia.webservices;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory of the HTTP client: the device's trusted certificates, with host name
 * verification.
 */
public class EZSSLSocketFactory {

    public static SSLSocketFactory getFixedSocketFactory() throws KeyStoreException,
            UnrecoverableKeyException, KeyManagementException, CertificateException,
            NoSuchAlgorithmException, IOException {
        return SSLSocketFactory.getSocketFactory();
    }
}
