/*
 * Robolectric tests for the rsaEncrypt and docReader modules, run through the page bridge on an
 * app launched in setUp. call() invokes module.method with JSON params and returns the callback
 * object, whose "data" or "error" fields the tests read. The RSA checks use a private key from
 * test resources: module output must decrypt with it, and data encrypted or signed with it must
 * decrypt or verify in the module. The docReader checks inspect the viewer intents collected in
 * driver.external.
 */
package com.pelronor.hybird.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.util.StorageDirs;
import com.pelronor.hybird.md.engine.util.WidgetConfigLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the app launched and a top page ready for bridge calls.
        driver = new AppDriver().launch();
    }

    /** Calls module.method through the page bridge and returns the callback it got. */
    private JSONObject call(String module, String method, String params) throws Exception {
        // The bridge call records its callback id, which is used to fetch that call's callback
        // JSON.
        driver.call(module, method, params);
        return driver.callback(driver.lastCallbackId());
    }

    /**
     * In encrypt mode it returns Base64 ciphertext; in decrypt mode it returns UTF-8 text.
     * Encrypting with the private key produces data that the module's public key can decrypt, and
     * PKCS#1 padding must match on both sides.
     */
    private static String rsa(PrivateKey key, int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(c.doFinal(data)) : new String(c.doFinal(data), "UTF-8");
    }

    @Test
    public void rsaEncryptDecryptVerify() throws Exception {
        // The MIME decoder accepts line breaks in the key file, and trim drops the trailing
        // newline before the PKCS#8 key is parsed.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder()
                .decode(new String(Files.readAllBytes(Paths.get("src/test/resources/keys/rsa_private.txt")), "UTF-8").trim())));

        // Each field is encrypted separately. The number 42 comes back as the text "42".
        JSONObject enc = call("rsaEncrypt", "encrypt", "{\"a\":\"hello 你好\",\"n\":42}").getJSONObject("data");
        assertEquals("hello 你好", rsa(key, Cipher.DECRYPT_MODE, Base64.getDecoder().decode(enc.getString("a"))));
        assertEquals("42", rsa(key, Cipher.DECRYPT_MODE, Base64.getDecoder().decode(enc.getString("n"))));

        // The plaintext of "o" is JSON text, and the module returns it as a nested object, so x[1]
        // reads as 2.
        JSONObject dec = new JSONObject().put("t", rsa(key, Cipher.ENCRYPT_MODE, "plain".getBytes("UTF-8")))
                .put("o", rsa(key, Cipher.ENCRYPT_MODE, "{\"x\":[1,2]}".getBytes("UTF-8")));
        JSONObject plain = call("rsaEncrypt", "decrypt", dec.toString()).getJSONObject("data");
        assertEquals("plain", plain.getString("t"));
        assertEquals(2, plain.getJSONObject("o").getJSONArray("x").getInt(1));

        // A SHA1withRSA signature over "content 1" verifies. Swapping the content to "content 2"
        // with the same signature must fail.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update("content 1".getBytes("UTF-8"));
        JSONObject v = new JSONObject().put("content", "content 1").put("sign", Base64.getEncoder().encodeToString(signer.sign()));
        assertTrue(call("rsaEncrypt", "verify", v.toString()).getJSONObject("data").getBoolean("result"));
        v.put("content", "content 2");
        assertFalse(call("rsaEncrypt", "verify", v.toString()).getJSONObject("data").getBoolean("result"));

        // Empty params, malformed JSON and a missing sign each give their own error text.
        assertEquals("传入的参数为空", call("rsaEncrypt", "encrypt", "").getString("error"));
        assertEquals("传入的参数格式错误", call("rsaEncrypt", "encrypt", "[1").getString("error"));
        assertEquals("传入的参数格式错误", call("rsaEncrypt", "decrypt", "nojson").getString("error"));
        assertEquals("content和sign不能为空", call("rsaEncrypt", "verify", "{\"content\":\"c\"}").getString("error"));
    }

    @Test
    public void rsaWithoutKeyInConfig() throws Exception {
        JsonObject sdk = WidgetConfigLoader.loadConfig(driver.app).thirdPartySDKConfig;
        // The cached config object is edited in place. The key is put back in finally so it is
        // present again after this test.
        JsonElement rsa = sdk.remove("rsaEncrypt");
        try {
            assertEquals("请在Config.json中配置rsaEncrypt公钥", call("rsaEncrypt", "encrypt", "{}").getString("error"));
        } finally {
            sdk.add("rsaEncrypt", rsa);
        }
    }

    @Test
    public void docReaderOpensViewerByExtension() throws Exception {
        // Extension and expected MIME type pairs. ".PPTX" is upper case, so extension matching
        // must ignore case.
        String[][] types = {{".txt", "text/plain"}, {".pdf", "application/pdf"}, {".doc", "application/msword"},
                {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {".xls", "application/vnd.ms-excel"},
                {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {".ppt", "application/vnd.ms-powerpoint"},
                {".PPTX", "application/vnd.openxmlformats-officedocument.presentationml.presentation"}};
        for (String[] t : types) {
            JSONObject cb = call("docReader", "open", "{\"path\":\"fs://docs/a" + t[0] + "\"}");
            assertTrue(cb.getJSONObject("data").getBoolean("status"));
            assertTrue(cb.isNull("error"));
            Intent viewer = driver.external.remove(driver.external.size() - 1);
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(t[1], viewer.getType());
            assertEquals(new File(StorageDirs.getBasePath(), "docs/a" + t[0]).getPath(), viewer.getData().getPath());
        }
        assertTrue(call("docReader", "open", "{\"path\":\"wgt://doc/b.pdf\"}").getJSONObject("data").getBoolean("status"));
        assertEquals("application/pdf", driver.external.get(0).getType());
        JSONObject unknown = call("docReader", "open", "{\"path\":\"wgt://doc/b.zip\"}");
        assertFalse(unknown.getJSONObject("data").getBoolean("status"));
        // An unknown extension reports status false and an error under the key "code:2".
        assertEquals("文件格式不支持", unknown.getJSONObject("error").getString("code:2"));
        // An http path fails with "code:1" and starts no intent, so exactly one intent remains.
        assertEquals("文件不存在", call("docReader", "open", "{\"path\":\"http://h.test/b.pdf\"}").getJSONObject("error").getString("code:1"));
        assertEquals(1, driver.external.size());
        // With checkActivities on, Robolectric fails startActivity when no activity resolves the
        // intent, and the module then reports the "code:2" error even for a PDF.
        shadowOf(driver.app).checkActivities(true);
        assertEquals("文件格式不支持", call("docReader", "open", "{\"path\":\"fs://docs/a.pdf\"}").getJSONObject("error").getString("code:2"));
    }
}
