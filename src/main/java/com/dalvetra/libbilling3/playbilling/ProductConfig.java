/*
 * Describes per-app store catalogues. Each factory builds a list of entries, and each entry
 * carries a product id, string resource ids for its title and description, and a category. Each
 * config also carries two flags for showing the avatar and point shops. forLite and forBetting
 * each list two membership products and six gem products; they differ in id prefix and in both
 * flags. toInAppProduct turns an entry into an InAppProduct of type INAPP using text the caller
 * supplies.
 */
package com.dalvetra.libbilling3.playbilling;

import com.android.billingclient.api.BillingClient;
import com.dalvetra.libbilling3.R;

import java.util.ArrayList;
import java.util.List;

public class ProductConfig {

    public enum ProductCategory {
        MEMBERSHIP,
        GEM
    }

    /**
     * One catalogue item; titleRes and descRes are Android string resource ids, not text.
     */
    public static class Entry {
        public final String id;
        public final int titleRes;
        public final int descRes;
        public final ProductCategory category;

        public Entry(String id, int titleRes, int descRes, ProductCategory category) {
            this.id = id;
            this.titleRes = titleRes;
            this.descRes = descRes;
            this.category = category;
        }
    }

    /**
     * Kept as the list passed to the Builder, in insertion order.
     */
    public final List<Entry> entries;
    public final boolean showAvatarShop;
    public final boolean showPointShop;

    private ProductConfig(Builder builder) {
        this.entries = builder.entries;
        this.showAvatarShop = builder.showAvatarShop;
        this.showPointShop = builder.showPointShop;
    }

    // === 각 앱이 유지해야 하는 “단 하나”의 설정값들 (품목/분류/표기) ===
    public static ProductConfig forLite() {
        List<Entry> list = new ArrayList<>();
        // Both membership entries share the same title and description resources.
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.master", R.string.product_membership_title1, R.string.product_membership_desc1, ProductCategory.MEMBERSHIP));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.master6", R.string.product_membership_title1, R.string.product_membership_desc1, ProductCategory.MEMBERSHIP));
        // Gem entries differ only in id and title resource; all share one description resource.
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem30", R.string.product_gem_title_30, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem50", R.string.product_gem_title_50, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem100", R.string.product_gem_title_100, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem300", R.string.product_gem_title_300, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem500", R.string.product_gem_title_500, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.dalvetra.lite.solterio.baduk.tgem1000", R.string.product_gem_title_1000, R.string.product_gem_desc, ProductCategory.GEM));
        // Lite hides both shops, overriding the builder's default of true.
        return new ProductConfig.Builder(list)
                .showAvatarShop(false)
                .showPointShop(false)
                .build();
    }
    public static ProductConfig forBetting() {
        List<Entry> list = new ArrayList<>();
        list.add(new Entry("com.solterio.baduk.master", R.string.product_membership_title1, R.string.product_membership_desc1, ProductCategory.MEMBERSHIP));
        list.add(new Entry("com.solterio.baduk.master6", R.string.product_membership_title1, R.string.product_membership_desc1, ProductCategory.MEMBERSHIP));
        list.add(new Entry("com.solterio.baduk.tgem30", R.string.product_gem_title_30, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.solterio.baduk.tgem50", R.string.product_gem_title_50, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.solterio.baduk.tgem100", R.string.product_gem_title_100, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.solterio.baduk.tgem300", R.string.product_gem_title_300, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.solterio.baduk.tgem500", R.string.product_gem_title_500, R.string.product_gem_desc, ProductCategory.GEM));
        list.add(new Entry("com.solterio.baduk.tgem1000", R.string.product_gem_title_1000, R.string.product_gem_desc, ProductCategory.GEM));
        // Setting both flags to true repeats the builder defaults.
        return new ProductConfig.Builder(list)
                .showAvatarShop(true)
                .showPointShop(true)
                .build();
    }

    /**
     * The type is always INAPP, and the title and description come from the arguments rather than
     * from the entry's resource ids.
     */
    public InAppProduct toInAppProduct(Entry entry, String title, String description) {
        return new InAppProduct(entry.id, BillingClient.ProductType.INAPP, title, description, entry.category);
    }

    // ===== Builder =====
    public static class Builder {
        private final List<Entry> entries;
        /**
         * Both shop flags default to true when not set.
         */
        private boolean showAvatarShop = true;
        private boolean showPointShop = true;

        public Builder(List<Entry> entries) {
            this.entries = entries;
        }

        public Builder showAvatarShop(boolean v) {
            this.showAvatarShop = v;
            return this;
        }

        public Builder showPointShop(boolean v) {
            this.showPointShop = v;
            return this;
        }

        /**
         * The flags are copied when the config is built, so later setter calls do not change a
         * config already built.
         */
        public ProductConfig build() {
            return new ProductConfig(this);
        }
    }
}
