/*
 * Checks how DesktopTask, built from a database snapshot, relates blocks with the same url and
 * type. Each block gets a dupe label naming its matches and a list of seen ids, and getBlocksByIds
 * maps ids back to block objects. The task written here has repeated urls, a block differing only
 * in type, and an id used on both sides, so the expected labels show which matches count.
 */
package com.welmerix.rateraide.desktop;

import com.welmerix.rateraide.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DesktopTaskTest {

    /**
     * Type is a parameter here, so blocks can share a url yet differ in type.
     */
    static Map<String, Object> block(String id, String label, String url, String type) {
        Map<String, Object> b = new HashMap<>();
        b.put("id", id);
        b.put("label", label);
        b.put("url", url);
        b.put("type", type);
        return b;
    }

    @Test
    public void blocksWithTheSameUrlAndTypeAreDupesAndFoundByTheirIds() {
        Map<String, Object> blocks = new HashMap<>();
        blocks.put("left", Arrays.asList(block("a", "A", "u1", "web"), block("b", "B", "u2", "web"), block("c", "C", "u1", "web")));
        // r2 differs only in type; the last right block reuses left block a's id.
        blocks.put("right", Arrays.asList(block("r1", "1", "u1", "web"), block("r2", "2", "u1", "image"), block("a", "9", "u1", "web")));
        Map<String, Object> task = new HashMap<>();
        task.put("taskId", "t1");
        task.put("query", " cats ");
        task.put("blocks", blocks);
        TestSupport.write("tasks/u1/desktop", task);

        DesktopTask desktop = new DesktopTask(TestSupport.snapshot("tasks/u1/desktop"));
        List<DesktopBlock> left = desktop.getLeftBlocks();
        List<DesktopBlock> right = desktop.getRightBlocks();
        // Expected left labels: a lists C and 1, b has no match and an empty label, and c lists A
        // and 1. The right-side block that reuses id a appears in neither left label.
        assertEquals("Dupe C, 1|" + "|Dupe A, 1", left.get(0).getDupeLabel() + "|" + left.get(1).getDupeLabel() + "|" + left.get(2).getDupeLabel());
        // r1 lists 9 and C. r2 matches only by url, not type, so its label is empty.
        assertEquals("Dupe 9, C|", right.get(0).getDupeLabel() + "|" + right.get(1).getDupeLabel());
        // r1's seen ids hold a only once, although two blocks carry that id.
        assertEquals(Arrays.asList("a", "c"), right.get(0).getSeenIds());

        // Only two blocks come back for ids a and c. For a it is the left block, so the left side
        // wins the shared id.
        Set<DesktopBlock> seen = desktop.getBlocksByIds(right.get(0).getSeenIds());
        assertEquals(2, seen.size());
        assertTrue(seen.contains(left.get(2)));
        for (DesktopBlock b : seen) {
            if (b.getId().equals("a")) {
                assertSame(left.get(0), b);
            }
        }
    }
}
