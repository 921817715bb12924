package com.pelmerio.pitrackbike.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is an helper class for hashing some data.
 */
public class CryptoManager {

    /**
     * methods for md5
     */
    public static String md5(String pass){

        MessageDigest md;
        String temp = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(pass.getBytes());
            byte[] digest = md.digest();

            temp = bytesToString(digest);
            return temp;

        } catch (NoSuchAlgorithmException e) {
            return temp;
        }

    }

    /**
     * method for HmacSha256
     */
    public static String hmac_sha256(String toEncrypt, String key){

        String temp = null;
        try{
             String sha256_HMAC = "HmacSHA256";

            // get bytes of key using UTF-8 encoding
            byte[] keyBytes = key.getBytes("UTF-8");

            // convert into a Key acceptable by the HMAC function
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, sha256_HMAC);

            // instantiate the hmac-sha256 generator
            Mac mac = Mac.getInstance(sha256_HMAC);

            // initialize it with the key
            mac.init(signingKey);

            // produce a hmac-SHA-256 from the byte array of the base string
            byte[] rawHmac = mac.doFinal(toEncrypt.getBytes("ASCII"));

            // convert raw bytes to a hex string
            temp = bytesToString(rawHmac);

        }catch(Exception e){

        }
        return temp;
    }

    /**
     * method for sha1
     */
    public static String sha1(String passwordToHash) {
        String generatedPassword = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = passwordToHash.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            byte[] byteData = md.digest();

            generatedPassword = bytesToString(byteData);

        }catch (Exception e){
        }

        return generatedPassword;
    }

    private static String bytesToString(byte[] bytes){
        StringBuffer buff = new StringBuffer();
        for(byte b: bytes) {
            buff.append(String.format("%02x", b & 0xff));
        }
        return buff.toString();
    }

}
