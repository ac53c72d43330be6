/*
 * Part of the cloud replacement (stands in for the cloud's Django token issuer,
 * "yunos.idc.django.token.get"): one service token and secret per signed-in account, made on
 * first request. The file server replacement asks it for the secret of a token it is shown.
 */
package standin.cloud;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class DjangoTokens {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> BY_ACCOUNT = new HashMap<String, String[]>();
    private static final Map<String, String> SECRETS = new HashMap<String, String>();

    private DjangoTokens() {
    }

    /** {token, secret} of the account, issued on its first request. */
    public static synchronized String[] issue(String account) {
        String[] issued = BY_ACCOUNT.get(account);
        if (issued == null) {
            issued = new String[] {random(), random()};
            BY_ACCOUNT.put(account, issued);
            SECRETS.put(issued[0], issued[1]);
        }
        return issued;
    }

    /** The secret of an issued token, or null when the token was never issued. */
    public static synchronized String secretOf(String token) {
        return token == null ? null : SECRETS.get(token);
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
