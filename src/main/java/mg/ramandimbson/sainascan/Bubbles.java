/*
 * Runs ML Kit Latin text recognition on a page bitmap, keeps the plausible lines and merges
 * neighbouring lines of similar height into bubbles with a union-find. Each group's text is
 * cleaned by tidy, filtered by its height relative to the page's median line height, given a mood
 * and boxed. Separately, panels are found on a downscaled, binarised copy as regions enclosed by
 * light margins that reach the page edges, then put in right-to-left, top-to-bottom reading order.
 * Each bubble is attached to a panel and sorted by that order before being written as JSON. The
 * recognizer is created lazily once and shared by every call.
 */
package mg.ramandimbson.sainascan;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lit les bulles d'une page : ML Kit pour le texte.
 * Sortie : {w, h, bubbles:[{text, mood, box}]}.
 */
final class Bubbles {

    /**
     * Shared by all calls; only recognizer() assigns it, and that accessor is synchronized so two
     * threads cannot each create a client.
     */
    private static TextRecognizer recognizer;

    private static synchronized TextRecognizer recognizer() {
        if (recognizer == null) {
            recognizer = TextRecognition.getClient(
                    TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return recognizer;
    }

    static final class Line {
        float x0, y0, x1, y1;
        String text;
        float height() { return y1 - y0; }
    }

    /**
     * panel is an index into the ordered list returned by panels(), filled in by order().
     */
    static final class Bubble {
        String text;
        String mood;
        float x0, y0, x1, y1;
        int panel;
    }

    /**
     * Tasks.await blocks until recognition finishes and rethrows its failure, so this must run off
     * the main thread; rotation 0 takes the bitmap as upright.
     */
    static JSONObject read(Bitmap bitmap) throws Exception {
        int W = bitmap.getWidth(), H = bitmap.getHeight();
        Text result = Tasks.await(
                recognizer().process(InputImage.fromBitmap(bitmap, 0)));

        List<Line> lines = new ArrayList<>();
        Pattern letters = Pattern.compile("[A-Za-zÀ-ÿ0-9!?]");
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect r = line.getBoundingBox();
                if (r == null) continue;
                String t = line.getText();
                // Lines with no letter, digit, ! or ? are treated as noise.
                if (!letters.matcher(t).find()) continue;
                float conf = line.getConfidence();
                // A confidence of 0 passes, so lines with no reported score are kept; only scores
                // strictly between 0 and 0.5 are dropped.
                if (conf > 0 && conf < 0.5f) continue;
                Line L = new Line();
                L.text = t;
                L.x0 = r.left; L.y0 = r.top; L.x1 = r.right; L.y1 = r.bottom;
                lines.add(L);
            }
        }

        JSONObject out = new JSONObject().put("w", W).put("h", H);
        if (lines.isEmpty()) return out.put("bubbles", new JSONArray());

        // Page-wide median line height, the reference for ratio: a group median of 34 on a page
        // median of 20 gives 1.7, which is not above 1.7 and so counts as normal text.
        float mainH = median(lines);
        List<Bubble> bubbles = new ArrayList<>();

        for (List<Line> group : group(lines)) {
            List<String> texts = new ArrayList<>();
            for (Line l : group) texts.add(l.text);
            String joined = tidy(texts);
            float ratio = median(group) / mainH;

            // Large text is kept only as a short sound effect: spaces between lowercase letters
            // are removed and runs of three or more of one lowercase letter shrink to three, so
            // "Aaaaaargh" becomes "Aaaargh", one word with a vowel, and is kept.
            if (ratio > 1.7f) {
                boolean fewWords = joined.replaceAll("(?<=[a-zà-ÿ]) (?=[a-zà-ÿ])", "")
                        .replaceAll("([a-zà-ÿ])\\1{2,}", "$1$1$1")
                        .split("\\s+").length <= 3;
                if (fewWords && Pattern.compile("(?i)[aeiouyàâéèêëîïôûù]")
                        .matcher(joined).find()) {
                    joined = joined.replaceAll("(?<=[a-zà-ÿ]) (?=[a-zà-ÿ])", "")
                            .replaceAll("([a-zà-ÿ])\\1{2,}", "$1$1$1");
                } else continue; // grand texte de plus de trois mots ou sans voyelle : écarté
            }
            // Fewer than two letters, as in "!!" or "A.", drops the group.
            String lettersOnly = joined.replaceAll("[^A-Za-zÀ-ÿ]", "");
            if (lettersOnly.length() < 2) continue;
            // A lone normal-size line with no !, ? or … needs four letters: "Oui" is dropped,
            // "Oui!" is kept.
            if (group.size() == 1 && ratio <= 1.7f
                    && !joined.matches(".*[!?…].*") && lettersOnly.length() < 4) continue;

            Bubble b = new Bubble();
            b.text = joined;
            b.mood = mood(joined, ratio);
            // Extreme starting values let the first line set the box, so the loop yields the union
            // of all line boxes.
            b.x0 = Float.MAX_VALUE;
            b.y0 = Float.MAX_VALUE;
            b.x1 = 0;
            b.y1 = 0;
            for (Line l : group) {
                b.x0 = Math.min(b.x0, l.x0);
                b.y0 = Math.min(b.y0, l.y0);
                b.x1 = Math.max(b.x1, l.x1);
                b.y1 = Math.max(b.y1, l.y1);
            }
            bubbles.add(b);
        }

        // order assigns each bubble a panel index, then sorts the list in place.
        order(bubbles, panels(bitmap));

        JSONArray arr = new JSONArray();
        for (Bubble b : bubbles) {
            arr.put(new JSONObject()
                    .put("text", b.text)
                    .put("mood", b.mood)
                    .put("box", new JSONArray()
                            .put(Math.round(b.x0)).put(Math.round(b.y0))
                            .put(Math.round(b.x1)).put(Math.round(b.y1))));
        }
        return out.put("bubbles", arr);
    }

    /**
     * Needs a non-empty list, since n = 0 would read index -1; callers pass the page's lines only
     * after the empty check, and every group holds at least one line. Heights 10, 12, 20, 30 give
     * (12 + 20) / 2 = 16.
     */
    private static float median(List<Line> group) {
        List<Float> hs = new ArrayList<>();
        for (Line l : group) hs.add(l.height());
        Collections.sort(hs);
        int n = hs.size();
        return n % 2 == 1 ? hs.get(n / 2) : (hs.get(n / 2 - 1) + hs.get(n / 2)) / 2f;
    }

    /**
     * Pairwise test, quadratic in the line count; because unions are transitive, a chain of close
     * lines becomes one group even if its ends are far apart. Lines of heights 20 and 22 join when
     * the vertical gap is under (42 × 0.7) / 2 = 14.7 and the centres are close horizontally.
     */
    private static List<List<Line>> group(List<Line> lines) {
        final int n = lines.size();
        final int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < n; i++) {
            Line a = lines.get(i);
            for (int j = i + 1; j < n; j++) {
                Line b = lines.get(j);
                float ha = a.height(), hb = b.height();
                // Heights differing by more than a factor 1.6 never join directly.
                if (Math.max(ha, hb) > Math.min(ha, hb) * 1.6f) continue;
                // Positive distance between the boxes vertically, negative when they overlap.
                float gap = Math.max(b.y0 - a.y1, a.y0 - b.y1);
                // Half the difference of the doubled centres, that is the distance between
                // horizontal centres.
                float cx = Math.abs((a.x0 + a.x1) - (b.x0 + b.x1)) / 2f;
                if (gap < (hb + ha) * 0.7f / 2f
                        && cx < Math.max(a.x1 - a.x0, b.x1 - b.x0) * 0.5f + ha * 0.5f) {
                    parent[find(parent, i)] = find(parent, j);
                }
            }
        }
        Map<Integer, List<Line>> g = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            g.computeIfAbsent(r, k -> new ArrayList<>()).add(lines.get(i));
        }
        // Group order follows HashMap iteration and carries no meaning; bubbles are re-sorted
        // later. Each group is sorted top to bottom so tidy reads its lines in order.
        List<List<Line>> out = new ArrayList<>(g.values());
        for (List<Line> grp : out) {
            grp.sort((p, q) -> Float.compare(p.y0, q.y0));
        }
        return out;
    }

    /**
     * Path halving: each step points a node to its grandparent, shortening later lookups.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /** Recoud les mots coupés en fin de ligne et remet une casse de phrase lisible. */
    static String tidy(List<String> lines) {
        // Lines are joined with spaces, the trim removing the leading one; "cou-" then "pé" gives
        // "coupé", while a hyphen followed by a non-letter is kept.
        String s = "";
        for (String ln : lines) {
            ln = ln.trim();
            // Mot coupé par un tiret de fin de ligne : on retire le tiret et on recolle
            if (s.endsWith("-") && !ln.isEmpty() && Character.isLetter(ln.charAt(0))) {
                s = s.substring(0, s.length() - 1) + ln;
            } else {
                s = (s + " " + ln).trim();
            }
        }
        // Corrige l'OCR : 0 -> O à côté d'une lettre
        s = s.replaceAll("(?<=[A-Za-zÀ-ÿ])0|0(?=[A-Za-zÀ-ÿ])", "O");
        // Two or more dots become one ellipsis character: "Euh..." gives "Euh…".
        s = s.replaceAll("\\.{2,}|…", "…");
        // Suites de ! et ? : '1' lu comme '!', deux signes au plus
        Matcher bang = Pattern.compile("([!?][!?1]*)").matcher(s);
        StringBuffer buf = new StringBuffer();
        while (bang.find()) {
            // "?!!1!" becomes "?!!!!" and then the first two signs, "?!".
            String t = bang.group()
                    .replace('1', '!');
            bang.appendReplacement(buf, Matcher.quoteReplacement(
                    t.substring(0, Math.min(2, t.length()))));
        }
        bang.appendTail(buf);
        s = buf.toString();
        // Removes space before punctuation, "Quoi ?" giving "Quoi?"; the next step adds one after
        // …, !, ? or comma when a letter follows, "Non!Jamais" giving "Non! Jamais".
        s = s.replaceAll("\\s+([,.…!?])", "$1");
        s = s.replaceAll("([…!?,])(?=[A-Za-zÀ-ÿ])", "$1 ");
        // Everything is lowercased, then the first letter and any letter after . ! ? or … plus
        // whitespace is capitalised: "NON! JAMAIS." gives "Non! Jamais.".
        s = s.toLowerCase(Locale.FRENCH);
        Matcher m = Pattern.compile("(^|[.!?…]\\s+)([a-zà-ÿ])").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    m.group(1) + m.group(2).toUpperCase(Locale.FRENCH)));
        }
        m.appendTail(sb);
        return sb.toString().trim();
    }

    /**
     * Checks run in priority order, so a text matching several moods gets the first: "Bon!" with
     * ratio 0.6 is whisper, not excited.
     */
    static String mood(String text, float ratio) {
        int excl = text.length() - text.replace("!", "").length();
        boolean mix = text.contains("!?") || text.contains("?!");
        // && binds tighter than ||, so the 70-character limit applies only to the punctuation
        // test; "Quoi?!" at ratio 1.0 is a shout through mix.
        boolean shout = ratio > 1.7f || (excl >= 2 || mix) && text.length() < 70;
        if (shout) return "shout";
        if (ratio < 0.75f) return "whisper";
        int dots = text.length() - text.replace("…", "").length();
        if (text.startsWith("…") || dots >= 2) return "hesitant";
        if (excl > 0) return "excited";
        if (text.endsWith("?")) return "question";
        return "calm";
    }

    /** Cases de la planche par détection des marges. */
    private static List<float[]> panels(Bitmap bmp) {
        // Keeps the aspect ratio with a height of at least 1: a 1200 × 1800 page becomes 400 ×
        // 600.
        final int W = 400;
        int H = Math.max(1, Math.round(bmp.getHeight() * (float) W / bmp.getWidth()));
        // Réduction à 400 px de large puis binarisation (clair si luminance > 200)
        Bitmap small = Bitmap.createScaledBitmap(bmp, W, H, true);
        int[] pix = new int[W * H];
        small.getPixels(pix, 0, W, 0, 0, W, H);
        // A page already 400 px wide comes back as itself: it is the caller's to recycle.
        if (small != bmp) small.recycle();
        boolean[] light = new boolean[W * H];
        for (int i = 0; i < light.length; i++) {
            int r = (pix[i] >> 16) & 255, g = (pix[i] >> 8) & 255, b = pix[i] & 255;
            light[i] = (r * 299 + g * 587 + b * 114) / 1000 > 200;
        }
        // Un pixel n'est libre que si tout son voisinage 3x3 est clair
        boolean[] wide = new boolean[W * H];
        // Dark pixels are widened by one pixel in every direction, so a border with a one-pixel
        // gap still blocks the margin flood; neighbours outside the image are ignored.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean blank = true;
                for (int dy = -1; dy <= 1 && blank; dy++)
                    for (int dx = -1; dx <= 1 && blank; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < W && ny < H && !light[ny * W + nx])
                            blank = false;
                    }
                wide[y * W + x] = blank;
            }
        // Propagation depuis les quatre bords : l'espace libre relié au bord forme les marges
        boolean[] margin = new boolean[W * H];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // Every free pixel on the four edges seeds the flood; corners are offered twice but seed
        // ignores marked pixels.
        for (int x = 0; x < W; x++) { seed(wide, margin, q, x); seed(wide, margin, q, (H - 1) * W + x); }
        for (int y = 0; y < H; y++) { seed(wide, margin, q, y * W); seed(wide, margin, q, y * W + W - 1); }
        flood(wide, margin, q, W, H, true);
        // Composantes hors marges = cases
        int[] compId = new int[W * H];
        int n = 0;
        List<float[]> cases = new ArrayList<>();
        // Every non-margin pixel, ink and enclosed light alike, is grouped 4-connected, so a panel
        // is whatever the gutter surrounds; ids start at 1 because 0 marks unvisited.
        for (int i = 0; i < W * H; i++) {
            if (margin[i] || compId[i] != 0) continue;
            n++;
            q.add(i); compId[i] = n;
            int minX = W, maxX = 0, minY = H, maxY = 0;
            while (!q.isEmpty()) {
                int c = q.poll();
                int x = c % W, y = c / W;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                int[] nb = {c - 1, c + 1, c - W, c + W};
                boolean[] ok = {x > 0, x < W - 1, y > 0, y < H - 1};
                for (int k = 0; k < 4; k++)
                    if (ok[k] && !margin[nb[k]] && compId[nb[k]] == 0) {
                        compId[nb[k]] = n; q.add(nb[k]);
                    }
            }
            // Keeps components whose bounding box exceeds 2% of the small image: on 400 × 600 that
            // is 4800 px.
            if ((maxX - minX + 1) * (maxY - minY + 1) > 0.02f * W * H) {
                // One factor serves both axes because the height was scaled by the same ratio;
                // maxX + 1 makes the far edge exclusive.
                float s = bmp.getWidth() / (float) W;
                cases.add(new float[]{minX * s, minY * s, (maxX + 1) * s, (maxY + 1) * s});
            }
        }
        // Without any panel the whole page stands as one, so order always finds a panel.
        if (cases.isEmpty()) { cases.add(new float[]{0, 0, bmp.getWidth(), bmp.getHeight()}); return cases; }
        // Ordre de lecture BD : rangées, colonnes de droite à gauche, haut en bas
        cases.sort((a, b) -> Float.compare(a[1], b[1]));
        List<float[]> rows = new ArrayList<>();
        List<List<float[]>> bins = new ArrayList<>();
        for (float[] cel : cases) {
            boolean done = false;
            for (int i = 0; i < bins.size() && !done; i++) {
                float[] row = rows.get(i);
                float ov = Math.min(row[1], cel[3]) - Math.max(row[0], cel[1]);
                if (ov > Math.min(row[1] - row[0], cel[3] - cel[1]) * 0.5f) {
                    row[0] = Math.min(row[0], cel[1]);
                    row[1] = Math.max(row[1], cel[3]);
                    bins.get(i).add(cel);
                    done = true;
                }
            }
            if (!done) {
                rows.add(new float[]{cel[1], cel[3]});
                List<float[]> b = new ArrayList<>();
                b.add(cel);
                bins.add(b);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < bins.size(); i++) order.add(i);
        order.sort((a, b) -> Float.compare(rows.get(a)[0], rows.get(b)[0]));
        // Right edges are bucketed in fortieths of the width and sorted rightmost first, ties by
        // top: at width 1200, edges 1190 and 1175 share bucket 39 and are compared by top.
        float COL = bmp.getWidth() / 40f;
        List<float[]> ordered = new ArrayList<>();
        for (int i : order) {
            List<float[]> row = bins.get(i);
            row.sort((a, b) -> {
                int c = Float.compare((float) Math.floor(b[2] / COL), (float) Math.floor(a[2] / COL));
                return c != 0 ? c : Float.compare(a[1], b[1]);
            });
            ordered.addAll(row);
        }
        return ordered;
    }

    /**
     * Marks a pixel before queueing it, and only if free and unmarked, so each pixel is queued at
     * most once.
     */
    private static void seed(boolean[] wide, boolean[] acc, ArrayDeque<Integer> q, int i) {
        if (wide[i] && !acc[i]) { acc[i] = true; q.add(i); }
    }

    /**
     * Breadth-first growth over free pixels with 4-neighbours, marking everything reachable from
     * the seeds.
     */
    private static void flood(boolean[] wide, boolean[] acc, ArrayDeque<Integer> q,
                              int W, int H, boolean ignored) {
        while (!q.isEmpty()) {
            int c = q.poll();
            int x = c % W, y = c / W;
            if (x > 0) seed(wide, acc, q, c - 1);
            if (x < W - 1) seed(wide, acc, q, c + 1);
            if (y > 0) seed(wide, acc, q, c - W);
            if (y < H - 1) seed(wide, acc, q, c + W);
        }
    }

    /** Rattache chaque bulle à sa case puis trie en lecture BD. */
    private static void order(List<Bubble> bubbles, List<float[]> panels) {
        // A panel containing the bubble's centre wins, the smallest one when panels nest; the
        // distance branch runs only while none contains it, choosing the panel nearest by squared
        // distance to its box.
        for (Bubble b : bubbles) {
            float cx = (b.x0 + b.x1) / 2, cy = (b.y0 + b.y1) / 2;
            int best = -1;
            float bestArea = Float.MAX_VALUE, bestDist = Float.MAX_VALUE;
            for (int i = 0; i < panels.size(); i++) {
                float[] p = panels.get(i);
                if (cx >= p[0] && cx <= p[2] && cy >= p[1] && cy <= p[3]) {
                    float ar = (p[2] - p[0]) * (p[3] - p[1]);
                    if (ar < bestArea) { best = i; bestArea = ar; bestDist = 0; }
                } else if (bestArea == Float.MAX_VALUE) {
                    float dx = Math.max(Math.max(p[0] - cx, 0), cx - p[2]);
                    float dy = Math.max(Math.max(p[1] - cy, 0), cy - p[3]);
                    float d = dx * dx + dy * dy;
                    if (d < bestDist) { best = i; bestDist = d; }
                }
            }
            // best stays -1 only for an empty panel list, and then falls back to 0.
            b.panel = Math.max(best, 0);
        }
        // Tri par insertion avec la même comparaison
        for (int i = 1; i < bubbles.size(); i++) {
            Bubble a = bubbles.get(i);
            int j = i - 1;
            while (j >= 0 && before(a, bubbles.get(j))) {
                bubbles.set(j + 1, bubbles.get(j)); j--;
            }
            bubbles.set(j + 1, a);
        }
    }

    /**
     * Panel index decides first; within a panel, vertical overlap above 30% of the shorter height
     * means the same row: boxes 100–150 and 120–200 overlap by 30 > 15, so the one reaching
     * further right goes first.
     */
    private static boolean before(Bubble a, Bubble b) {
        if (a.panel != b.panel) return a.panel < b.panel;
        float overlap = Math.min(a.y1, b.y1) - Math.max(a.y0, b.y0);
        float minH = Math.min(a.y1 - a.y0, b.y1 - b.y0);
        if (overlap > minH * 0.3f) return a.x1 > b.x1; // même rangée : droite d'abord
        return a.y0 < b.y0;
    }
}
