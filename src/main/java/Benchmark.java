/*
 * Measures how fast activity matching runs over inverted indexes built with RoaringBitmap. main
 * generates 10,000 random activities, then maps each product, tag, classify, brand, area, user
 * type, user tag and store id to the bitmap of activity ids that list it. It compresses every
 * bitmap and passes all the indexes to benchmark. benchmark draws one random shopper context and
 * 50 products, resolves the matching activity ids for each product in parallel, and prints the
 * time taken and each result's size. The index maps are filled by one thread and only read
 * afterwards.
 */
import cn.hutool.core.util.RandomUtil;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.roaringbitmap.FastAggregation;
import org.roaringbitmap.RoaringBitmap;

public class Benchmark {
    /**
     * Every pool holds consecutive ids starting at 0, so a pool of n entries covers 0 to n-1. For
     * example, areas holds 0 to 3300 and storeIds holds 0 to 999.
     */
    public static void main(String[] args) throws InterruptedException {
        List<Long> products = new ArrayList<>(150000);
        List<Long> storeIds = new ArrayList<>(1000);
        List<Long> userTypes = new ArrayList<>(50);
        List<Long> userTags = new ArrayList<>(2000);
        List<Long> areas = new ArrayList<>(3301);
        List<Long> itemTags = new ArrayList<>(2000);
        List<Long> itemClassifies = new ArrayList<>(2000);
        List<Long> itemBrands = new ArrayList<>(2000);
        for (long i = 0; i < 1000; i++) {
            storeIds.add(i);
        }
        for (long i = 0; i < 150000; i++) {
            products.add(i);
        }
        for (long i = 0; i < 50; i++) {
            userTypes.add(i);
        }
        for (long i = 0; i < 2000; i++) {
            userTags.add(i);
        }
        for (long i = 0; i < 3301; i++) {
            areas.add(i);
        }
        for (long i = 0; i < 2000; i++) {
            itemTags.add(i);
        }
        for (long i = 0; i < 2000; i++) {
            itemClassifies.add(i);
        }
        for (long i = 0; i < 2000; i++) {
            itemBrands.add(i);
        }
        // Activity ids run from 10,000 to 19,999 and are unique, and each fits in the int range
        // that RoaringBitmap stores. toList keeps encounter order even on a parallel stream. Each
        // store is a random pick from the 1,000 store ids, so one store usually owns several
        // activities. Generation finishes before the dataFill stopwatch starts, so only index
        // building is timed.
        List<Activity> activities = IntStream.range(0, 10_000).parallel()
                .mapToObj(i -> Activity.init(i + 10_000, RandomUtil.randomEle(storeIds), products, userTypes, userTags, areas, itemTags, itemClassifies, itemBrands))
                .collect(Collectors.toList());

        Stopwatch dataFill = Stopwatch.createStarted();
        // Each map below turns one kind of key into the bitmap of activity ids that list it. The
        // sizes passed in are capacity hints only and limit nothing.
        Map<Long, RoaringBitmap> directRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品ID 找出所有活动ID
        Map<Long, RoaringBitmap> areaRbm = Maps.newHashMapWithExpectedSize(3301);// 根据 区域ID 找出所有活动ID
        Map<Long, RoaringBitmap> userTypeRbm = Maps.newHashMapWithExpectedSize(50);// 根据 用户类型ID 找出所有活动ID
        Map<Long, RoaringBitmap> userTagRbm = Maps.newHashMapWithExpectedSize(2000);// 根据 用户标签ID 找出所有活动ID

        Map<Long, RoaringBitmap> bUserTypeRbm = Maps.newHashMapWithExpectedSize(2000);// 根据 B用户类型ID 找出所有活动ID
        Map<Long, RoaringBitmap> bUserTagRbm = Maps.newHashMapWithExpectedSize(2000);// 根据 B用户标签ID 找出所有活动ID

        Map<Long, RoaringBitmap> storeActivityRbm = Maps.newHashMapWithExpectedSize(1000);// 根据 商家ID 找出所有规则活动ID
        Map<Long, RoaringBitmap> rItemRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品ID 找出所有规则集合中所有活动ID
        Map<Long, RoaringBitmap> itemClassifyRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品分类ID 找出所有规则集合中所有活动ID
        Map<Long, RoaringBitmap> itemBrandRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品品牌ID 找出所有规则集合中所有活动ID
        Map<Long, RoaringBitmap> itemTagRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品标签ID 找出所有规则集合中所有活动ID
        Map<Long, RoaringBitmap> bItemRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品ID 找出所有规则集合B标签中所有活动ID
        Map<Long, RoaringBitmap> bItemClassifyRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品分类ID 找出所有规则集合B标签中所有活动ID
        Map<Long, RoaringBitmap> bItemBrandRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品品牌ID 找出所有规则集合B标签中所有活动ID
        Map<Long, RoaringBitmap> bItemTagRbm = Maps.newHashMapWithExpectedSize(activities.size());// 根据 商品标签ID 找出所有规则集合B标签中所有活动ID
        // Each activity passes through this loop once, on this thread only, so the maps need no
        // locking while they are filled. compute creates a bitmap the first time a key appears.
        // add does nothing for an id already present, so a key repeated in one list still records
        // the activity once.
        for (Activity activity : activities) {
            // Type 0 activities index their items as direct matches. Any other type is a store
            // rule and indexes its store, items, tags, classifies, brands and every b item list.
            // The else branch calls getters that init leaves null for type 0, so this test has to
            // guard them.
            if (activity.getType() == 0) {
                activity.getItems().forEach(item -> {
                    directRbm.compute(item, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
            } else {
                storeActivityRbm.compute(activity.getStoreId(), (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                activity.getItems().forEach(item -> {
                    rItemRbm.compute(item, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getItemTags().forEach(itemTag -> {
                    itemTagRbm.compute(itemTag, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getItemClassifies().forEach(itemClassify -> {
                    itemClassifyRbm.compute(itemClassify, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getItemBrands().forEach(itemBrand -> {
                    itemBrandRbm.compute(itemBrand, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getbItems().forEach(item -> {
                    bItemRbm.compute(item, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getbItemTags().forEach(itemTag -> {
                    bItemTagRbm.compute(itemTag, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getbItemClassifies().forEach(itemClassify -> {
                    bItemClassifyRbm.compute(itemClassify, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
                activity.getbItemBrands().forEach(itemBrand -> {
                    bItemBrandRbm.compute(itemBrand, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
                });
            }
            // Area and user lists are indexed for both types, so these maps hold every activity
            // that named the key, direct or rule.
            for (Long area : activity.getAreas()) {
                areaRbm.compute(area, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
            }
            for (Long userType : activity.getUserTypes()) {
                userTypeRbm.compute(userType, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
            }
            for (Long userLabel : activity.getUserTags()) {
                userTagRbm.compute(userLabel, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
            }
            for (Long userType : activity.getbUserTypes()) {
                bUserTypeRbm.compute(userType, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
            }
            for (Long userLabel : activity.getbUserTags()) {
                bUserTagRbm.compute(userLabel, (k, v) -> v == null ? new RoaringBitmap() : v).add(activity.getId());
            }
        }
        // runOptimize runs once, after all adds, turning containers into run-length form wherever
        // that is smaller. It does not change which ids any bitmap holds.
        directRbm.values().forEach(RoaringBitmap::runOptimize);
        areaRbm.values().forEach(RoaringBitmap::runOptimize);
        userTypeRbm.values().forEach(RoaringBitmap::runOptimize);
        userTagRbm.values().forEach(RoaringBitmap::runOptimize);
        bUserTypeRbm.values().forEach(RoaringBitmap::runOptimize);
        bUserTagRbm.values().forEach(RoaringBitmap::runOptimize);
        storeActivityRbm.values().forEach(RoaringBitmap::runOptimize);
        rItemRbm.values().forEach(RoaringBitmap::runOptimize);
        itemClassifyRbm.values().forEach(RoaringBitmap::runOptimize);
        itemBrandRbm.values().forEach(RoaringBitmap::runOptimize);
        itemTagRbm.values().forEach(RoaringBitmap::runOptimize);
        bItemRbm.values().forEach(RoaringBitmap::runOptimize);
        bItemClassifyRbm.values().forEach(RoaringBitmap::runOptimize);
        bItemBrandRbm.values().forEach(RoaringBitmap::runOptimize);
        bItemTagRbm.values().forEach(RoaringBitmap::runOptimize);
        System.out.println("数据装填：" + dataFill.elapsed(TimeUnit.MILLISECONDS));

        benchmark(products, storeIds, userTypes, userTags, areas, itemTags, itemClassifies, itemBrands, directRbm, storeActivityRbm, rItemRbm, itemTagRbm, itemClassifyRbm, itemBrandRbm, bItemRbm, bItemTagRbm, bItemClassifyRbm, bItemBrandRbm, userTypeRbm, userTagRbm, bUserTypeRbm, bUserTagRbm, areaRbm);
        // Keeps the process alive for 30 minutes after the benchmark has printed.
        TimeUnit.MINUTES.sleep(30);
    }

    private static void benchmark(List<Long> products, List<Long> storeIds, List<Long> userTypes, List<Long> userTags, List<Long> areas, List<Long> itemTags, List<Long> itemClassifies, List<Long> itemBrands, Map<Long, RoaringBitmap> directRbm, Map<Long, RoaringBitmap> storeActivityRbm, Map<Long, RoaringBitmap> rItemRbm, Map<Long, RoaringBitmap> itemTagRbm, Map<Long, RoaringBitmap> itemClassifyRbm, Map<Long, RoaringBitmap> itemBrandRbm, Map<Long, RoaringBitmap> bItemRbm, Map<Long, RoaringBitmap> bItemTagRbm, Map<Long, RoaringBitmap> bItemClassifyRbm, Map<Long, RoaringBitmap> bItemBrandRbm, Map<Long, RoaringBitmap> userTypeRbm, Map<Long, RoaringBitmap> userTagRbm, Map<Long, RoaringBitmap> bUserTypeRbm, Map<Long, RoaringBitmap> bUserTagRbm, Map<Long, RoaringBitmap> areaRbm) {
        // The query context is 50 product picks plus one store, user type, user tag and area that
        // apply to every product.
        List<Long> productIds = RandomUtil.randomEleList(products, 50);
        Long storeId = RandomUtil.randomEle(storeIds);
        Long userType = RandomUtil.randomEle(userTypes);
        Long userTag = RandomUtil.randomEle(userTags);
        Long area = RandomUtil.randomEle(areas);
        // Each product gets its own random tag, classify and brand. Collectors.toMap throws
        // IllegalStateException on a repeated key, so productIds must not repeat an id.
        Map<Long, Long> itemTag = productIds.stream().collect(Collectors.toMap(Function.identity(), v -> RandomUtil.randomEle(itemTags)));
        Map<Long, Long> itemClassify = productIds.stream().collect(Collectors.toMap(Function.identity(), v -> RandomUtil.randomEle(itemClassifies)));
        Map<Long, Long> itemBrand = productIds.stream().collect(Collectors.toMap(Function.identity(), v -> RandomUtil.randomEle(itemBrands)));
        Stopwatch benchmark = Stopwatch.createStarted();
        // Each product is matched independently on the common pool's threads. The lambda only
        // reads the index maps and the three per-product lookup maps, which are all complete
        // before the stream starts.
        List<RoaringBitmap> result = productIds.parallelStream().map(productId -> {
            // A missing key yields this empty bitmap, meaning no activity matches through that
            // key. It is created per product, so no default instance is shared between threads.
            RoaringBitmap emptyOne = new RoaringBitmap();

            RoaringBitmap d = directRbm.getOrDefault(productId, emptyOne);

            // No entry for the store means it has no rule activities. rule then stays null, and
            // the product can match only direct activities.
            RoaringBitmap s = storeActivityRbm.get(storeId);
            RoaringBitmap rule = null;
            if (s != null) {
                RoaringBitmap r = rItemRbm.getOrDefault(productId, emptyOne);
                // A tag, classify or brand id that no activity listed falls back to the empty
                // bitmap, just like a missing product id.
                RoaringBitmap rTag = itemTagRbm.getOrDefault(itemTag.get(productId), emptyOne);
                RoaringBitmap rCla = itemClassifyRbm.getOrDefault(itemClassify.get(productId), emptyOne);
                RoaringBitmap rBra = itemBrandRbm.getOrDefault(itemBrand.get(productId), emptyOne);

                RoaringBitmap b = bItemRbm.getOrDefault(productId, emptyOne);
                RoaringBitmap bTag = bItemTagRbm.getOrDefault(itemTag.get(productId), emptyOne);
                RoaringBitmap bCla = bItemClassifyRbm.getOrDefault(itemClassify.get(productId), emptyOne);
                RoaringBitmap bBra = bItemBrandRbm.getOrDefault(itemBrand.get(productId), emptyOne);

                // Keeps the store's rule activities that match the product by id, tag, classify
                // or brand. It then drops any whose b lists name one of them.
                // Example: activity 10005 reached through item 42, with 42 also in its bItems, is
                // dropped.
                rule = FastAggregation.and(s, FastAggregation.or(r, rTag, rCla, rBra));
                RoaringBitmap bBase = FastAggregation.or(b, bTag, bCla, bBra);
                // andNot changes its target in place. The target must be a bitmap built here by
                // FastAggregation.and, never one held in an index map, because other threads read
                // those maps at the same time.
                rule.andNot(bBase);
            }

            // These lookups use only the shared context, so every product ends up with the same
            // uBase and area set.
            RoaringBitmap u = userTypeRbm.getOrDefault(userType, emptyOne);
            RoaringBitmap uTag = userTagRbm.getOrDefault(userTag, emptyOne);

            RoaringBitmap bu = bUserTypeRbm.getOrDefault(userType, emptyOne);
            RoaringBitmap buTag = bUserTagRbm.getOrDefault(userTag, emptyOne);

            RoaringBitmap a = areaRbm.getOrDefault(area, emptyOne);

            // uBase keeps activities that name the user's type or tag, minus those whose b user
            // lists name either. For example, u = {10003, 10008}, uTag = {10011} and bu = {10008}
            // leave {10003, 10011}.
            RoaringBitmap uBase = FastAggregation.or(u, uTag);
            RoaringBitmap ubBase = FastAggregation.or(bu, buTag);
            uBase.andNot(ubBase);
            // The result is direct or rule, then and uBase, then and the area set. For example, d
            // = {10001, 10005}, rule = {12000}, uBase = {10005, 12000} and area set = {10005} give
            // {10005}, because 12000 is outside the area.
            if (rule == null) {
                return FastAggregation.and(d, uBase, a);
            }
            return FastAggregation.and(FastAggregation.or(d, rule), uBase, a);
        }).collect(Collectors.toList());
        // The time covers only the parallel matching. The random query setup above finishes before
        // the stopwatch starts, and printing the counts comes after the reading.
        System.out.println("数据匹配：" + benchmark.elapsed().toMillis());
        // One count per product, in productIds order, because collect keeps encounter order on a
        // parallel stream.
        for (RoaringBitmap roaringBitmap : result) {
            System.out.println(roaringBitmap.getCardinality());
        }
    }
}
