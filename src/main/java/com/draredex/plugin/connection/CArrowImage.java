package com.draredex.plugin.connection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A transparent image holding an arrow, drawn as the drag cue of the connection tree. Direction 2
 * points left, 3 points right.
 */
public class CArrowImage extends BufferedImage {

    public CArrowImage(int width, int height, int direction) {
        super(width, height, TYPE_INT_ARGB);
        Graphics2D g = createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.black);
        int mid = height / 2;
        if (direction == 2) {
            g.fillPolygon(new int[] { 0, width - 1, width - 1 }, new int[] { mid, 0, height - 1 }, 3);
        } else {
            g.fillPolygon(new int[] { width - 1, 0, 0 }, new int[] { mid, 0, height - 1 }, 3);
        }
        g.dispose();
    }
}
