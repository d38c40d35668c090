/*
 * Checks that ItemCountScraper reads the count from a count-badge span, or from the lines after a
 * search_top_result block, and gives -1 when a page has neither.
 */
package jp.mirenix.android.pixivviewer.pixiv.scraper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemCountScraperTest {

    @Test
    public void countComesFromTheBadgeOrTheThirdLineAfterTheResultBlock() {
        ItemCountScraper scraper = new ItemCountScraper();
        assertEquals(42, scraper.scrape("<html><body><h1><span class=\"count-badge\">42 works</span></h1></body></html>"));
        // Here "7 found" is the third line after the block's opening tag.
        assertEquals(7, scraper.scrape("<html><body>\n<div class=\"search_top_result\">\n<p>\nresults\n7 found\n</body>"));
        assertEquals(-1, scraper.scrape("<html><body>nothing</body></html>"));
    }
}
