// Part of the stand-in for Play Billing (com.android.billingclient:billing): the "Play account" of
// this machine, shared by every BillingClient of the process. Play Billing is a service that is not
// rebuilt, and the stand-in answers unpaid: a purchase flow ends USER_CANCELED unless a test has
// called setNextPurchasePaid(true) just before it.
//
// Products: a small catalogue file, JSON {"products":[{"productId","type","title","description",
// "priceMicros","currency"}]}, read from the path in the system property `solterio.billing.catalogue`,
// else the classpath resource billing/catalogue.json, else stubs/billing/catalogue.json under the
// working directory.
//
// Paid purchases get a random purchase token. Each one issued is kept in memory and, when the system
// property `solterio.billing.tokens` names a file, appended to it as one line
// "<purchaseToken>\t<productId>\t<orderId>\t<packageName>", so a server stand-in in another process can
// accept exactly those tokens. Paid purchases stay owned until consumed.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingStandIn {
    public static final String CATALOGUE_PROPERTY = "solterio.billing.catalogue";
    public static final String TOKENS_PROPERTY = "solterio.billing.tokens";
    private static final String CATALOGUE_RESOURCE = "billing/catalogue.json";
    private static final String CATALOGUE_FILE = "stubs/billing/catalogue.json";

    private static final SecureRandom random = new SecureRandom();
    private static Map<String, ProductDetails> catalogue;
    private static boolean nextPurchasePaid = false;
    /** Paid purchases not yet consumed, by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> issuedTokens = new HashSet<>();

    private BillingStandIn() {
    }

    /** For tests only: the next purchase flow ends paid (true) or cancelled (false, the default). */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    /** For tests only: a fresh account (nothing owned, next purchase unpaid, catalogue read again). */
    public static synchronized void reset() {
        nextPurchasePaid = false;
        // The issued tokens are kept, so a token issued before a reset still passes wasIssuedPaid.
        owned.clear();
        catalogue = null;
    }

    /** Whether the token was issued for a paid purchase (by this process, or listed in the tokens file). */
    public static synchronized boolean wasIssuedPaid(String purchaseToken) {
        if (issuedTokens.contains(purchaseToken)) {
            return true;
        }
        String path = System.getProperty(TOKENS_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        try {
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                // Only the first tab-separated field is compared; a line with no tab counts whole
                // as the token.
                if (line.split("\t", 2)[0].equals(purchaseToken)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    static synchronized Map<String, ProductDetails> catalogue() throws IOException, JSONException {
        if (catalogue == null) {
            JSONArray products = new JSONObject(readCatalogue()).getJSONArray("products");
            Map<String, ProductDetails> map = new LinkedHashMap<>();
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                map.put(p.getString("productId"), new ProductDetails(p.getString("productId"),
                        p.optString("type", BillingClient.ProductType.INAPP), p.getString("title"),
                        p.optString("description"), p.getLong("priceMicros"), p.getString("currency")));
            }
            catalogue = map;
        }
        return catalogue;
    }

    private static String readCatalogue() throws IOException {
        String path = System.getProperty(CATALOGUE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = BillingStandIn.class.getClassLoader().getResourceAsStream(CATALOGUE_RESOURCE)) {
            if (in != null) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        }
        File file = new File(System.getProperty("user.dir"), CATALOGUE_FILE);
        if (!file.isFile()) {
            throw new IOException("no billing catalogue: set " + CATALOGUE_PROPERTY + " or provide " + CATALOGUE_RESOURCE);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Takes the paid flag for one purchase flow; it goes back to unpaid afterwards. */
    static synchronized boolean takeNextPurchasePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    static synchronized boolean ownsProduct(String productId) {
        for (Purchase p : owned.values()) {
            if (p.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static synchronized Purchase issuePaidPurchase(String packageName, ProductDetails product)
            throws JSONException, IOException {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        String orderId = String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        JSONObject json = new JSONObject()
                .put("orderId", orderId)
                .put("packageName", packageName)
                .put("productId", product.getProductId())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .put("quantity", 1)
                .put("acknowledged", false);
        Purchase purchase = new Purchase(json.toString(), "");
        String path = System.getProperty(TOKENS_PROPERTY);
        if (path != null && !path.isEmpty()) {
            // The line is appended before the token is kept in memory: if the write fails, the
            // purchase is neither owned nor issued.
            try (Writer w = new FileWriter(path, StandardCharsets.UTF_8, true)) {
                w.write(token + "\t" + product.getProductId() + "\t" + orderId + "\t" + packageName + "\n");
            }
        }
        issuedTokens.add(token);
        owned.put(token, purchase);
        return purchase;
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned.values()) {
            // A purchase whose product is not in the loaded catalogue, or any purchase while no
            // catalogue is loaded, is left out.
            ProductDetails d = catalogue != null ? catalogue.get(p.getProducts().get(0)) : null;
            if (d != null && d.getProductType().equals(productType)) {
                list.add(p);
            }
        }
        return list;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }
}
