/*
 * STAND-IN for the outside library class com.symbol.common.crypto.KeyDecoder. The real class turns
 * a hidden key string into the private key that decrypts marked request values; that string is
 * not decoded here. decode() returns instead the private key of a stand-in RSA key pair made for
 * this project with openssl, whose certificate ships as the asset mxcsp.pem.
 */
package com.symbol.common.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class KeyDecoder {

    // PKCS#8 private key of the stand-in pair (its certificate: src/main/assets/mxcsp.pem)
    private static final String STAND_IN_PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCxUkEx9yxebt3SAvkAgSop2Vdx"
            + "dqtpORdgFgPANac6QKpA1hutlO+wUK3blzhcmrED5JaumhwBTHP7THLfR7SJzyMOAEya1pi/cR7w"
            + "jVN1L/7Q+vxm5u8lAcgpZf6kl7rSXONuWXRtD09iY/azFmdbXCW8SAEoL/+1t66KkKKema8UPpNo"
            + "gOxaon70uSlwQ6/OCHbmgZS7KD1/Gu5oaxp9omltfyebb/944EfB6u58Y4Q1TZ1p3H9idI+OI4hH"
            + "T7AggSxhE+cQQyyiXpiBWr0A1ctxzBXBU9CzqyuagL58SC+rI3mB0FzidVuBtVPgsOjG+TtGwNue"
            + "RwqPU0buWwjrAgMBAAECgf82uCtmP+BxQ8UwCbrNbQ6V23wgh35d+kA8Zo7BwczZLRtc5rWj21Ic"
            + "FsmP+hpqeVIm4WOeffAmdnFUG0NXo8kSvdkTeQQqxA5fBYmGshYPE8COvOUm3BzwTpx2KgNqx2ff"
            + "gsqsQu6quQ7GThLTMRa0GruKXq38uNMwQH6cRAXq6v6ZOu00LGOKmJ/CYiznnCGnV/fRjou1xW1v"
            + "vlBqtPFxt5yB3hgN3wiK+z3Zk4IHzSUshFqUZzAcmyI5cRiGUTupMm1qw8L6xCtAEWGk8k0M9yyV"
            + "ERwOiSRs2sljatc4VY6FIKKVSnzz2xCOMNSi7xdz+KvatbOagWrODEDTkNECgYEA2DkbSWqgBynG"
            + "GMs2iKsaJFG4iBGSt95k/yz19GxiUiKbOwyLAqUx6uOEEj8rts5cvR2sW29KPqS8O8zQ6jlZTG0u"
            + "hNe78IRtKlYQ2uMFgEiDZndcNzYCVBzL/Wi64LH2QZATd/uEYi7xqycfNSgLFAAEb6f6WhBcOfy7"
            + "fHwOoSMCgYEA0fEX3aYPlRo51m2JUhBjwbhXo8ZFLQKfJvbbQMGjKRTWZL1gX4trKezOUzjOQq0G"
            + "NVmI3TWwK6E5JvAQxQyfrk15QRdNqZpT6FIEZw6wJgu2HycF7lienR77qIvYkTFzDvuuScDdkjdC"
            + "0qrFegPxPnW9Tc4l63nNlTzVLBGriZkCgYEA1koqf+Vbeh3thS8I+gPRIcOYBcqcxPt0zu0JSVeN"
            + "TeecPrZcop+DzE3123ud4Eu+33KkGe4+/7yWDRIczrVNig/+9Ys1aNZltnqbs8Mg9ZVoHMoYq2Ms"
            + "hZ4QkTIVW5EkBLA8i0HLXt81hbF9HVp1ODoYK2yoElB6hsGyMlpkyU8CgYACgh3l4QkIoAKW5EIi"
            + "v91hQCGT7FeBPSnHnmVqNaYMZJpXI8gV/CVwn8qrRd94/nY3hvVSp0SOkOOM6otYv1jdDUHonC2q"
            + "XBSqjuhMjuld2v/3CVFR0q86c1dQYTNaMLwOLsWbTfmXuJ9MwwuO9KMaOu/jERZ05MSnBs4JM8DX"
            + "6QKBgQCfVwrVefnv6gcirvPndbtOm79/haDCTZAe9cGxAAeMLT4kOcvcBfkPRZaqg7ZAOYvkJg7I"
            + "mI6xeFxd0xygtLa2IG6XFuPCnz47K38BgEQCKepffELjysKUKtx3ii2sCp8spfXfuWkNOrcqAr+s"
            + "mhLhgcx3dS8x4bhRR+08hFmnFg==";

    /**
     * Ignores the hidden key string it is given and returns the stand-in private key, or null
     * when the key cannot be built.
     */
    public PrivateKey decode(String hiddenKey) {
        try {
            byte[] der = Base64.decode(STAND_IN_PRIVATE_KEY, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }
}
