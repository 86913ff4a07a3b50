// Stand-in for ML Kit's text recognition, which runs only on a device: the page is handed to
// Debian's tesseract-ocr, whose TSV output gives the lines (box, text, confidence) of each block.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognition {
    private TextRecognition() {}

    /**
     * options is ignored, and process does all the work before it returns an already finished
     * Task. ML Kit's recognizer returns at once and completes its Task later.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> {
            try {
                return new Task<>(recognize(image.bitmap), null);
            } catch (Exception e) {
                return new Task<>(null, e);
            }
        };
    }

    private static Text recognize(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        File png = File.createTempFile("ocr", ".png");
        try {
            javax.imageio.ImageIO.write(image, "png", png);
            Process p = new ProcessBuilder("tesseract", png.getPath(), "-", "tsv").start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new Exception("tesseract a échoué");
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /** Words (level 5) joined into their line, lines into their block, in the order read. */
    private static Text parse(String tsv) {
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t");
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            lines.computeIfAbsent(c[2] + "/" + c[3] + "/" + c[4], k -> new ArrayList<>()).add(c);
        }
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        for (List<String[]> words : lines.values()) {
            Rect box = null;
            StringBuilder text = new StringBuilder();
            float conf = 0;
            for (String[] c : words) {
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                Rect r = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
                if (box == null) box = r; else box.union(r);
                if (text.length() > 0) text.append(' ');
                text.append(c[11].trim());
                conf += Float.parseFloat(c[10]) / 100f;
            }
            blocks.computeIfAbsent(words.get(0)[2], k -> new ArrayList<>())
                .add(new Text.Line(text.toString(), box, conf / words.size()));
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (List<Text.Line> block : blocks.values()) out.add(new Text.TextBlock(block));
        return new Text(out);
    }
}
