/*
 * Draws the terrain line and an on-screen message box. drawWave and drawObstacleWave build a
 * ground height for each column from one-dimensional fixed-point value noise (hash, smoothNoise,
 * fractalNoise) and taper it near the ends with a sine envelope. They paint sky above that height
 * and an edge band at it, sending columns below 255 to one Graphics and the rest to another.
 * wrapText splits a message into the static lines that drawMessageBox paints, and drawBackdrop
 * either paints that box once per request or blits the two terrain images under the camera.
 */
package com.melnobex.Worms2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WaveRenderer {
    /**
     * This field and the longs down to octaveIndex are scratch values for the noise routines; each
     * call overwrites them, so they hold meaning only during the call that set them.
     */
    long hashState;

    long cellIndex;

    long blendWeight;

    long blended;

    long cellX;

    long fraction;

    long valueLeft;

    long valueRight;

    long accumulator;

    long amplitude;

    long octaves;

    long frequency;

    long scaledAmplitude;

    long octaveIndex;

    int column;

    int screenY;

    /**
     * Height multiplier in 16.16 fixed point, starting at 65536 (1.0). The draw methods reassign
     * it only inside taper zones, so other columns use the last value set, which may come from an
     * earlier call.
     */
    int envelope = 65536;

    long heightValue;

    int octaveCount;

    int baseAmplitude;

    /**
     * Horizontal noise step as a 16.16 fraction per column; the draw methods set it to twice their
     * frequency argument.
     */
    int scale = 9;

    boolean smooth = true;

    /**
     * Set to ask drawBackdrop, in wet mode, to paint the message box on its next call; cleared
     * after one paint.
     */
    public boolean redrawPending = false;

    public static String[] lines = { "?", "?" };

    static int lineHeight;

    static int displayTicks = 17555;

    int index;

    int delta;

    int segmentIndex;

    int shapeValue;

    /**
     * Ground height at each obstacle position for drawObstacleWave, one entry per position, so at
     * most eight positions fit.
     */
    int[] heights = new int[8];

    /**
     * Chooses the hard cut in wrapText: eight characters with no hyphen when true, sixteen plus a
     * hyphen when false.
     */
    public static boolean wrapWords = false;

    /**
     * CampaignMenu.menuFont must already exist, because its height is read into the shared
     * lineHeight.
     */
    public WaveRenderer() {
        measureFont();
    }

    /**
     * With wet set, it paints only the message box at y 10, and only once per redrawPending
     * request. Otherwise it clips to the 132 by 176 area and draws both terrain images offset by
     * the camera, the second 255 pixels right of the first, the same split drawWave uses. Anchor
     * 20 is TOP plus LEFT.
     */
    public void drawBackdrop(Graphics g, int scrollX, int scrollY, boolean wet)
            {
        if (wet) {
            if (redrawPending) {
                drawMessageBox(g, 10);
                redrawPending = false;
            }
        } else {
            g.setClip(0, 0, 132, 176);
            g.drawImage(Game.terrainImage, -Game.cameraX, -Game.cameraY, 20);
            g.drawImage(Game.terrainWrapImage, -Game.cameraX + 255, -Game.cameraY, 20);
        }
    }

    public void measureFont() {
        lineHeight = CampaignMenu.menuFont.getHeight();
    }

    public void showMessage(String text, int duration) {
        wrapText(text);
        displayTicks = duration;
    }

    /**
     * Paints one dark bar per line from y down, 116 pixels wide from x 8, with the text centred,
     * then a two-tone frame around the stack. The clip leaves out the soft key bar, and any
     * exception is swallowed.
     */
    public static void drawMessageBox(Graphics g, int y) {
        try {
            g.setClip(0, 0, 132, 176 - Game.softKeyBarHeight);
            int x1 = 8, x2 = x1 + 116;
            // The bottom edge comes from the line count before the loop moves y.
            int y1 = y, y2 = y1
                    + ((CampaignMenu.menuFont.getHeight() + 2) * lines.length) - 1;
            if (lines != null) {
                for (int j = 0; j < lines.length; j++) {

                    g.setColor(25, 25, 75);
                    g.fillRect(8, y, 116, lineHeight + 2);
                    // Black text one pixel left and down, then white text over it, gives a drop
                    // shadow.
                    g.setColor(0, 0, 0);
                    g.drawString(lines[j], 65, y + 1, Graphics.HCENTER
                            | Graphics.TOP);
                    g.setColor(255, 255, 255);
                    g.drawString(lines[j], 66, y, Graphics.HCENTER
                            | Graphics.TOP);
                    y += CampaignMenu.menuFont.getHeight() + 2;
                }
                g.setColor(6710920);
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x1, y1, x1, y2);
                g.setColor(10066363);
                g.drawLine(x1, y2, x2, y2);
                g.drawLine(x2, y1, x2, y2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Greedy line breaker. From each start i it adds character widths, beginning with the
     * character after i, and remembers the last space. It stops when a '*' forces a break, when
     * the text ends, or when a non-space character pushes the width over 88. A line runs from i to
     * the break, and the break character is dropped. On an exception the text is printed and lines
     * keeps its old value.
     */
    public static void wrapText(String text) {
        try {
            Vector accum = new Vector();
            int idx = 0;
            int len = text.length();
            int i = 0;
            while (i < len) {
                int width = 0;
                for (int pos = i + 1;; pos++) {
                    // Reaching the end overrides any remembered space, so the last piece is taken
                    // whole.
                    if (pos == len) {
                        idx = pos;
                        break;
                    }
                    char c = text.charAt(pos);
                    width += CampaignMenu.menuFont.charWidth(c);
                    if (c == ' ') idx = pos;
                    else if (c == '*') {
                        idx = pos;
                        break;
                    } else if (width > 88) break;
                }
                // idx is not reset per line, and left over from the previous break it sits below
                // i, so this test means nothing was found within reach. Example: for "AB CD" the
                // scan from 0 passes the space at 2 and reaches the end, giving one line; if the
                // limit tripped at 'D', idx would be 2, giving the line "AB" and a restart at 3.
                if (idx <= i) {
                    // no break point found: cut the word hard
                    if (wrapWords) {
                        // The piece runs from i to idx inclusive, 8 characters here or 16 in the
                        // hyphen case, and Math.min keeps it inside the text.
                        idx = Math.min(i + 7, len - 1);
                        accum.addElement(text.substring(i, idx + 1));
                    } else {
                        idx = Math.min(i + 15, len - 1);
                        accum.addElement(text.substring(i, idx + 1) + "-");
                    }
                } else accum.addElement(text.substring(i, idx));
                // After the end case idx equals len, so i passes len and the loop stops.
                i = idx + 1;
            }
            int count = accum.size();
            lines = new String[count];
            for (int m = 0; m < count; m++)
                lines[m] = (String) accum.elementAt(m);
        } catch (Exception e) {
            System.out.println(text);
        }
    }

    /**
     * Integer hash of a cell number, masked to 31 bits and shifted right 18, so results lie in 0
     * to 8191.
     */
    public long hash(long x) {
        hashState = x;
        hashState = hashState << 13 ^ hashState;
        hashState = ((hashState * (hashState * hashState * 15731L + 789221L)
                + 1376312589L) & 0x7fffffffL) >> 18;
        return hashState;
    }

    /**
     * Linear blend with t as a 16.16 fraction: a 0, b 8192, t 32768 gives (8192 * 32768) >> 16 =
     * 4096.
     */
    public long lerp(long a, long b, long t) {
        blended = a * (65536L - t) + b * t;
        return blended >> 16;
    }

    /**
     * fracX 0 to 65535 maps to sine-table index 0 to 511 through the shift by 7.
     */
    public long cosineLerp(long a, long b, long fracX) {
        cellIndex = fracX >> 7;
        Renderer3D renderer = Game.renderer3D;
        // The shift applies after the subtraction, so the weight works out to 32768 minus the
        // table entry.
        blendWeight = 65536
                - ((renderer.sinTable[(int) cellIndex]) << 1) >> 1;
        blended = a * (65536L - blendWeight) + b * blendWeight;
        return (int) (blended >> 16);
    }

    public long noiseAt(long x) {
        return hash(x);
    }

    /**
     * The integer part of the 16.16 position picks a cell, and the hashes of that cell and the
     * next are blended by the fraction; for t 0x28000 that means cells 2 and 3 with fraction
     * 32768.
     */
    public long smoothNoise(long t) {
        cellX = t >> 16;
        fraction = t & 0xffffL;
        valueLeft = noiseAt(cellX);
        valueRight = noiseAt(1L + cellX);
        if (smooth) return cosineLerp(valueLeft, valueRight, fraction);
        return lerp(valueLeft, valueRight, fraction);
    }

    /**
     * Octave k samples at 2k times x and is weighted by baseAmplitude times k; the sum is shifted
     * down 16 bits, and with octaveCount 0 it returns 0.
     */
    public long fractalNoise(long x) {
        accumulator = 0L;
        amplitude = baseAmplitude;
        octaves = octaveCount;
        octaveIndex = 1L;
        while (octaveIndex <= octaves) {
            frequency = octaveIndex << 1;
            scaledAmplitude = amplitude * octaveIndex;
            long sample = smoothNoise(frequency * x);
            accumulator += sample * scaledAmplitude;
            octaveIndex++;
        }
        return (int) (accumulator >> 16);
    }

    /**
     * For each column it sets the envelope, samples fractalNoise, scales the sample by the
     * envelope and converts it to a screen y. It then draws sky from the top down to that y,
     * followed by the edge band. Columns from 255 on go to gStatic at column - 255.
     */
    public void drawWave(Graphics gDynamic, Graphics gStatic, int xOffset,
            int yOffset, int width, int height, int octaves, int amplitude,
            int frequency, int noiseOffset, boolean smoothNoise, int edgeStyle)
            {
        this.octaveCount = octaves;
        this.baseAmplitude = amplitude >> 8;
        this.scale = frequency * 2;
        this.smooth = smoothNoise;
        this.column = 0;
        while (column < width) {
            // Styles 0, 1 and 2 taper over 32, 16 and 64 columns at each end. For style 0 the
            // index falls from 256 at column 0 to 132 at column 31, and at the right it rises from
            // 132 to 252 as the remaining columns shrink. Other styles leave envelope alone.
            switch (edgeStyle) {
            case 0:
                if (column < 32) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = (renderer.sinTable[256 - (column << 2)]) << 1;
                }
                if (column > width - 32) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = (renderer.sinTable[256 - (remaining << 2)]) << 1;
                    break;
                }
                break;
            case 1:
                if (column < 16) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = renderer.sinTable[(256 - (column << 3))] << 1;
                }
                if (column > width - 16) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = renderer.sinTable[(256 - (remaining << 3))] << 1;
                    break;
                }
                break;
            case 2:
                if (column < 64) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = (renderer.sinTable[256 - (column << 2)]) << 1;
                }
                if (column > width - 64) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = (renderer.sinTable[256 - (remaining << 2)]) << 1;
                    break;
                }
                break;
            }
            // Example: column + xOffset 100 with scale 1310 gives 131000 >> 16 = 1; noiseOffset is
            // added, the sum is multiplied by height, and the noise result is shifted down 15.
            heightValue = (fractalNoise((long) (((column + xOffset) * scale >> 16) + noiseOffset)
                    * height)) >> 15;
            heightValue = (heightValue * envelope) >> 16;
            // Larger noise means higher ground, so it is subtracted from the baseline yOffset +
            // height.
            heightValue = yOffset + height - heightValue;
            screenY = (int) heightValue;
            if (column >= 255) {
                gStatic.setColor(Game.skyColor);
                gStatic.drawLine((column - 255), 0, column - 255, screenY);
                // Each else belongs to the inner if. Style 3 draws no band and style 2 a single
                // edge pixel. Other styles draw highlight, edge and shadow pixels, and style 1
                // then repaints three pixels in the edge colour.
                if (Game.groundEdgeStyle != 3) if (Game.groundEdgeStyle == 2) {
                    gStatic.setColor(Game.groundEdgeColor);
                    gStatic.drawLine(column - 255, screenY, column - 255, screenY);
                } else {
                    gStatic.setColor(Game.groundHighlightColor);
                    gStatic.drawLine((column - 255), screenY - 1,
                            column - 255, screenY - 1);
                    gStatic.setColor(Game.groundEdgeColor);
                    gStatic.drawLine(column - 255, screenY, column - 255,
                            screenY);
                    gStatic.setColor(Game.groundShadowColor);
                    gStatic.drawLine(column - 255, screenY + 1, column - 255,
                            screenY + 1);
                    if (Game.groundEdgeStyle == 1) {
                        gStatic.setColor(Game.groundEdgeColor);
                        gStatic.drawLine(column - 255, screenY, column - 255,
                                screenY + 2);
                    }
                }
            } else {
                gDynamic.setColor(Game.skyColor);
                gDynamic.drawLine(column, 0, column, screenY);
                if (Game.groundEdgeStyle != 3) if (Game.groundEdgeStyle == 2) {
                    gDynamic.setColor(Game.groundEdgeColor);
                    gDynamic.drawLine(column, screenY, column, screenY);
                } else {
                    gDynamic.setColor(Game.groundHighlightColor);
                    gDynamic.drawLine(column, screenY - 1, column,
                            screenY - 1);
                    gDynamic.setColor(Game.groundEdgeColor);
                    gDynamic.drawLine(column, screenY, column, screenY);
                    gDynamic.setColor(Game.groundShadowColor);
                    gDynamic.drawLine(column, screenY + 1, column,
                            screenY + 1);
                    if (Game.groundEdgeStyle == 1) {
                        gDynamic.setColor(Game.groundEdgeColor);
                        gDynamic.drawLine(column, screenY,
                                column, screenY + 2);
                    }
                }
            }
            column++;
        }
    }

    /**
     * Works like drawWave, but first records the ground height at each obstacle position. Then,
     * for each column, it holds the ground flat at that height within each obstacle's half-width
     * and eases toward it over 32 columns on either side. furnitureSizes needs an entry for each
     * position.
     */
    public void drawObstacleWave(int[] furniturePositions, int[] furnitureSizes,
            Graphics gDynamic, Graphics gStatic, int xOffset, int yOffset,
            int width, int height, int octaves, int amplitude, int frequency,
            int noiseOffset, boolean smoothNoise, int edgeStyle) {
        this.octaveCount = octaves;
        this.baseAmplitude = amplitude >> 8;
        this.scale = frequency * 2;
        this.smooth = smoothNoise;
        index = 0;
        while (index < furniturePositions.length) {
            // Obstacle heights skip the envelope, so flat zones keep their untapered level.
            heightValue = (fractalNoise((long) (((furniturePositions[index] + xOffset)
                    * scale >> 16) + noiseOffset) * height)) >> 15;
            heightValue = yOffset + height - heightValue;
            screenY = (int) heightValue;
            heights[index] = screenY;
            index++;
        }
        column = 0;
        while (column < width) {
            switch (edgeStyle) {
            case 0:
                if (column < 32) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = (renderer.sinTable[256 - (column << 2)]) << 1;
                }
                if (column > width - 32) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = (renderer.sinTable[256 - (remaining << 2)]) << 1;
                    break;
                }
                break;
            case 1:
                if (column < 16) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = renderer.sinTable[(256 - (column << 3))] << 1;
                }
                if (column > width - 16) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = renderer.sinTable[(256 - (remaining << 3))] << 1;
                    break;
                }
                break;
            case 2:
                if (column < 64) {
                    Renderer3D renderer = Game.renderer3D;
                    envelope = (renderer.sinTable[256 - (column << 2)]) << 1;
                }
                if (column > width - 64) {
                    Renderer3D renderer = Game.renderer3D;
                    int remaining = width - column;
                    envelope = (renderer.sinTable[256 - (remaining << 2)]) << 1;
                    break;
                }
                break;
            }
            heightValue = (fractalNoise((long) (((column + xOffset) * scale >> 16) + noiseOffset)
                    * height)) >> 15;
            heightValue = (heightValue * envelope) >> 16;
            heightValue = yOffset + height - heightValue;
            screenY = (int) heightValue;
            index = 0;
            // Obstacles apply in order, so where ramps overlap, a later obstacle adjusts an
            // already adjusted height.
            while (index < furniturePositions.length) {
                if (column > furniturePositions[index] - furnitureSizes[index]
                        - 32
                        && column < furniturePositions[index]
                                + furnitureSizes[index] + 32) {
                    if (column > furniturePositions[index]
                            - furnitureSizes[index]
                            && column < furniturePositions[index]
                                    + furnitureSizes[index]) screenY = heights[index];
                    else {
                        if (column > furniturePositions[index]
                                - furnitureSizes[index] - 32
                                && column < furniturePositions[index]
                                        + furnitureSizes[index]) {
                            // Left ramp, up to 31 columns left of position - size, including that
                            // column itself: distance 0 gives 33 and distance 31 gives 2, so the
                            // cosTable index runs from 264 down to 16.
                            segmentIndex = (33 - (furniturePositions[index]
                                    - furnitureSizes[index] - column));
                            Renderer3D renderer = Game.renderer3D;
                            // Negative entries clamp to 0; a weight of 65536 snaps to the obstacle
                            // height and 0 keeps the noise height.
                            shapeValue = ((renderer.cosTable[segmentIndex << 3]) << 1);
                            if (shapeValue < 0) shapeValue = 0;
                            delta = screenY - heights[index];
                            screenY -= (delta * shapeValue) >> 16;
                        }
                        if (column >= furniturePositions[index]
                                + furnitureSizes[index]
                                && column < furniturePositions[index]
                                        + furnitureSizes[index] + 32) {
                            // Mirrors the left ramp, measuring from position + size, including the
                            // column exactly on it.
                            segmentIndex = (33 - (column - (furniturePositions[index] + furnitureSizes[index])));
                            Renderer3D renderer = Game.renderer3D;
                            shapeValue = ((renderer.cosTable[segmentIndex << 3]) << 1);
                            if (shapeValue < 0) shapeValue = 0;
                            delta = screenY - heights[index];
                            screenY -= (delta * shapeValue) >> 16;
                        }
                    }
                }
                index++;
            }
            if (column >= 255) {
                gStatic.setColor(Game.skyColor);
                gStatic.drawLine(column - 255, 0, column - 255, screenY);
                if (Game.groundEdgeStyle != 3) if (Game.groundEdgeStyle == 2) {
                    gStatic.setColor(Game.groundEdgeColor);
                    gStatic.drawLine(column - 255, screenY, column - 255, screenY);
                } else {
                    gStatic.setColor(Game.groundHighlightColor);
                    gStatic.drawLine(column - 255, screenY - 1, column - 255,
                            screenY - 1);
                    gStatic.setColor(Game.groundEdgeColor);
                    gStatic.drawLine(column - 255, screenY, column - 255,
                            screenY);
                    gStatic.setColor(Game.groundShadowColor);
                    gStatic.drawLine(column - 255, screenY + 1, column - 255,
                            screenY + 1);
                    if (Game.groundEdgeStyle == 1) {
                        gStatic.setColor(Game.groundEdgeColor);
                        gStatic.drawLine(column - 255, screenY, column - 255,
                                screenY + 2);
                    }
                }
            } else {
                gDynamic.setColor(Game.skyColor);
                gDynamic.drawLine(column, 0, column, screenY);
                if (Game.groundEdgeStyle != 3) if (Game.groundEdgeStyle == 2) {
                    gDynamic.setColor(Game.groundEdgeColor);
                    gDynamic.drawLine(column, screenY, column, screenY);
                } else {
                    gDynamic.setColor(Game.groundHighlightColor);
                    gDynamic.drawLine(column, screenY - 1, column,
                            screenY - 1);
                    gDynamic.setColor(Game.groundEdgeColor);
                    gDynamic.drawLine(column, screenY, column, screenY);
                    gDynamic.setColor(Game.groundShadowColor);
                    gDynamic.drawLine(column, screenY + 1, column,
                            screenY + 1);
                    if (Game.groundEdgeStyle == 1) {
                        gDynamic.setColor(Game.groundEdgeColor);
                        gDynamic.drawLine(column, screenY, column,
                                screenY + 2);
                    }
                }
            }
            column++;
        }
    }
}
