/*
 * Part of the web service stand-in (see StubServer): the rankings, computed from the data set.
 */
package webstub;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class Ranking {
    private Ranking() {
    }

    /**
     * The ranking of the mode for the period that ends on the date (yyyyMMdd; the latest day of
     * the data when absent): one day for the daily modes, seven for weekly, rookie and R-18G,
     * thirty for monthly; 50 a page, by likes and bookmarks.
     */
    static String json(Data data, String mode, String date, int p) {
        LocalDate end = date != null ? LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE)
                : data.illusts.values().stream().map(i -> LocalDate.parse(i.day())).max(Comparator.naturalOrder()).get();
        int days = mode.startsWith("weekly") || mode.equals("rookie") || mode.equals("r18g") ? 7 : mode.equals("monthly") ? 30 : 1;
        String from = end.minusDays(days).toString();
        String to = end.toString();
        int restrict = mode.equals("r18g") ? 2 : mode.endsWith("_r18") ? 1 : 0;
        Map<Long, String> firstWork = data.illusts.values().stream()
                .collect(Collectors.toMap(i -> i.userId, Data.Illust::day, (a, b) -> a.compareTo(b) < 0 ? a : b));
        Comparator<Data.Illust> order = mode.startsWith("male") ? Comparator.comparingInt((Data.Illust i) -> i.likes())
                : mode.startsWith("female") ? Comparator.comparingInt((Data.Illust i) -> data.bookmarkCount(i.id))
                : Comparator.comparingInt((Data.Illust i) -> i.likes() + data.bookmarkCount(i.id));
        List<Data.Illust> ranked = data.illusts.values().stream()
                .filter(i -> i.restrict == restrict && i.day().compareTo(from) > 0 && i.day().compareTo(to) <= 0)
                .filter(i -> !mode.equals("rookie") || firstWork.get(i.userId).compareTo(from) > 0)
                .sorted(order.reversed().thenComparing(i -> i.id))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder("{\"contents\":[");
        int rank = (Math.max(p, 1) - 1) * 50;
        for (Data.Illust i : Site.pageOf(ranked, p, 50)) {
            sb.append(rank > (Math.max(p, 1) - 1) * 50 ? "," : "").append("{\"illust_id\":").append(i.id)
                    .append(",\"title\":").append(Json.str(i.title))
                    .append(",\"url\":").append(Json.str(Site.thumbnailUrl(i)))
                    .append(",\"user_id\":").append(i.userId)
                    .append(",\"rank\":").append(++rank)
                    .append(",\"tags\":").append(Json.strings(i.tags)).append("}");
        }
        return sb.append("],\"rank_total\":").append(ranked.size()).append("}").toString();
    }
}
