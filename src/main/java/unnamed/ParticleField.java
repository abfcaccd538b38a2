/*
 * Simulates a field of falling white specks over a 240x320 view, kept in world coordinates and
 * drawn relative to an origin. Each particle is a row of nine ints. update moves live rows,
 * expires them by life or by leaving the view, and then spawn refills every expired row, so render
 * can draw all rows without checking life.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleField {
    private int count;
    /**
     * Per row: 0 and 1 are x and y scaled by 1024, 2 and 3 velocity, 4 and 5 acceleration, 6
     * remaining life, 7 life lost per update, 8 size kind.
     */
    private int[][] particles;
    private int originX;
    private int originY;

    public ParticleField(int count) {
        this.count = count;
        particles = new int[count][9];
        reset();
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    private void reset() {
        for (int i = 0; i < count; i++) {
            particles[i][6] = 0;
        }
        spawn(320);
    }

    private void spawn(int maxY) {
        for (int i = 0; i < count; i++) {
            if (particles[i][6] <= 0) {
                // Positions are shifted left by 10 bits, so a velocity of 1024 moves one pixel per
                // update.
                particles[i][0] = (Utils.randomRange(0, 240) + originX) << 10;
                particles[i][1] = (Utils.randomRange(0, maxY) + originY) << 10;
                particles[i][4] = 0;
                particles[i][5] = 0;
                // Life 40960 with a decay of at most 320 lasts at least 128 updates; a decay of 0
                // keeps the particle until it leaves the view.
                particles[i][6] = 40960;
                particles[i][7] = Utils.randomRange(0, 320);
                particles[i][8] = Utils.randomRange(0, 3);
                particles[i][2] = 0;

                switch (particles[i][8]) {
                    // Larger kinds fall faster, e.g. kind 0 moves about 0.5 to 0.8 pixels down per
                    // update.
                    case 0: particles[i][3] = Utils.randomRange(500, 800); break;
                    case 1: particles[i][3] = Utils.randomRange(750, 1050); break;
                    case 2: particles[i][3] = Utils.randomRange(1000, 1300); break;
                }
            }
        }
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            if (particles[i][6] > 0) {
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];
                // Velocity takes the previous acceleration before a new sideways one is drawn,
                // giving a random horizontal drift; vertical acceleration stays 0.
                particles[i][2] += particles[i][4];
                particles[i][3] += particles[i][5];
                particles[i][4] = Utils.randomRange(-35, 35);
                particles[i][5] = 0;
                particles[i][6] -= particles[i][7];
            }

            if (particles[i][6] > 0) {
                int px = (particles[i][0] >> 10) - originX;
                int py = (particles[i][1] >> 10) - originY;
                // Particles more than 10 pixels outside the view expire.
                if (px < -10 || px > 250 || py < -10 || py > 330) {
                    particles[i][6] = 0;
                }
            }
        }
        spawn(320);
    }

    public final void render(Graphics g) {
        // The clip is left at the full view after drawing.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            int px = (particles[i][0] >> 10) - originX;
            int py = (particles[i][1] >> 10) - originY;
            switch (particles[i][8]) {
                case 0:
                    g.fillRect(px, py, 1, 1);
                    break;
                case 1:
                    g.fillRect(px, py, 2, 2);
                    break;
                case 2:
                    g.fillRect(px, py, 3, 2);
                    g.fillRect(px + 1, py + 1, 3, 2);
                    break;
            }
        }
    }

    public final void release() {
        particles = null;
    }
}
