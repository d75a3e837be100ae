/*
 * Checks Activity.init by building id pools, calling it with ids until both activity types have
 * appeared, and asserting per-type rules: type 0 leaves b items and every rule list null, while
 * type 1 fills them with 500 distinct b items and short rule lists.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class ActivityTest {
    /**
     * Returns the ids 0 to size - 1 in order, so pool(3) gives [0, 1, 2].
     */
    private static List<Long> pool(int size) {
        return LongStream.range(0, size).boxed().collect(Collectors.toList());
    }

    @Test
    void initFollowsTheRulesOfEachType() {
        List<Long> products = pool(2000);
        List<Long> userTypes = pool(100);
        List<Long> userTags = pool(100);
        List<Long> areas = pool(5000);
        // This single 200-id pool is passed for each of the last three init arguments.
        List<Long> itemTags = pool(200);
        Set<Integer> typesSeen = new HashSet<>();
        // The loop stops once two distinct types are seen, with a cap of 200 calls.
        for (int i = 0; i < 200 && typesSeen.size() < 2; i++) {
            Activity activity = Activity.init(i, 7L, products, userTypes, userTags, areas, itemTags, itemTags, itemTags);
            typesSeen.add(activity.getType());
            assertEquals(i, activity.getId());
            assertEquals(7L, activity.getStoreId());
            // A set removes duplicates, so a repeated item would bring the count below 500.
            assertEquals(500, new HashSet<>(activity.getItems()).size());
            assertTrue(activity.getAreas().size() <= 3301);
            assertTrue(activity.getUserTypes().size() <= 50 && activity.getbUserTypes().size() <= 50);
            assertTrue(activity.getUserTags().size() <= 20 && activity.getbUserTags().size() <= 20);
            List<List<Long>> ruleLists = Arrays.asList(activity.getItemTags(), activity.getItemClassifies(), activity.getItemBrands(),
                    activity.getbItemTags(), activity.getbItemClassifies(), activity.getbItemBrands());
            if (activity.getType() == 0) {
                assertNull(activity.getbItems());
                ruleLists.forEach(list -> assertNull(list));
            } else {
                assertEquals(1, activity.getType());
                assertEquals(500, new HashSet<>(activity.getbItems()).size());
                ruleLists.forEach(list -> assertTrue(list.size() < 100));
            }
        }
        // This fails if 200 calls never produce both types.
        assertEquals(Set.of(0, 1), typesSeen);
    }
}
