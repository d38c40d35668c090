/*
 * Part of the web service stand-in (see StubServer): the in-memory data set, seeded from
 * stubs/server/data.txt. What the app changes is kept here for the server's lifetime.
 */
package webstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Data {
    public static final class User {
        public final long id;
        public final String login;
        public final String password;
        public final String name;
        public final boolean premium;
        public final String comment;

        User(String[] f) {
            id = Long.parseLong(f[1]);
            login = f[2];
            password = f[3];
            name = f[4];
            premium = f[5].equals("yes");
            comment = f[6].equals("-") ? "" : f[6];
        }
    }

    public static final class Illust {
        public final long id;
        public final long userId;
        public final String type;
        public final int pages;
        public final int restrict;
        public final String uploaded;
        public int views;
        public final int likesByOthers;
        public final String title;
        public final List<String> tags;
        public final String caption;
        public final long responseTo;
        public final Set<Long> likedBy = ConcurrentHashMap.newKeySet();

        Illust(String[] f) {
            id = Long.parseLong(f[1]);
            userId = Long.parseLong(f[2]);
            type = f[3];
            pages = Integer.parseInt(f[4]);
            restrict = Integer.parseInt(f[5]);
            uploaded = f[6];
            views = Integer.parseInt(f[7]);
            likesByOthers = Integer.parseInt(f[8]);
            title = f[9];
            tags = Arrays.asList(f[10].split(" "));
            caption = f[11].equals("-") ? "" : f[11];
            responseTo = f[12].equals("-") ? -1 : Long.parseLong(f[12]);
        }

        public int likes() {
            return likesByOthers + likedBy.size();
        }

        public String day() {
            return uploaded.substring(0, 10);
        }
    }

    /** A dated record of what a user did with an illustration: a view, a like or a comment. */
    public static final class Event {
        public final long id;
        public final long userId;
        public final long illustId;
        public final String date;
        public final String text;

        public Event(long id, long userId, long illustId, String date, String text) {
            this.id = id;
            this.userId = userId;
            this.illustId = illustId;
            this.date = date;
            this.text = text;
        }
    }

    public static final class Bookmark {
        public final long illustId;
        public int restrict;
        public String date;
        public List<String> tags;
        public String comment;

        public Bookmark(long illustId, int restrict, String date, List<String> tags, String comment) {
            this.illustId = illustId;
            this.restrict = restrict;
            this.date = date;
            this.tags = tags;
            this.comment = comment;
        }
    }

    /** A questionnaire of a work or a novel and the answers (1-based) of each user. */
    public static final class Enquete {
        public final String title;
        public final List<String> choices;
        public final Map<Long, Integer> answers = new ConcurrentHashMap<>();

        Enquete(String[] f) {
            title = f[2];
            choices = Arrays.asList(f[3].split("\\|"));
        }
    }

    public static final class Novel {
        public final long id;
        public final long userId;
        public final int restrict;
        public final String uploaded;
        public final String title;
        public final List<String> tags;
        public final String caption;
        public final String text;
        public final long series;
        public final int likesByOthers;
        /** user → rating score */
        public final Map<Long, Integer> ratings = new ConcurrentHashMap<>();
        public int views = 100;

        Novel(String[] f) {
            id = Long.parseLong(f[1]);
            userId = Long.parseLong(f[2]);
            restrict = Integer.parseInt(f[3]);
            uploaded = f[4];
            title = f[5];
            tags = Arrays.asList(f[6].split(" "));
            caption = f[7];
            text = f[8].replace("\\n", "\n");
            series = f[9].equals("-") ? -1 : Long.parseLong(f[9]);
            likesByOthers = Integer.parseInt(f[10]);
        }

        public int pages() {
            return text.split("\\[newpage\\]", -1).length;
        }

        public String day() {
            return uploaded.substring(0, 10);
        }
    }

    /** A notification: its fields as the data file gives them (see notification records). */
    public final List<String[]> notifications = new CopyOnWriteArrayList<>();
    /** The newest version of the app and where it is downloaded. */
    public String[] version = {"", ""};

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Novel> novels = new ConcurrentHashMap<>();
    /** user → novel → bookmark */
    public final Map<Long, Map<Long, Bookmark>> novelBookmarks = new ConcurrentHashMap<>();
    public final Map<Long, Enquete> enquetes = new ConcurrentHashMap<>();
    public final Map<Long, Enquete> novelEnquetes = new ConcurrentHashMap<>();
    /** user → illustration → bookmark */
    public final Map<Long, Map<Long, Bookmark>> bookmarks = new ConcurrentHashMap<>();
    public final Map<Long, Illust> illusts = new ConcurrentHashMap<>();
    /** user → followed user → restrict (0 public, 1 private) */
    public final Map<Long, Map<Long, Integer>> follows = new ConcurrentHashMap<>();
    public final Map<Long, Set<Long>> mypixiv = new ConcurrentHashMap<>();
    public final List<Event> views = new CopyOnWriteArrayList<>();
    public final List<Event> likes = new CopyOnWriteArrayList<>();
    public final List<Event> comments = new CopyOnWriteArrayList<>();

    public static Data load(String path) throws IOException {
        Data data = new Data();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "user":
                    User u = new User(f);
                    data.users.put(u.id, u);
                    break;
                case "illust":
                    Illust i = new Illust(f);
                    data.illusts.put(i.id, i);
                    break;
                case "follow":
                    data.follows.computeIfAbsent(Long.parseLong(f[1]), k -> new ConcurrentHashMap<>())
                            .put(Long.parseLong(f[2]), f[3].equals("public") ? 0 : 1);
                    break;
                case "mypixiv":
                    data.mypixiv.computeIfAbsent(Long.parseLong(f[1]), k -> ConcurrentHashMap.newKeySet()).add(Long.parseLong(f[2]));
                    data.mypixiv.computeIfAbsent(Long.parseLong(f[2]), k -> ConcurrentHashMap.newKeySet()).add(Long.parseLong(f[1]));
                    break;
                case "notification":
                    data.notifications.add(f);
                    break;
                case "version":
                    data.version = new String[] {f[1], f[2]};
                    break;
                case "novel":
                    Novel n = new Novel(f);
                    data.novels.put(n.id, n);
                    break;
                case "enquete":
                    data.enquetes.put(Long.parseLong(f[1]), new Enquete(f));
                    break;
                case "novel_enquete":
                    data.novelEnquetes.put(Long.parseLong(f[1]), new Enquete(f));
                    break;
                case "bookmark":
                    data.bookmarks.computeIfAbsent(Long.parseLong(f[1]), k -> new ConcurrentHashMap<>())
                            .put(Long.parseLong(f[2]), new Bookmark(Long.parseLong(f[2]), f[3].equals("public") ? 0 : 1, f[4],
                                    new java.util.ArrayList<>(Arrays.asList(f[5].split(" "))), f[6]));
                    break;
                case "view":
                    data.views.add(new Event(0, Long.parseLong(f[1]), Long.parseLong(f[2]), f[3], null));
                    break;
                case "like":
                    data.likes.add(new Event(0, Long.parseLong(f[1]), Long.parseLong(f[2]), f[3], null));
                    data.illusts.get(Long.parseLong(f[2])).likedBy.add(Long.parseLong(f[1]));
                    break;
                case "comment":
                    data.comments.add(new Event(Long.parseLong(f[1]), Long.parseLong(f[3]), Long.parseLong(f[2]), f[4], f[5]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown record: " + line);
            }
        }
        return data;
    }

    /** The user's bookmarks with the restrict (or any when negative) and tag (or any when null), newest first. */
    public List<Bookmark> bookmarksOf(long userId, int restrict, String tag) {
        return bookmarks.getOrDefault(userId, Map.of()).values().stream()
                .filter(b -> (restrict < 0 || b.restrict == restrict) && (tag == null || b.tags.contains(tag)))
                .sorted(Comparator.comparing((Bookmark b) -> b.date).reversed())
                .collect(Collectors.toList());
    }

    public int bookmarkCount(long illustId) {
        return (int) bookmarks.values().stream().filter(b -> b.containsKey(illustId)).count();
    }

    /** The illustrations that pass the filter, newest first. */
    public List<Illust> newest(Predicate<Illust> filter) {
        return illusts.values().stream().filter(filter)
                .sorted(Comparator.comparing((Illust i) -> i.uploaded).thenComparing(i -> i.id).reversed())
                .collect(Collectors.toList());
    }

    /** The novels that pass the filter, newest first. */
    public List<Novel> newestNovels(Predicate<Novel> filter) {
        return novels.values().stream().filter(filter)
                .sorted(Comparator.comparing((Novel n) -> n.uploaded).thenComparing(n -> n.id).reversed())
                .collect(Collectors.toList());
    }

    public User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }
}
