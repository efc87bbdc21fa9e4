/*
 * Runs the elimination board game on a row-major grid of typed blocks. Touching a group of two or
 * more adjacent blocks of the same type removes the group and scores the square of its size minus
 * two. Touch input changes the board only in state 0; each later paint then advances the state
 * machine one step: blocks drop into holes, empty columns slide left one per frame, remaining
 * moves are checked, and finally leftover blocks are scored and the result is submitted. The board
 * is drawn into a static off-screen image and copied to the screen, and score and ranking figures
 * are redrawn only when their cached values change. initGame must run before loadGame, which fills
 * the existing board array in the order saveGame writes it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Elimination mode class
 */
public class EliminateGame {

    /**
     * Current score; it rises with each removed group and is adjusted once at game end.
     */
    int pist = 0;
    /**
     * Board cells, with index = row * ccount + column. A negative type means empty, since every
     * draw and touch check tests t < 0 or t >= 0.
     */
    Kivi[] ktaul = null;
    /**
     * Number of block types in play, 3 + difficulty, so difficulty 1 gives types 0 to 3.
     */
    int maxDiff = 0;
    /**
     * Off-screen buffer that all drawing in this class targets; it is static, so every instance
     * shares the same image.
     */
    static Graphics gPuskuri = null;
    static Image imgPuskuri = null;

    /**
     * Creates the screen-sized buffer, clears it to the background, draws the mode label and gives
     * every cell a random type. Cell i sits at column i % ccount and row i / ccount, each SSIZE
     * pixels apart.
     */
    public void initGame(int turha) {
        imgPuskuri = Image.createImage(JRCanvas.screenw, JRCanvas.screenh);
        gPuskuri = imgPuskuri.getGraphics();
        pyyhi(0, 0, JRCanvas.screenw, JRCanvas.screenh);

        pelitila = 0;

        maxDiff = 3 + JRCanvas.difficulty;
        JRCanvas.drawString2(gPuskuri, GameMenu.MODE[JRCanvas.difficulty], 70 - JRCanvas.laskeLev(GameMenu.MODE[JRCanvas.difficulty], 1) / 2, 187, 1);

        ktaul = new Kivi[JRCanvas.ccount * JRCanvas.rcount];
        JRCanvas.bestMove = 0;
    
        for (int i = 0; i < JRCanvas.ccount * JRCanvas.rcount; i++) {
            // The remainder keeps the sign of nextInt() and is smaller in magnitude than maxDiff,
            // so its absolute value lies in 0 to maxDiff - 1.
            int kivityyppi = Math.abs(JRCanvas.luku.nextInt() % maxDiff);
            ktaul[i] = new Kivi(i % JRCanvas.ccount * JRCanvas.SSIZE, i / JRCanvas.ccount * JRCanvas.SSIZE, kivityyppi);
        }
        JRCanvas.tarkHsij(0);
        repKivet = true;
    }
    /**
     * Counts neighbour steps taken by trk. Callers zero it first and read polku > 0 to mean the
     * start block has at least one same-type neighbour.
     */
    int polku = 0;

    /**
     * Restores the background inside one rectangle by clipping to it and drawing the whole
     * background image. The clip is left set, so text drawn right afterwards stays inside that
     * rectangle.
     */
    void pyyhi(int x, int y, int wid, int hei) {
        gPuskuri.setClip(x, y, wid, hei);
        gPuskuri.drawImage(JRCanvas.tausta, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Repaint Rocks! */
    void piirraKivet() {
        // Clips to the board area so only the board is repainted with background before the blocks
        // are drawn on top.
        gPuskuri.setClip(JRCanvas.BOFFX, JRCanvas.BOFFY, 480, 280);
        gPuskuri.drawImage(JRCanvas.tausta, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < JRCanvas.ccount * JRCanvas.rcount; i++) {
            if (ktaul[i].t >= 0) {
                ktaul[i].paint(gPuskuri);
            }
        }
    }

    /**
     * Depth-first walk from cell k over four-way neighbours of the same type. The current path is
     * marked with merk = 1 so the walk never steps back onto it. merk is cleared again on the way
     * out, so one cell can be reached along several paths; lkm therefore counts path visits rather
     * than distinct cells. Each step into a neighbour adds one to polku. Expects every merk to be
     * 0 on entry, and exceptions are caught so the count so far is returned.
     */
    synchronized int trk(int k) {
       
        int x = k % JRCanvas.ccount; // Nyt muunnetaan 1-ulotteinen 2-ulotteiseksi
        int y = k / JRCanvas.ccount;
        int lkm = 1;
        try {
            ktaul[k].merk = 1;

            // The column test keeps k - 1 from wrapping onto the last cell of the row above; the
            // test on k + 1 does the same for the last column.
            if (x > 0 && ktaul[k - 1].t == ktaul[k].t && ktaul[k - 1].merk == 0) {
                polku++;
                lkm += trk(k - 1);
            }
            if (x < JRCanvas.ccount - 1 && ktaul[k + 1].t == ktaul[k].t && ktaul[k + 1].merk == 0) {
                polku++;
                lkm += trk(k + 1);
            }
            if (y > 0 && ktaul[k - JRCanvas.ccount].t == ktaul[k].t && ktaul[k - JRCanvas.ccount].merk == 0) {
                polku++;
                lkm += trk(k - JRCanvas.ccount);
            }
            if (y < JRCanvas.rcount - 1 && ktaul[k + JRCanvas.ccount].t == ktaul[k].t && ktaul[k + JRCanvas.ccount].merk == 0) {
                polku++;
                lkm += trk(k + JRCanvas.ccount);
            }

            ktaul[k].merk = 0;
        } catch (Exception e) {
        }

        return lkm;
    }
    /**
     * Number of cells removed by the last trktuh call; the caller zeroes it first.
     */
    int yhtKiv = 0;

    /**
     * Removes the whole same-type group containing k and counts it in yhtKiv. A cell sets its type
     * to -1 only after visiting its neighbours, and a -1 cell never matches the group's type
     * again, so each cell is removed and counted once even though merk is cleared on exit. Example
     * with two adjacent cells A and B: A visits B, B finishes first (yhtKiv 1, t -1), then A
     * finishes (yhtKiv 2).
     */
    synchronized void trktuh(int k) {
        int x = k % JRCanvas.ccount; // Nyt muunnetaan 1-ulotteinen 2-ulotteiseksi
        int y = k / JRCanvas.ccount;

        try {

            ktaul[k].merk = 1;
            if (x > 0 && ktaul[k - 1].t == ktaul[k].t && ktaul[k - 1].merk == 0) {
                trktuh(k - 1);
            }
            if (x < JRCanvas.ccount - 1 && ktaul[k + 1].t == ktaul[k].t && ktaul[k + 1].merk == 0) {
                trktuh(k + 1);
            }
            if (y > 0 && ktaul[k - JRCanvas.ccount].t == ktaul[k].t && ktaul[k - JRCanvas.ccount].merk == 0) {
                trktuh(k - JRCanvas.ccount);
            }
            if (y < JRCanvas.rcount - 1 && ktaul[k + JRCanvas.ccount].t == ktaul[k].t && ktaul[k + JRCanvas.ccount].merk == 0) {
                trktuh(k + JRCanvas.ccount);
            }
            ktaul[k].merk = 0;
            yhtKiv++;
            ktaul[k].t = -1;
        } catch (Exception e) {
        }
    }
    static int laskuri = 0;

    /**
     * Closes one gap per call, judging columns only by the cells at 72 + column. It finds the
     * rightmost filled column, then the first empty column left of it, and shifts every row's
     * types from there one column left, emptying the last column. Example: filled columns 0, 2 and
     * 3 move to 0, 1 and 2, and the call returns 1; the next call finds no gap and returns 0. Only
     * the t field moves, so each Kivi keeps its x and y and the cells stay at fixed screen spots.
     */
    int sivustaPois() {
        int oikealtaViim = JRCanvas.ccount - 1;
        int i = 0;
        // Find last non-empty from right
        for (i = oikealtaViim; i > 0; i--) {
            if (ktaul[72 + i].t != -1) {
                oikealtaViim = i;
                break;
            }
        }

        if (i == 0) {
            return 0;
        }
        for (i = 0; i < oikealtaViim; i++) { // Do until last non-empty is found
            if (ktaul[72 + i].t == -1) {
                for (int k = 0; k < JRCanvas.rcount; k++) { // For each row
                    for (int j = i; j < JRCanvas.ccount - 1; j++) { // For each col
                        ktaul[JRCanvas.ccount * k + j].t = ktaul[JRCanvas.ccount * k + (j + 1)].t;
                    }
                }
                for (int k = 0; k < JRCanvas.rcount; k++) { // For each row
                    ktaul[JRCanvas.ccount * k + (JRCanvas.ccount - 1)].t = -1;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Makes blocks fall into holes, one column at a time. Empty cells above the topmost block are
     * first set to -2, so the shifting loop does not treat them as holes. Then, from the bottom
     * row up, each -1 cell is filled by moving every cell above it down one, with -2 fed in at the
     * top; the while loop ends because that fed-in value is not -1. Example, top to bottom: [-1,
     * 2, -1, 3] becomes [-2, 2, -1, 3], then [-2, -2, 2, 3], then finally [-1, -1, 2, 3].
     */
    void tyhjatPois() {

        for (int i = 0; i < JRCanvas.ccount; i++) { // For each col

            int j2 = 0;
            int ylinPala = 0;
            for (ylinPala = 0; ylinPala < JRCanvas.rcount; ylinPala++) {
                if (ktaul[ylinPala * JRCanvas.ccount + i].t != -1) {
                    break; // Ensimmainen, josta ei tiputella
                } else { // Let empty
                    ktaul[ylinPala * JRCanvas.ccount + i].t = -2;
                }
            }

            if (ylinPala != JRCanvas.rcount - 1) {
                for (j2 = (JRCanvas.rcount - 1); j2 >= 0; j2--) { // Do for each row
                    while (ktaul[j2 * JRCanvas.ccount + i].t == -1) { // Keep moving rows down until the top
                        for (int j = j2; j >= 0; j--) { // "Move down"
                            if (j == 0) {
                                ktaul[j * JRCanvas.ccount + i].t = -2; // Empty if top row
                            } else {
                                ktaul[j * JRCanvas.ccount + i].t = ktaul[(j - 1) * JRCanvas.ccount + i].t; // Else shift rows
                            }
                        }
                    }
                }
                for (j2 = (JRCanvas.rcount - 1); j2 >= 0; j2--) { // Do again for the empty rows
                    if (ktaul[j2 * JRCanvas.ccount + i].t == -2) {
                        ktaul[j2 * JRCanvas.ccount + i].t = -1;
                    }
                }
            }
        }
    }
    /**
     * Frames left before peliohi turns true. It is set to 100 at game end and zeroed by a touch in
     * state 5, which skips the wait.
     */
    int godelay = 0;

    /**
     * A touch during game over cuts the remaining delay. Otherwise a touch is acted on only in
     * state 0, and only when the last paint did not just change state. In that case a block with
     * at least one same-type neighbour has its group removed and scored. Score is (size - 2)
     * squared: a group of 5 adds 9 and a group of 2 adds 0. Groups of more than 9 blocks also play
     * sound 1, shake the screen and show GOOD!.
     */
    public void pointerPressed(int x, int y) {

        if (pelitila == 5) {
            godelay = 0;
        }
        if (pelitila != 0) { // No input when not active
            return;
        }
        // Turns the touch point into a board cell, each cell being 40 pixels. Touches up to 39
        // pixels left of or above the board round to 0, so the check below tests the touch point
        // itself against the board's left and top edges.
        int rx = (x - JRCanvas.BOFFX) / JRCanvas.SSIZE;
        int ry = (y - JRCanvas.BOFFY) / JRCanvas.SSIZE;

        if (!kesken && x >= JRCanvas.BOFFX && rx < JRCanvas.ccount && y >= JRCanvas.BOFFY && ry < JRCanvas.rcount) {
            if (ktaul[ry * JRCanvas.ccount + rx].t < 0) {
                return;
            }

            // The first walk only tests for a neighbour. merk is cleared before each walk because
            // trk and trktuh expect it to be 0.
            polku = 0;
            for (int l = 0; l < JRCanvas.ccount * JRCanvas.rcount; l++) {
                ktaul[l].merk = 0;
            }
            trk(ry * JRCanvas.ccount + rx);
            if (polku > 0) {
                yhtKiv = 0;
                for (int l = 0; l < JRCanvas.ccount * JRCanvas.rcount; l++) {
                    ktaul[l].merk = 0;
                }
                trktuh(ry * JRCanvas.ccount + rx);
                // State 1 makes the next paint drop blocks into the cleared cells.
                pelitila = 1; // Blocks can fall
                int base = yhtKiv - 2;
                int scoreadd = base * base;
                if (yhtKiv > 9) {
                    JRCanvas.playSnd(1);
                    JRCanvas.shake = 18;
                    JRCanvas.textSprites.addTextEffect(new TextEffect(-80, 75, "GOOD!", 700, 15, 4));
                } else {
                    JRCanvas.playSnd(0);
                }
                pist += scoreadd;
                if (scoreadd > JRCanvas.bestMove) {
                    JRCanvas.bestMove = scoreadd;
                }
                JRCanvas.tarkHsij(pist);
                JRCanvas.textSprites.addTextEffect(new TextEffect(x, y, new StringBuffer().append(scoreadd).toString(), 301, 45, 9));
            }
        }
    }
    boolean repKivet = true;
    /**
     * Set when paint has just run a state step and cleared at the start of each paint;
     * pointerPressed ignores touches while it is set.
     */
    boolean kesken = false;
    // Gamestates:
    // 0: Waiting for input
    // 1: Drop blocks into emptied cells
    // 2: Shift empty columns out from the side
    // 3: Check if moves left
    // 4: Out of moves
    // 5: Game over
    int pelitila = 0;

    /**
     * Copies the board to the screen as it stood at the start of this call, then runs at most one
     * step of states 1 to 3. kesken stops a step started in this call from being followed by the
     * next one, so each change appears in the following frame. States 4 and 5 do not check kesken
     * and run straight after the step that reaches them.
     */
    public void paint(Graphics g) {

        kesken = false;
        piirraKivet();
        repKivet = false;

        g.drawImage(imgPuskuri, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (pelitila == 1 && !kesken) {
       
            tyhjatPois();

            kesken = true;
            pelitila = 2;
        }
        // Closes one empty column per paint; the state stays 2 until sivustaPois finds nothing to
        // move.
        if (pelitila == 2 && !kesken) {
         
            int liiku = sivustaPois();
            repKivet = true;
            kesken = true;
            if (liiku == 0) {
                pelitila = 3;
            } else {
                pelitila = 2;
            }
        }
        // A move exists if any block has a same-type neighbour, using the same polku test as
        // pointerPressed.
        if (pelitila == 3 && !kesken) {
            boolean siirtoja = false;

            for (int j = 0; j < JRCanvas.rcount; j++) {
                for (int i = 0; i < JRCanvas.ccount; i++) {
                    if (ktaul[j * JRCanvas.ccount + i].t < 0) {
                        continue;
                    } else {
                        polku = 0;
                        trk(j * JRCanvas.ccount + i); // Look for found paths
                        if (polku > 0) { // Found, still room for moves
                            siirtoja = true;
                            break;
                        }
                    }
                }
            }

            int klkm = 0; // Also check for empty board
            for (int j = 0; j < JRCanvas.rcount; j++) {
                for (int i = 0; i < JRCanvas.ccount; i++) {
                    if (ktaul[j * JRCanvas.ccount + i].t >= 0) {
                        klkm++;
                    }

                }
            }
            if (klkm == 0) { // No moves on an empty board
                siirtoja = false;
            }

            if (siirtoja == false) {
               
                kesken = true;
     
                pelitila = 4;

            } else {
                pelitila = 0;

                kesken = true;
           
            }
        }
        // At game end, a cleared board multiplies the score by 5; otherwise each leftover block
        // costs one point and the score stops at 0. Example: 50 points with 7 blocks left gives
        // 43. The final score is then added to the score board under the current difficulty, and
        // godelay starts a 100-frame wait.
        if (pelitila == 4) {
            int klkm = 0;
            for (int j = 0; j < JRCanvas.rcount; j++) { 
                for (int i = 0; i < JRCanvas.ccount; i++) {
                    if (ktaul[j * JRCanvas.ccount + i].t >= 0) {
                        klkm += 1;
                    }
                }
            }
            if (klkm == 0) {

                pist = pist * 5;
                
                JRCanvas.textSprites.addTextEffect(new TextEffect(-190, 75, "5X EMPTY BOARD BONUS", 700, 11, 4));
                JRCanvas.textSprites.addTextEffect(new TextEffect(-80, 115, new StringBuffer("YOU SCORED ").append(pist).toString(), 700, 8, 4));
            } else {
               
                pist -= klkm;
            
                if (pist < 0) {
                    pist = 0;
                }

                JRCanvas.textSprites.addTextEffect(new TextEffect(-80, 115, new StringBuffer("YOU SCORED ").append(pist).toString(), 700, 8, 4));
            }

            pelitila = 5; // Game over

            // Clears JRCanvas.cont, which GameMenu.tmi sets to 1 when a new game starts.
            JRCanvas.cont=0;
            
            JRCanvas.scoreBoard.lisaa(JRCanvas.playerName, pist, 0, JRCanvas.difficulty);
            godelay = 100;
        }
        // peliohi becomes true only once godelay drops below 0, and it then stays true because
        // godelay is held at -1.
        if (pelitila == 5) { // Game over
            godelay--;
            peliohi = false;
            if (godelay < 0) {
                peliohi = true;
                godelay = -1;
            }
        }
        // Score, best move and rankings are redrawn only when they differ from the cached values,
        // each over its own cleared strip of the buffer.
        if (pist != tmppist) {
            pyyhi(0, 79, 133, 60);
            JRCanvas.drawString2(gPuskuri, new StringBuffer().append(pist).toString(), 74 - JRCanvas.laskeLev(new StringBuffer().append(pist).toString(), 0) / 2, 89, 0);

            tmppist = pist;
        }
        if (JRCanvas.bestMove != tmpbestMove) {
            tmpbestMove = JRCanvas.bestMove;

            pyyhi(0, 140, 133, 20);
            JRCanvas.drawString2(gPuskuri, new StringBuffer().append(JRCanvas.bestMove).toString(), 70 - JRCanvas.laskeLev(new StringBuffer().append(JRCanvas.bestMove).toString(), 1) / 2, 150, 1);
        }

        if (tmphsijlocal != JRCanvas.hsijLocal ||
                tmphsijglobal != JRCanvas.hsijGlobal) {
            tmphsijlocal = JRCanvas.hsijLocal;
            tmphsijglobal = JRCanvas.hsijGlobal;

            pyyhi(0, 220, 133, 20);
            // A ranking of -1 is shown as NA.
            if (JRCanvas.hsijLocal == -1) {
                JRCanvas.drawString2(gPuskuri, "NA", 48 - JRCanvas.laskeLev("NA", 1) / 2, 225, 1);
            } else {
                JRCanvas.drawString2(gPuskuri, new StringBuffer().append(JRCanvas.hsijLocal).toString(), 48 - JRCanvas.laskeLev(new StringBuffer().append(JRCanvas.hsijLocal).toString(), 1) / 2, 225, 1);
            }

            if (JRCanvas.hsijGlobal == -1) {
                JRCanvas.drawString2(gPuskuri,  "NA", 96 - JRCanvas.laskeLev("NA", 1) / 2, 225, 1);
            } else {
                JRCanvas.drawString2(gPuskuri, new StringBuffer().append(JRCanvas.hsijGlobal).toString(), 96 - JRCanvas.laskeLev(new StringBuffer().append(JRCanvas.hsijGlobal).toString(), 1) / 2, 225, 1);
            }
        }
    }
    /**
     * Last drawn values. Their starting values of -1 and -99 differ from the values at game start,
     * so the first paint draws every figure.
     */
    int tmppist = -1;
    int tmphsijlocal = -99;
    int tmphsijglobal = -99;
    int tmpbestMove = -99;
    int tmpdiffic = -99;

    /**
     * Writes score, state and best move, then x, y and type of each cell in index order. loadGame
     * reads the same sequence, so the two methods must change together.
     */
    public void saveGame(DataOutputStream dos) throws Exception {
        dos.writeInt(pist);
        dos.writeInt(pelitila);
        dos.writeInt(JRCanvas.bestMove);
        for (int i = 0; i < JRCanvas.ccount * JRCanvas.rcount; i++) {
            dos.writeInt(ktaul[i].x);
            dos.writeInt(ktaul[i].y);
            dos.writeInt(ktaul[i].t);
        }
    }

    /**
     * Reads what saveGame wrote into the existing ktaul array, so ktaul must already be allocated,
     * as initGame does, with the same board size. merk is not saved, and each cell starts from a
     * fresh Kivi(0, 0, 0).
     */
    public void loadGame(DataInputStream dis) throws Exception {
        pist = dis.readInt();
        pelitila = dis.readInt();
        JRCanvas.bestMove = dis.readInt();
        for (int i = 0; i < JRCanvas.ccount * JRCanvas.rcount; i++) {
            ktaul[i] = new Kivi(0, 0, 0);
            ktaul[i].x = dis.readInt();
            ktaul[i].y = dis.readInt();
            ktaul[i].t = dis.readInt();
        }
    }
    /**
     * Becomes true once the game-over wait in state 5 has run out.
     */
    boolean peliohi = false;
}
