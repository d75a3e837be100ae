/*
 * Tests Benchmark end to end and through its non-public benchmark method, with System.out sent to
 * an in-memory buffer so that printed lines can be asserted. The first test runs main on its own
 * thread and polls the buffer until 52 lines appear. It then checks the two timing lines and fifty
 * sizes, and confirms that the thread stays alive until it is interrupted. The second test passes
 * hand-built bitmaps by reflection and compares the per-product counts printed for two stores.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

class BenchmarkTest {
    /**
     * This buffer collects everything a test prints, and lines() splits it on any line break.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @BeforeEach
    void captureOut() {
        originalOut = System.out;
        // Autoflush pushes each println into the buffer at once, so the polling loop can see
        // progress.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreOut() {
        // Restoring the stream stops later tests from writing into this test's buffer.
        System.setOut(originalOut);
    }

    private List<String> lines() {
        // Trailing empty strings are dropped by split, so a final newline adds no line, but an
        // empty buffer still yields one empty string.
        return List.of(captured.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    @Test
    void mainPrintsBothTimesAndFiftySizesThenStaysAlive() throws Exception {
        // The thread lets the test keep polling while main runs, and lets it interrupt main once
        // main is blocked after printing.
        Thread program = new Thread(() -> {
            try {
                Benchmark.main(new String[0]);
            } catch (InterruptedException e) {
                // Ends the 30-minute sleep.
            }
        });
        program.start();
        // The test waits up to 300000 ms, polling every 200 ms, for 52 lines: two timing lines and
        // fifty sizes.
        long deadline = System.currentTimeMillis() + 300_000;
        while (lines().size() < 52 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        List<String> lines = lines();
        assertEquals(52, lines.size(), String.join("\n", lines));
        assertTrue(lines.get(0).matches("数据装填：\\d+"), lines.get(0));
        assertTrue(lines.get(1).matches("数据匹配：\\d+"), lines.get(1));
        // Each size must parse as an int from 0 to 10000, and a non-numeric line throws instead.
        for (String size : lines.subList(2, 52)) {
            int cardinality = Integer.parseInt(size);
            assertTrue(cardinality >= 0 && cardinality <= 10_000, size);
        }
        // After a one-second join, a still-living thread shows that main keeps running after its
        // output.
        program.join(1000);
        assertTrue(program.isAlive());
        // The lambda catches the interrupt, so the thread ends normally within the 10-second join.
        program.interrupt();
        program.join(10_000);
        assertFalse(program.isAlive());
    }

    /**
     * Every pool holds one id and products hold exactly 50, so each random pick is fixed. Activity
     * 1 is direct on products 0 and 1, 2 direct on product 1 but outside the area. Store 7 holds
     * rule activities 10 to 13: 10 matches no product, 11 matches products 2 and 3, 12 the tag, and
     * 13 the classify but is named by the b user tag. 14 matches products 2 and 3 but belongs to
     * store 9. Product 3 names 10 and 11 in its b item list.
     */
    @Test
    void benchmarkAppliesTheMatchingRules() throws Exception {
        List<Long> products = LongStream.range(0, 50).boxed().collect(Collectors.toList());
        Map<Long, RoaringBitmap> direct = Map.of(0L, RoaringBitmap.bitmapOf(1), 1L, RoaringBitmap.bitmapOf(1, 2));
        Map<Long, RoaringBitmap> store = Map.of(7L, RoaringBitmap.bitmapOf(10, 11, 12, 13), 9L, RoaringBitmap.bitmapOf(14));
        Map<Long, RoaringBitmap> ruleItem = Map.of(2L, RoaringBitmap.bitmapOf(11, 14), 3L, RoaringBitmap.bitmapOf(11, 14));
        Map<Long, RoaringBitmap> tag = Map.of(4L, RoaringBitmap.bitmapOf(12));
        Map<Long, RoaringBitmap> classify = Map.of(5L, RoaringBitmap.bitmapOf(13));
        Map<Long, RoaringBitmap> bItem = Map.of(3L, RoaringBitmap.bitmapOf(10, 11));
        Map<Long, RoaringBitmap> userType = Map.of(1L, RoaringBitmap.bitmapOf(1, 2, 10, 11, 12, 14));
        Map<Long, RoaringBitmap> userTag = Map.of(2L, RoaringBitmap.bitmapOf(13));
        Map<Long, RoaringBitmap> bUserTag = Map.of(2L, RoaringBitmap.bitmapOf(13));
        Map<Long, RoaringBitmap> area = Map.of(3L, RoaringBitmap.bitmapOf(1, 10, 11, 12, 13, 14));
        Map<Long, RoaringBitmap> none = Map.of();

        // The parameter types are eight List types followed by fifteen Map types, because
        // getDeclaredMethod needs the exact signature.
        Class<?>[] types = new Class<?>[23];
        Arrays.fill(types, 0, 8, List.class);
        Arrays.fill(types, 8, 23, Map.class);
        Method benchmark = Benchmark.class.getDeclaredMethod("benchmark", types);
        benchmark.setAccessible(true);
        // Each call prints one timing line and fifty counts, so two stores give 2 × 51 = 102
        // lines.
        for (long storeId : new long[]{7, 8}) {
            // The receiver is null because benchmark is static, and the empty map fills each rule
            // source left unused.
            benchmark.invoke(null, products, List.of(storeId), List.of(1L), List.of(2L), List.of(3L), List.of(4L), List.of(5L), List.of(6L),
                    direct, store, ruleItem, tag, classify, none, bItem, none, none, none, userType, userTag, none, bUserTag, area);
        }

        // Store 7: 12 for every product, plus 1 on products 0 and 1 and 11 on product 2; product 3
        // keeps only 12. Store 8 has no rule activity: only activity 1 on products 0 and 1.
        List<String> expected = new ArrayList<>(Collections.nCopies(50, "1"));
        expected.set(0, "2");
        expected.set(1, "2");
        // Product 2 gets 11 through the rule item map and 12 through the tag, which makes 2, while
        // 14 is dropped because store 7 does not hold it.
        expected.set(2, "2");
        List<String> withoutRule = new ArrayList<>(Collections.nCopies(50, "0"));
        withoutRule.set(0, "1");
        withoutRule.set(1, "1");
        List<String> lines = lines();
        assertEquals(102, lines.size());
        assertTrue(lines.get(0).startsWith("数据匹配："));
        assertEquals(expected, lines.subList(1, 51));
        assertTrue(lines.get(51).startsWith("数据匹配："));
        assertEquals(withoutRule, lines.subList(52, 102));
    }
}
