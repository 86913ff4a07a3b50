// Stand-in for ML Kit's Text result (ML Kit runs only on a device): blocks of lines.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Only lines here; ML Kit's TextBlock also gives its own text and bounding box.
     */
    public static final class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {
        private final String text;
        private final Rect box;
        private final float confidence;

        public Line(String text, Rect box, float confidence) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
        }

        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
        public float getConfidence() { return confidence; }
    }
}
