/*
 * Tests the shop against the app's billing and a local server data directory: each test signs in
 * through a page link, opens ShopActivity from the intent the app started, and drives its tab
 * views, waiting with AppDriver.runUntil for asynchronous results. Outcomes are checked in three
 * places: the views and dialogs shown, the accounts.properties file under ServerStandIn.data(),
 * and the purchases still owned as seen by a second BillingClient the helpers open. BillingStandIn
 * answers purchases unpaid until setNextPurchasePaid(true), so each paid path sets it just before
 * its click. setUp and tearDown save and restore the tokens system property and reset billing,
 * WorkManager and the point shop registration, since these are static and outlive a single test.
 */
package com.dalvetra.solterio;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.BillingStandIn;
import com.dalvetra.commonlibrary.shop.PointShopProtocol;
import com.dalvetra.libbilling3.R;
import com.dalvetra.libbilling3.shop.ShopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop (libbilling3) from the start and through the bridge: the page's shop links, ShopActivity's tabs and
 * balances, membership and gem purchases through the eligibility chain, Play Billing (its stand-in: unpaid unless the
 * test sets the next purchase paid) and the server's verification, avatars bought with gems, the point shop through
 * the page, owned purchases picked up at sign-in and when the shop resumes, and the error paths.
 * The server stand-in's shop data: stubs/server/data/shop (gplayer1 has 120 gems and 5,000 points; kplayer1 is near
 * its monthly payment limit).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Page link that signs gplayer1 in; every shop test but the guest one needs a signed-in user,
     * because guests are refused.
     */
    static final String SIGN_IN = "solterio://SolterioLogin?id=gplayer1&pw=gpw7741&svr=1&provider=1&nick=PlayerOne"
            + "&org_id=10001&enc_nick=UGxheWVyT25l";
    /**
     * Signs in kplayer1, whose recorded monthly total stays at 66000 when its membership purchase
     * is refused.
     */
    static final String SIGN_IN_NEAR_LIMIT = "solterio://SolterioLogin?id=kplayer1&pw=kpw2210&svr=1&provider=3"
            + "&nick=KakaoOne&org_id=10002&enc_nick=S2FrYW9PbmU";

    MainActivity main;
    WebView webView;
    /**
     * The property's value before the test, null if it was unset, restored in tearDown.
     */
    String tokensProperty;

    @Before
    public void setUp() throws Exception {
        // Read before it is overwritten below.
        tokensProperty = System.getProperty(BillingStandIn.TOKENS_PROPERTY);
        // the app's billing stand-in and the server stand-in agree on the file of paid tokens
        System.setProperty(BillingStandIn.TOKENS_PROPERTY, ServerStandIn.billingTokens());
        // Both resets run before the app launches, so its billing connection and work queue start
        // from fresh state.
        BillingStandIn.reset();
        WorkManagerReset.reset();
        main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = AppDriver.webView(main);
        // Billing3's Play connection (set up in onCreate) answers on the main looper
        AppDriver.runFor(500);
    }

    @After
    public void tearDown() throws Exception {
        // System.setProperty rejects a null value, so an unset property has to be cleared instead.
        if (tokensProperty == null) {
            System.clearProperty(BillingStandIn.TOKENS_PROPERTY);
        } else {
            System.setProperty(BillingStandIn.TOKENS_PROPERTY, tokensProperty);
        }
        BillingStandIn.reset();
        WorkManagerReset.reset();
        // The registration outlives the activity, so it is dropped here for the next test.
        PointShopProtocol.unregister();
    }

    @Test
    public void guestGetsNotAvailableFromBothShopLinks() {
        String notForGuests = main.getString(com.dalvetra.commonlibrary.R.string.msg_not_available_to_guests);

        // Both shop links, tgmall and member_shop, give guests the same toast.
        AppDriver.page(webView, "solterio://tgmall");
        assertEquals(notForGuests, AppDriver.latestToast());
        AppDriver.page(webView, "solterio://member_shop");
        assertEquals(notForGuests, AppDriver.latestToast());

        // startedShop drains every started intent; null means neither link started ShopActivity.
        assertNull(startedShop());
    }

    @Test
    public void signedInUserGetsTheShopWithThreeTabsBalancesAndBack() {
        AppDriver.page(webView, SIGN_IN);
        // member_shop starts the shop too; startedShop consumes that intent, so openShop below
        // works with tgmall's intent alone.
        AppDriver.page(webView, "solterio://member_shop");
        assertNotNull(startedShop());
        ShopActivity shop = openShop("solterio://tgmall");

        // Balances load asynchronously and are shown with thousands separators, hence "5,000".
        assertTrue(AppDriver.runUntil(() -> "120".equals(text(shop, R.id.tv_my_gem))
                && "5,000".equals(text(shop, R.id.tv_my_point)), 10000));
        ViewPager2 pager = shop.findViewById(R.id.shop_view_pager);
        // Pager positions are 0 membership, 1 avatars and gems, 2 point shop; tabView and gemRow
        // rely on these positions.
        assertEquals(3, pager.getAdapter().getItemCount());
        for (int tab : new int[]{R.id.tab_membership, R.id.tab_avatar_shop, R.id.tab_point_shop}) {
            assertEquals(View.VISIBLE, shop.findViewById(tab).getVisibility());
        }
        // The click changes the pager page; 300 ms of looper lets the change finish before the
        // index is read.
        shop.findViewById(R.id.tab_point_shop).performClick();
        AppDriver.runFor(300);
        assertEquals(2, pager.getCurrentItem());

        shop.findViewById(R.id.btn_shop_back).performClick();
        // Back finishes the shop.
        assertTrue(shop.isFinishing());
    }

    @Test
    public void membershipUnpaidLeavesTheButtonsUsablePaidIsVerifiedConsumedAndLogsOut() throws Exception {
        AppDriver.page(webView, SIGN_IN);
        ShopActivity shop = openShop("solterio://member_shop");
        View tab = tabView(shop, 0);
        // The plan selector appears only once the plans have loaded, so it is polled before
        // clicking.
        assertTrue(AppDriver.runUntil(() -> tab.findViewById(R.id.section_plan_selector).getVisibility() == View.VISIBLE, 10000));
        TextView oneMonth = tab.findViewById(R.id.btn_plan_1month);
        // The button text is the failure message, so a wrong price shows what was displayed.
        assertTrue(oneMonth.getText().toString(), oneMonth.getText().toString().contains("9,900"));

        // the billing stand-in answers unpaid: after both eligibility checks the flow ends cancelled
        oneMonth.performClick();
        // The progress overlay is shown synchronously on the click.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.progress_background).getVisibility());
        // Waits until both eligibility works succeeded and the overlay is hidden again, which
        // happens when the unpaid flow ends.
        boolean cancelled = AppDriver.runUntil(() -> eligibilityStates().equals(List.of(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED))
                && tab.findViewById(R.id.progress_background).getVisibility() == View.GONE, 20000);
        // Joins the chain states, latest dialog texts and overlay visibility so a timeout shows
        // where the flow stopped.
        assertTrue(eligibilityStates() + " " + AppDriver.latestDialogTexts() + " " + tab.findViewById(R.id.progress_background).getVisibility(), cancelled);
        // Extra looper time so the button is re-enabled before it is checked.
        AppDriver.runFor(200);
        assertTrue(oneMonth.isEnabled());
        // Level still 1: an unpaid purchase never reaches the server.
        assertEquals("1", shopAccounts().getProperty("gplayer1.level"));

        // Only the next purchase is paid; the same button is clicked again.
        BillingStandIn.setNextPurchasePaid(true);
        oneMonth.performClick();
        // The success dialog follows server verification and consumption.
        Dialog success = waitForDialog(main.getString(R.string.success_billing_consume));
        assertEquals("26", shopAccounts().getProperty("gplayer1.level"));
        // The server records level 26 and a month total equal to this one 9,900 plan.
        assertEquals("9900", shopAccounts().getProperty("gplayer1.monthOrderTotalVat"));
        // A fresh client sees nothing owned: the purchase was consumed.
        assertTrue(ownedPurchases().isEmpty());

        // The dialog's positive button finishes the shop and makes the page run the DO_LOGOUT
        // call.
        success.findViewById(com.dalvetra.commonlibrary.R.id.dialog_btn_positive).performClick();
        assertTrue(shop.isFinishing());
        assertTrue(AppDriver.runUntil(() -> "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGOUT')".equals(AppDriver.lastLoaded(webView)), 5000));
    }

    @Test
    public void gemPackPaidIsVerifiedConsumedAndUpdatesTheGemBalance() throws Exception {
        AppDriver.page(webView, SIGN_IN);
        ShopActivity shop = openShop("solterio://tgmall");
        // Waits for the starting balance so that the 150 below comes from this purchase.
        assertTrue(AppDriver.runUntil(() -> "120".equals(text(shop, R.id.tv_my_gem)), 10000));
        // The row is found by its visible title rather than its position.
        View gems30 = gemRow(shop, main.getString(R.string.product_gem_title_30));

        BillingStandIn.setNextPurchasePaid(true);
        gems30.findViewById(R.id.btn_gem_buy).performClick();

        // The success message is formatted with the new balance: 120 + 30 = 150.
        waitForDialog(main.getString(R.string.success_gem_purchase_with_balance, 150));
        assertEquals("150", text(shop, R.id.tv_my_gem));
        assertEquals("150", shopAccounts().getProperty("gplayer1.gem"));
        // A single work in the chain here, against two for the membership plan.
        assertEquals(List.of(WorkInfo.State.SUCCEEDED), eligibilityStates());
        // Consumed after verification, so nothing stays owned.
        assertTrue(ownedPurchases().isEmpty());
    }

    @Test
    public void avatarsShowTheirImagesDimWhenUnaffordableAndAreBoughtWithGems() throws Exception {
        AppDriver.page(webView, SIGN_IN);
        ShopActivity shop = openShop("solterio://tgmall");
        // The avatar list shares tab 1 with the gem products.
        RecyclerView avatars = tabView(shop, 1).findViewById(R.id.rv_avatar_list);
        // three avatars, dearest first (300, 100, 50 gems); the balance is 120 gems
        boolean shown = AppDriver.runUntil(() -> "120".equals(text(shop, R.id.tv_my_gem)) && avatars.getAdapter().getItemCount() == 3
                && avatarCards(avatars).size() >= 2 && avatarCards(avatars).get(0).getAlpha() < 0.5f
                && avatarCards(avatars).stream().allMatch(c -> ((ImageView) c.findViewById(R.id.iv_avatar)).getDrawable() != null), 15000);
        // The failure message lists balance, item count, bound cards, alpha and drawable per card,
        // and list height, since unbound rows are missing from avatarCards.
        assertTrue(text(shop, R.id.tv_my_gem) + " " + avatars.getAdapter().getItemCount() + " " + avatarCards(avatars).size() + " "
                + avatarCards(avatars).stream().map(c -> c.getAlpha() + "/" + ((ImageView) c.findViewById(R.id.iv_avatar)).getDrawable()).toList()
                + " " + avatars.getHeight(), shown);
        List<View> cards = avatarCards(avatars);
        // Position 0 is the dearest avatar, at 300 gems.
        assertEquals("Dragon Master", ((TextView) cards.get(0).findViewById(R.id.tv_avatar_name)).getText().toString());
        // 300 gems exceeds the 120 balance, so its card is dimmed to 0.4.
        assertEquals(0.4f, cards.get(0).getAlpha(), 0.001f);
        // 100 gems is within 120, so full alpha.
        assertEquals(1.0f, cards.get(1).getAlpha(), 0.001f);

        // Buys the 100-gem avatar at position 1.
        cards.get(1).findViewById(R.id.btn_avatar_buy).performClick();
        // The confirm text is msg_purchase, a newline, then the avatar's name and price in
        // parentheses.
        Dialog confirm = waitForDialog(main.getString(R.string.msg_purchase) + "\nCrane Sage (100)");
        confirm.findViewById(com.dalvetra.commonlibrary.R.id.dialog_btn_positive).performClick();

        waitForDialog(main.getString(R.string.success_avatar_purchase));
        // 120 - 100 = 20, polled because the balance refreshes asynchronously.
        assertTrue(AppDriver.runUntil(() -> "20".equals(text(shop, R.id.tv_my_gem)), 10000));
        // The server's avatars value for gplayer1 reads 2 after the purchase.
        assertEquals("2", shopAccounts().getProperty("gplayer1.avatars"));
        // With 20 gems left the 100-gem card now counts as unaffordable and dims.
        assertTrue(AppDriver.runUntil(() -> avatarCards(avatars).get(1).getAlpha() < 0.5f, 5000));
    }

    @Test
    public void pointShopGetsItsItemsFromThePageAndBuysThroughIt() throws Exception {
        AppDriver.page(webView, SIGN_IN);
        ShopActivity shop = openShop("solterio://tgmall");
        // Opening the shop makes the page be asked for point items; the test waits until that call
        // is the WebView's last load.
        assertTrue(AppDriver.runUntil(() -> "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_POINT_SHOP_GET_ITEMS')"
                .equals(AppDriver.lastLoaded(webView)), 10000));

        // The items as the page would answer: a JSON array of code, name, price and frame number.
        String items = "[{\"code\":\"GOLD2\",\"name\":\"Gold double\",\"sellingPrice\":300,\"imageFrameNo\":22},"
                + "{\"code\":\"SILVER2\",\"name\":\"Silver double\",\"sellingPrice\":100,\"imageFrameNo\":23}]";
        // The array travels URL-encoded as one query parameter, with the point balance beside it.
        AppDriver.page(webView, "solterio://PointShopItems?items=" + URLEncoder.encode(items, StandardCharsets.UTF_8) + "&point=1000");
        RecyclerView list = tabView(shop, 2).findViewById(R.id.rv_point_items);
        // Both rows laid out before the first one is read.
        assertTrue(AppDriver.runUntil(() -> list.getChildCount() == 2, 5000));
        View gold = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Gold double", ((TextView) gold.findViewById(R.id.tv_point_item_name)).getText().toString());

        // quantity 1 to 10
        assertFalse(gold.findViewById(R.id.btn_point_minus).isEnabled());
        // Twelve clicks, yet the count stops at 10.
        for (int i = 0; i < 12; i++) {
            clickInRow(list, 0, R.id.btn_point_plus);
        }
        assertEquals("10", rowText(list, 0, R.id.tv_point_item_count));
        // The holder is looked up again rather than reusing gold, since the row can be rebound
        // after the count changes.
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_point_plus).isEnabled());
        // 10 - 7 = 3.
        for (int i = 0; i < 7; i++) {
            clickInRow(list, 0, R.id.btn_point_minus);
        }
        assertEquals("3", rowText(list, 0, R.id.tv_point_item_count));

        clickInRow(list, 0, R.id.btn_point_buy);
        // The confirm text carries name, quantity 3 and total 900 = 3 × 300.
        Dialog confirm = waitForDialog(main.getString(R.string.point_shop_confirm_buy, "Gold double", 3, 900));
        confirm.findViewById(com.dalvetra.commonlibrary.R.id.dialog_btn_positive).performClick();
        // Checked without waiting: the positive button loads the buy call synchronously, passing
        // code and quantity as strings.
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_POINT_SHOP_BUY','GOLD2','3')", AppDriver.lastLoaded(webView));

        // The page reports the result; error 0 leads to the success dialog.
        AppDriver.page(webView, "solterio://PointShopBuyResult?error=0&point=100");
        waitForDialog(main.getString(R.string.point_shop_success_buy));
    }

    @Test
    public void ownedPurchasesAreVerifiedAndConsumedAtSignInAndWhenTheShopResumes() throws Exception {
        // bought on the Play account while the app was not there to verify them (e.g. it was closed)
        payOutsideTheApp("com.solterio.baduk.tgem100");
        // One paid, unconsumed purchase before the user has signed in.
        assertEquals(1, ownedPurchases().size());

        AppDriver.page(webView, SIGN_IN);
        // Sign-in alone verifies and consumes it.
        assertTrue(AppDriver.runUntil(() -> ownedPurchases().isEmpty(), 20000));
        // 120 + 100 = 220.
        assertEquals("220", shopAccounts().getProperty("gplayer1.gem"));

        // A second purchase while signed in but with the shop closed.
        payOutsideTheApp("com.solterio.baduk.tgem30");
        ShopActivity shop = openShop("solterio://tgmall");
        // Opening the shop picks it up: 220 + 30 = 250.
        assertTrue(AppDriver.runUntil(() -> ownedPurchases().isEmpty(), 20000));
        assertEquals("250", shopAccounts().getProperty("gplayer1.gem"));
        shop.finish();
    }

    @Test
    public void monthlyPaymentLimitExceededStopsThePurchaseWithItsDialog() throws Exception {
        AppDriver.page(webView, SIGN_IN_NEAR_LIMIT);
        ShopActivity shop = openShop("solterio://member_shop");
        View tab = tabView(shop, 0);
        // The plan selector must be visible before the click, as in the membership test.
        assertTrue(AppDriver.runUntil(() -> tab.findViewById(R.id.section_plan_selector).getVisibility() == View.VISIBLE, 10000));

        tab.findViewById(R.id.btn_plan_1month).performClick();

        // The limit dialog is found by its first message part.
        Dialog limit = waitForDialog(main.getString(R.string.error_monthly_payment_limit_msg1));
        String message = ((TextView) limit.findViewById(com.dalvetra.commonlibrary.R.id.dialog_message)).getText().toString();
        // The message also holds msg4 followed by "4,000".
        assertTrue(message, message.contains(main.getString(R.string.error_monthly_payment_limit_msg4) + "4,000"));
        // Both chain works failed, and no purchase was started.
        assertEquals(List.of(WorkInfo.State.FAILED, WorkInfo.State.FAILED), eligibilityStates());
        // The button is usable again after the refusal.
        assertTrue(tab.findViewById(R.id.btn_plan_1month).isEnabled());
        // The month total is unchanged at 66000.
        assertEquals("66000", shopAccounts().getProperty("kplayer1.monthOrderTotalVat"));
    }

    @Test
    public void serverVerificationFailingShowsItsErrorDialog() throws Exception {
        // the app's billing writes its paid tokens where the server stand-in does not look: Play does not know them
        System.setProperty(BillingStandIn.TOKENS_PROPERTY, Files.createTempFile("unknown-tokens", ".txt").toString());
        // Sign-in comes after the property change, so the purchase below writes its token to the
        // temp file.
        AppDriver.page(webView, SIGN_IN);
        ShopActivity shop = openShop("solterio://tgmall");
        View gems30 = gemRow(shop, main.getString(R.string.product_gem_title_30));

        BillingStandIn.setNextPurchasePaid(true);
        gems30.findViewById(R.id.btn_gem_buy).performClick();

        Dialog error = waitForDialog(main.getString(R.string.server_verification_error_title));
        String message = ((TextView) error.findViewById(com.dalvetra.commonlibrary.R.id.dialog_message)).getText().toString();
        // The message is the error code label, "0011 ", then that code's text.
        assertEquals(main.getString(R.string.error_server_verification_ecode) + "0011 "
                + main.getString(R.string.error_server_verification_ecode_0011), message);
        // Balance unchanged at 120: the server granted nothing.
        assertEquals("120", shopAccounts().getProperty("gplayer1.gem"));
        // not consumed: it stays owned for a later check
        assertEquals(1, ownedPurchases().size());
        // The row is looked up again; its buy button is enabled once more after the error.
        assertTrue(gemRow(shop, main.getString(R.string.product_gem_title_30)).findViewById(R.id.btn_gem_buy).isEnabled());
    }

    // ---- helpers

    /** The ShopActivity the app started (the last of the started screens), or null. */
    Intent startedShop() {
        Intent started;
        Intent shop = null;
        // Drains the whole queue and keeps the last ShopActivity intent; every other started
        // intent is discarded, so a second call returns null until something new starts.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            // Implicit intents have no component, hence the null check before the class name.
            if (started.getComponent() != null && ShopActivity.class.getName().equals(started.getComponent().getClassName())) {
                shop = started;
            }
        }
        return shop;
    }

    /** The page opens the shop; the started screen is created as the system would. */
    ShopActivity openShop(String url) {
        AppDriver.page(webView, url);
        Intent intent = startedShop();
        assertNotNull(intent);
        // On a device the first traversal (ViewPager2 adds the tabs) comes before any reply to onResume's requests: the
        // window is added in the same message as onResume. Robolectric's setup() runs the looper between resume and
        // visible, so the window is made visible first here.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).create().start().postCreate(null)
                .visible().resume().postResume().get();
        // 200 ms of looper lets the shop's first requests from onResume be answered before the
        // test reads views.
        AppDriver.runFor(200);
        return shop;
    }

    /** The view of the shop's tab at a pager position, once ViewPager2 has created it. */
    static View tabView(ShopActivity shop, int position) {
        // A one-element array lets the lambda hand the found view out.
        View[] view = new View[1];
        AppDriver.runUntil(() -> {
            // ViewPager2's fragment adapter tags each fragment "f" plus its item id; with default
            // ids that equals the position.
            Fragment f = shop.getSupportFragmentManager().findFragmentByTag("f" + position);
            // The fragment can exist before its view is created, so null is polled past too.
            view[0] = f == null ? null : f.getView();
            return view[0] != null;
        }, 5000);
        // runUntil's result is not checked; this assertion reports the timeout instead.
        assertNotNull(view[0]);
        return view[0];
    }

    static View gemRow(ShopActivity shop, String title) {
        // Gem products live in tab 1 beside the avatars.
        RecyclerView gems = tabView(shop, 1).findViewById(R.id.rv_gem_products);
        View[] row = new View[1];
        assertTrue(AppDriver.runUntil(() -> {
            // Only laid-out children are scanned, so a row off screen is not found until it is
            // laid out.
            for (int i = 0; i < gems.getChildCount(); i++) {
                View c = gems.getChildAt(i);
                if (title.equals(((TextView) c.findViewById(R.id.tv_gem_title)).getText().toString())) {
                    row[0] = c;
                    return true;
                }
            }
            return false;
        }, 10000));
        return row[0];
    }

    static List<View> avatarCards(RecyclerView avatars) {
        List<View> cards = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = avatars.getAdapter();
        // The adapter check in the condition gives an empty list until an adapter is set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = avatars.findViewHolderForAdapterPosition(i);
            // Positions not laid out have no holder and are skipped, so list indices equal adapter
            // positions only while every earlier position is bound.
            if (h != null) {
                cards.add(h.itemView);
            }
        }
        return cards;
    }

    static void clickInRow(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // 60 ms of looper lets the row rebind before the next click or read.
        AppDriver.runFor(60);
    }

    static String rowText(RecyclerView list, int position, int id) {
        // Reads through the current holder for the position, never a cached view.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static String text(ShopActivity shop, int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    /** Waits for a shown dialog with this text (or a text containing it) and returns it. */
    static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        // Searches newest first and skips dismissed dialogs, so an older dialog with the same text
        // cannot match.
        BooleanSupplier shown = () -> {
            List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
            Collections.reverse(dialogs);
            for (Dialog d : dialogs) {
                List<String> texts = d.isShowing() ? AppDriver.dialogTexts(d) : List.of();
                // A contains match, so a formatted message is found by its fixed part.
                if (texts.stream().anyMatch(t -> t.contains(text))) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        };
        // Up to 20 s; the failure message lists the latest dialog's texts.
        assertTrue("no dialog with " + text + "; last: " + AppDriver.latestDialogTexts(), AppDriver.runUntil(shown, 20000));
        return found[0];
    }

    /** The states of the purchase eligibility chain's work, in the order of the chain. */
    List<WorkInfo.State> eligibilityStates() {
        try {
            // get() blocks on the future for the unique work's infos.
            List<WorkInfo> infos = new ArrayList<>(WorkManager.getInstance(main)
                    .getWorkInfosForUniqueWork("PURCHASE_ELIGIBILITY_WORK").get());
            // The key is false for PaymentLimitWorker and true for others, and false sorts first,
            // so the limit work leads; List.sort is stable, so others keep their order.
            infos.sort((a, b) -> Boolean.compare(!a.getTags().contains("PaymentLimitWorker"), !b.getTags().contains("PaymentLimitWorker")));
            List<WorkInfo.State> states = new ArrayList<>();
            for (WorkInfo info : infos) {
                states.add(info.getState());
            }
            return states;
        } catch (Exception e) {
            // Wraps the future's checked exceptions so callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** The server stand-in's shop account data as it is now. */
    static Properties shopAccounts() throws Exception {
        Properties p = new Properties();
        // Read afresh each call, so it reflects every write the server made since the last read.
        p.load(new StringReader(Files.readString(ServerStandIn.data().resolve("shop/accounts.properties"))));
        return p;
    }

    /** A client of the Play account (the billing stand-in), as another session of the app would have. */
    BillingClient playClient() {
        // A new client separate from the app's; its purchase listener ignores updates.
        BillingClient client = BillingClient.newBuilder(main).setListener((result, purchases) -> { })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        boolean[] ready = new boolean[1];
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Ready only on OK; a disconnection leaves it false and the wait below fails.
                ready[0] = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // 2 s for the connection.
        assertTrue(AppDriver.runUntil(() -> ready[0], 2000));
        return client;
    }

    /** A paid purchase of the product on the Play account, made outside this app session and not consumed. */
    void payOutsideTheApp(String productId) {
        BillingClient client = playClient();
        List<ProductDetails> details = new ArrayList<>();
        // Queries details of one INAPP product id, needed to launch its flow.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (result, found) -> details.addAll(found.getProductDetailsList()));
        // Waits for the details, since the flow needs them.
        assertTrue(AppDriver.runUntil(() -> !details.isEmpty(), 2000));
        // Set just before the flow so this purchase lands paid; nobody consumes it, so it stays
        // owned.
        BillingStandIn.setNextPurchasePaid(true);
        client.launchBillingFlow(main, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
        // 100 ms for the flow's result to be recorded.
        AppDriver.runFor(100);
    }

    List<Purchase> ownedPurchases() {
        // A fresh client per call, so the answer does not depend on the app's own client.
        BillingClient client = playClient();
        List<Purchase> owned = new ArrayList<>();
        boolean[] done = new boolean[1];
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    // Copies the query's list into owned before done is set, so the wait ends only
                    // once the list is filled.
                    owned.addAll(purchases);
                    done[0] = true;
                });
        assertTrue(AppDriver.runUntil(() -> done[0], 2000));
        return owned;
    }
}
