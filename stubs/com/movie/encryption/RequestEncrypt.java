// Stand-in for the request-encryption library com.movie.encryption (outside code, not served
// here). It packs the fields put since init() into one JSON object and Base64-encodes it for the
// single "param" form field, and decodes a Base64 reply back to text: the format the stub server
// (stubserver.StubServer) reads and writes. It holds no key: putExtra takes the caller's key and
// ignores it, and decryptParam decrypts nothing, so no stored purchase receipt ever reads as valid.
package com.movie.encryption;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class RequestEncrypt {
    private static final RequestEncrypt INSTANCE = new RequestEncrypt();

    private JSONObject fields = new JSONObject();

    public static RequestEncrypt getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        fields = new JSONObject();
    }

    public synchronized void put(String key, String value) {
        try {
            fields.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putExtra(String key, String value) {
    }

    public synchronized String toJsonParam2() {
        return Base64.encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Decodes a reply; one that is not Base64 decodes to "". */
    public String toJsonParam3(String content) {
        try {
            return new String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public String decryptParam(String param) {
        return "";
    }
}
