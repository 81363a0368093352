/*
 * Static helpers used across the app: reading a UTF-8 text file into a string, inflating gzip
 * bytes in memory, hashing strings with MD5 as hex or Base64, and picking list items either by a
 * case-insensitive category id or by the closest integer produced through a Mapper. Every method
 * is stateless, and IntegerMapper is a single shared instance. readFile and both MD5 methods print
 * checked exceptions and return partial or empty text, while decompressGzip prints and then
 * rethrows them.
 */
package com.evsanex.utils;

import com.evsanex.api.evsanex.model.Category;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.bson.internal.Base64;

public final class Utils {

    private Utils() {
    }

    /**
     * Turns an item into the int that getNearestValue compares against its key.
     */
    public interface Mapper<T> {
        int map(T t);
    }

    public static class IntegerMapper implements Mapper<Integer> {

        /**
         * Created eagerly; the constructor is private, so get() is the only way to obtain it.
         */
        private static IntegerMapper instance = new IntegerMapper();

        private IntegerMapper() {

        }

        public static IntegerMapper get() {
            return instance;
        }

        @Override
        public int map(Integer integer) {
            // A null Integer maps to 0 instead of failing on unboxing, so null entries count as 0
            // when searching.
            return integer != null ? integer : 0;
        }
    }

    public static String readFile(String path) {
        // Lines are joined with '\n' whatever the file used, and a '\n' follows even the last
        // line; an empty file gives "". A missing file or read error is printed and yields
        // whatever text was read before it, possibly "".
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), "utf-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    public static byte[] decompressGzip(byte[] zipped) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(zipped);
        GZIPInputStream is;
        // The GZIPInputStream constructor reads the gzip header, so input that is not gzip fails
        // here; the error is printed and rethrown.
        try {
            is = new GZIPInputStream(bis);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        ByteArrayOutputStream bos = null;
        try {
            int BUFFER_SIZE = 8192;
            byte[] data = new byte[BUFFER_SIZE];
            int bytesRead;
            bos = new ByteArrayOutputStream();
            // Copies the inflated stream in 8 KiB chunks until read returns -1; the output buffer
            // grows as needed, so the result holds the whole decompressed payload.
            while ((bytesRead = is.read(data, 0, BUFFER_SIZE)) != -1) {
                bos.write(data, 0, bytesRead);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bos != null) {
                bos.close();
            }
            // Runs in finally, so the gzip stream is closed on success and on failure alike.
            is.close();
        }
    }

    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Signum 1 reads the 16 digest bytes as a positive number, so no minus sign appears;
            // toString(16) drops leading zeros, hence the padding to 32 hex digits. Example: a
            // digest starting with byte 0x0f gives 31 digits and gets one "0" prefixed.
            BigInteger bigInt = new BigInteger(1,messageDigest);
            String md5Hex = bigInt.toString(16);
            while( md5Hex.length() < 32 ) {
                md5Hex = "0" + md5Hex;
            }
            return md5Hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable; callers then get "".
        return "";
    }

    public static final String oldMd5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Same MD5 digest as md5, but returned as Base64 of the raw bytes rather than hex, so
            // the two methods give different strings for the same input.
            return Base64.encode(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Returns the item whose mapped value is closest to key; on ties the later item wins.
    public static <T> T getNearestValue(List<T> items, int key, Mapper<T> mapper) {
        // items must be non-empty, or diff[0] throws ArrayIndexOutOfBoundsException. Example:
        // mapped values 1, 4, 9 with key 5 give diffs 4, 1, 4, and the item at position 1 is
        // returned.
        int[] diff = new int[items.size()];
        for (int i=0;i<items.size();i++) {
            diff[i] = Math.abs(mapper.map(items.get(i)) - key);
        }

        int nearestValue = diff[0];
        int position = 0;
        for (int i=1;i<diff.length;i++){
            if(diff[i]<=nearestValue){
                nearestValue = diff[i];
                position = i;
            }
        }
        return items.get(position);
    }

    public static Category getCategory(List<Category> categories, String id) {

        // Returns the first category whose id matches ignoring case, or null if none; id must not
        // be null since equalsIgnoreCase is called on it.
        for (Category category : categories) {
            if (id.equalsIgnoreCase(category.getId())) {
                return category;
            }
        }

        return null;
    }
}
