/*
 * Builds one randomly generated activity record from shared pools of ids, and exposes its lists
 * through plain getters and setters. init is the only code here that fills the lists. It draws a
 * type of 0 or 1 with equal odds and picks random subsets of the given pools. Type 0 activities
 * carry only items, areas and the user lists. Any other type also fills the item tag, classify and
 * brand lists and every b item list.
 */
import cn.hutool.core.util.RandomUtil;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class Activity {
    private Integer id;
    private Long storeId;
    /**
     * 0 or 1 when built by init. It decides which lists are filled, so code reading the item tag,
     * classify, brand or b item lists must check it first, because type 0 leaves them null.
     */
    private Integer type;
    /**
     * Product ids. init always draws 500 picks from the product pool, whatever the type.
     */
    private List<Long> items;
    private List<Long> itemTags;
    private List<Long> itemClassifies;
    private List<Long> itemBrands;
    private List<Long> areas;
    private List<Long> userTypes;
    private List<Long> userTags;
    /**
     * Lists with a b prefix mirror the plain ones. In Benchmark, a match on any of them removes
     * this activity from a result instead of adding it.
     */
    private List<Long> bItems;
    private List<Long> bItemTags;
    private List<Long> bItemClassifies;
    private List<Long> bItemBrands;
    private List<Long> bUserTypes;
    private List<Long> bUserTags;

    /**
     * Each list is a fresh random pick from the matching pool. Counts come from
     * RandomUtil.randomInt(n), which yields 0 to n-1, so every list except items and bItems can
     * come out empty. For example, randomInt(51) asks for 0 to 50 picks from a 50-entry user type
     * pool.
     */
    public static Activity init(Integer id, Long storeId, List<Long> products, List<Long> userTypes, List<Long> userTags,
                                List<Long> areas, List<Long> itemTags, List<Long> itemClassifies, List<Long> itemBrands) {
        Activity activity = new Activity();
        activity.id = id;
        activity.storeId = storeId;
        // nextBoolean gives equal odds for the two types. ThreadLocalRandom gives each calling
        // thread its own generator, which matters because Benchmark calls init from a parallel
        // stream.
        int type = ThreadLocalRandom.current().nextBoolean() ? 0 : 1;
        activity.type = type;
        activity.items = RandomUtil.randomEleList(products, 500);
        activity.areas = RandomUtil.randomEleList(areas, RandomUtil.randomInt(3302));
        // Only a non-zero type gets the rule lists. For type 0 these six fields stay null, and
        // Benchmark never reads them for such an activity.
        if (type != 0) {
            activity.bItems = RandomUtil.randomEleList(products, 500);
            activity.itemTags = RandomUtil.randomEleList(itemTags, RandomUtil.randomInt(100));
            activity.bItemTags = RandomUtil.randomEleList(itemTags, RandomUtil.randomInt(100));
            activity.itemClassifies = RandomUtil.randomEleList(itemClassifies, RandomUtil.randomInt(100));
            activity.bItemClassifies = RandomUtil.randomEleList(itemClassifies, RandomUtil.randomInt(100));
            activity.itemBrands = RandomUtil.randomEleList(itemBrands, RandomUtil.randomInt(100));
            activity.bItemBrands = RandomUtil.randomEleList(itemBrands, RandomUtil.randomInt(100));
        }
        // The user lists are filled for both types. A drawn count of 0 gives an empty list, which
        // then adds no entry to any index built from it.
        activity.userTypes = RandomUtil.randomEleList(userTypes, RandomUtil.randomInt(51));
        activity.userTags = RandomUtil.randomEleList(userTags, RandomUtil.randomInt(21));
        activity.bUserTypes = RandomUtil.randomEleList(userTypes, RandomUtil.randomInt(51));
        activity.bUserTags = RandomUtil.randomEleList(userTags, RandomUtil.randomInt(21));
        activity.areas = RandomUtil.randomEleList(areas, RandomUtil.randomInt(3302));
        return activity;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public List<Long> getItems() {
        return items;
    }

    public void setItems(List<Long> items) {
        this.items = items;
    }

    public List<Long> getItemTags() {
        return itemTags;
    }

    public void setItemTags(List<Long> itemTags) {
        this.itemTags = itemTags;
    }

    public List<Long> getItemClassifies() {
        return itemClassifies;
    }

    public void setItemClassifies(List<Long> itemClassifies) {
        this.itemClassifies = itemClassifies;
    }

    public List<Long> getItemBrands() {
        return itemBrands;
    }

    public void setItemBrands(List<Long> itemBrands) {
        this.itemBrands = itemBrands;
    }

    public List<Long> getAreas() {
        return areas;
    }

    public void setAreas(List<Long> areas) {
        this.areas = areas;
    }

    public List<Long> getUserTypes() {
        return userTypes;
    }

    public void setUserTypes(List<Long> userTypes) {
        this.userTypes = userTypes;
    }

    public List<Long> getUserTags() {
        return userTags;
    }

    public void setUserTags(List<Long> userTags) {
        this.userTags = userTags;
    }

    public List<Long> getbItems() {
        return bItems;
    }

    public void setbItems(List<Long> bItems) {
        this.bItems = bItems;
    }

    public List<Long> getbItemTags() {
        return bItemTags;
    }

    public void setbItemTags(List<Long> bItemTags) {
        this.bItemTags = bItemTags;
    }

    public List<Long> getbItemClassifies() {
        return bItemClassifies;
    }

    public void setbItemClassifies(List<Long> bItemClassifies) {
        this.bItemClassifies = bItemClassifies;
    }

    public List<Long> getbItemBrands() {
        return bItemBrands;
    }

    public void setbItemBrands(List<Long> bItemBrands) {
        this.bItemBrands = bItemBrands;
    }

    public List<Long> getbUserTypes() {
        return bUserTypes;
    }

    public void setbUserTypes(List<Long> bUserTypes) {
        this.bUserTypes = bUserTypes;
    }

    public List<Long> getbUserTags() {
        return bUserTags;
    }

    public void setbUserTags(List<Long> bUserTags) {
        this.bUserTags = bUserTags;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }
}
