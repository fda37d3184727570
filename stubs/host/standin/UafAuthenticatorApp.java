// Stand-in: another app on the device with one FIDO UAF authenticator that answers both as a UAF client and as an ASM (FIDO UAF Android intent and ASM APIs, written from the public specification).
package standin;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class UafAuthenticatorApp {

    public final String aaid;
    public final Map<String, KeyPair> keys = new HashMap<>();
    private int counter;

    public UafAuthenticatorApp(String aaid) {
        this.aaid = aaid;
    }

    /** The result intent for an intent the SDK sent: an ASM request, a client discovery or a client operation. */
    public Intent answer(Intent request) {
        Intent result = new Intent();
        if ("application/fido.uaf_asm+json".equals(request.getType())) {
            return result.putExtra("message", asm(JsonParser.parseString(request.getStringExtra("message")).getAsJsonObject()).toString());
        }
        result.putExtra("errorCode", (short) 0);
        if ("DISCOVER".equals(request.getStringExtra("UAFIntentType"))) {
            JsonObject data = new JsonObject();
            data.add("supportedUAFVersions", JsonParser.parseString("[{\"major\":1,\"minor\":0}]"));
            data.addProperty("clientVendor", "Standin");
            data.addProperty("clientVersion", "1");
            JsonArray authenticators = new JsonArray();
            authenticators.add(JsonParser.parseString("{\"aaid\":\"" + aaid + "\",\"title\":\"Stand-in\",\"userVerification\":2}"));
            data.add("availableAuthenticators", authenticators);
            return result.putExtra("UAFIntentType", "DISCOVER_RESULT").putExtra("discoveryData", data.toString());
        }
        String uaf = JsonParser.parseString(request.getStringExtra("message")).getAsJsonObject().get("uafProtocolMessage").getAsString();
        JsonObject message = JsonParser.parseString(uaf).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject header = message.getAsJsonObject("header");
        JsonObject response = new JsonObject();
        response.add("header", header);
        String op = header.get("op").getAsString();
        if (op.equals("Dereg")) {
            for (var authenticator : message.getAsJsonArray("authenticators")) {
                keys.remove(authenticator.getAsJsonObject().get("keyID").getAsString());
            }
        } else {
            JsonObject fcp = new JsonObject();
            fcp.add("appID", header.get("appID"));
            fcp.add("challenge", message.get("challenge"));
            // facetID is copied from the request's appID, while a real client sets it to the
            // calling app's own facet ID and puts that ID in place of an empty appID.
            fcp.add("facetID", header.get("appID"));
            fcp.add("channelBinding", new JsonObject());
            String fcParams = b64(fcp.toString().getBytes(StandardCharsets.UTF_8));
            response.addProperty("fcParams", fcParams);
            JsonObject assertion = new JsonObject();
            assertion.addProperty("assertionScheme", "UAFV1TLV");
            // Auth signs with whichever stored key the HashMap yields first, whatever keys or
            // AAIDs the request's policy names, whereas a real client picks an authenticator by
            // the policy. With no key stored, next() throws NoSuchElementException.
            assertion.addProperty("assertion", op.equals("Reg") ? register(fcParams) : sign(fcParams, keys.keySet().iterator().next()));
            JsonArray assertions = new JsonArray();
            assertions.add(assertion);
            response.add("assertions", assertions);
        }
        JsonArray responses = new JsonArray();
        responses.add(response);
        JsonObject out = new JsonObject();
        out.addProperty("uafProtocolMessage", op.equals("Dereg") ? "" : responses.toString());
        return result.putExtra("UAFIntentType", "UAF_OPERATION_RESULT").putExtra("message", out.toString());
    }

    private JsonObject asm(JsonObject request) {
        JsonObject response = new JsonObject();
        response.addProperty("statusCode", 0);
        JsonObject args = request.getAsJsonObject("args");
        JsonObject data = new JsonObject();
        switch (request.get("requestType").getAsString()) {
            case "GetInfo":
                data.add("Authenticators", JsonParser.parseString("[{\"authenticatorIndex\":0,\"asmVersions\":[{\"major\":1,\"minor\":0}],"
                        + "\"aaid\":\"" + aaid + "\",\"assertionScheme\":\"UAFV1TLV\",\"attestationTypes\":[15880],\"userVerification\":2,\"title\":\"Stand-in\"}]"));
                break;
            case "Register":
                data.addProperty("assertion", register(args.get("finalChallenge").getAsString()));
                break;
            case "Authenticate":
                data.addProperty("assertion", sign(args.get("finalChallenge").getAsString(), args.getAsJsonArray("keyIDs").get(0).getAsString()));
                break;
            default:
                keys.remove(args.get("keyID").getAsString());
                return response;
        }
        data.addProperty("assertionScheme", "UAFV1TLV");
        response.add("responseData", data);
        return response;
    }

    /** A new P-256 key and its registration assertion with surrogate basic attestation. */
    private String register(String fcParams) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair key = generator.generateKeyPair();
            byte[] keyId = new byte[16];
            new java.security.SecureRandom().nextBytes(keyId);
            keys.put(b64(keyId), key);
            byte[] krd = tlv(0x3E03, cat(tlv(0x2E0B, aaid.getBytes(StandardCharsets.US_ASCII)),
                    tlv(0x2E0E, le(2, 1, 1, 1, 2, 2, 2, 0x101)), tlv(0x2E0A, sha256(fcParams)), tlv(0x2E09, keyId),
                    tlv(0x2E0D, new byte[8]), tlv(0x2E0C, key.getPublic().getEncoded())));
            return b64(tlv(0x3E01, cat(krd, tlv(0x3E08, tlv(0x2E06, signature(key, krd))))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An authentication assertion signed with the key of the given key ID. */
    private String sign(String fcParams, String keyId) {
        // The transaction content hash is always written empty, so no transaction text is ever
        // shown or confirmed, unlike a real authenticator given a request that carries a
        // transaction.
        byte[] signed = tlv(0x3E04, cat(tlv(0x2E0B, aaid.getBytes(StandardCharsets.US_ASCII)), tlv(0x2E0E, le(2, 1, 1, 1, 2, 2)),
                tlv(0x2E0F, new byte[8]), tlv(0x2E0A, sha256(fcParams)), tlv(0x2E10, new byte[0]),
                tlv(0x2E09, Base64.getUrlDecoder().decode(keyId)), tlv(0x2E0D, le(4, ++counter))));
        return b64(tlv(0x3E02, cat(signed, tlv(0x2E06, signature(keys.get(keyId), signed)))));
    }

    private static byte[] signature(KeyPair key, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        return cat(le(2, tag, 2, value.length), value);
    }

    /** Little-endian fields given as (width, value) pairs. */
    private static byte[] le(int... widthsAndValues) {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < widthsAndValues.length; i += 2) {
            int value = widthsAndValues[i + 1];
            if (widthsAndValues[i] == 1) buffer.put((byte) value);
            else if (widthsAndValues[i] == 2) buffer.putShort((short) value);
            else buffer.putInt(value);
        }
        byte[] out = new byte[buffer.position()];
        buffer.flip();
        buffer.get(out);
        return out;
    }

    private static byte[] cat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        for (byte[] part : parts) buffer.put(part);
        byte[] out = new byte[buffer.position()];
        buffer.flip();
        buffer.get(out);
        return out;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
