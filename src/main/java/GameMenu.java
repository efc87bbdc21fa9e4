/*
 * Draws the main menu and the name-entry keypad, and turns touches into an item index that tmi
 * then acts on. While a name is being entered, pointerPressed maps a touch to a keypad key from 0
 * to 39; otherwise it maps it to one of six menu items. tmi then edits the name, cycles the
 * difficulty, starts or resumes the game, opens the score board or exits. The static mrep flag
 * requests a redraw: tmi and the constructor set it, and paint draws only when it is set and then
 * clears it. The touch test and the highlight drawing share kpadoffx, kpadoffy and one key grid,
 * so they must stay in step.
 */
import javax.microedition.lcdui.Graphics;

/** 
 * GameMenu:
 * Method pointerPressed maps touches in the game menu to a selected item index
 */

public class GameMenu {

	JRCanvas parent =  null;
    private int valittu;     // Selected item
    private int shake;

    private int shsnt;
    /**
     * Nonzero when there is a game to return to; when it is 0, the BACK TO GAME item is neither
     * drawn nor touchable.
     */
    private int cont;
    private MItem[] mitem;   // Menu items
    /**
     * Set once a choice leaves the menu; paint then clears JRCanvas.showMenu.
     */
    private boolean menuout = false; 
    /**
     * Difficulty index into MODE, from 0 to 2; it is static, so every GameMenu shares it.
     */
    public static int diffic = 1; // Default to normal difficulty

    /**
     * While true, touches go to the keypad and only the PLAYER item is drawn.
     */
    boolean nameEntering = false;
    StringBuffer tmpName = null;
	static String[] MODE = { "EASY", "NORMAL", "HARD" };

	/** 
	 * Constructor creates object including main menu menuitems
	 * 
	 */
    public GameMenu(int valittu, int cont, int mode, JRCanvas parent) {
    	// Copies cont into JRCanvas.cont as well, and sets mrep so the first paint draws the menu.
    	this.parent = parent;
        this.valittu = valittu;
        this.cont = cont;
        JRCanvas.cont = cont;
        diffic = mode;

        mitem = new MItem[6];
        mitem[0] = new MItem(220, 160, new  String("PLAYER"));
        mitem[1] = new MItem(220, 190, new String("DIFFICULTY"));
        mitem[2] = new MItem(220, 210, new String("NEW GAME"));
        mitem[3] = new MItem(220, 250, new String("HIGH SCORES"));
        mitem[4] = new MItem(220, 230, new String("BACK TO GAME"));
        mitem[5] = new MItem(220, 280, new String("EXIT BLOCKAZOID"));

        ly = -51;

        shake = 0;

        menuout = false;
        mrep = true; 
        JRCanvas.playSnd(3);
    }
    
    /**
     * Top-left corner of the keypad image; touch points are made relative to it before the keys
     * are tested.
     */
    int kpadoffx = 200;
    int kpadoffy = 120;

	/**
	 * Select menu item with pointer
	 * @param x touched point on screen
	 * @param y touched point on screen
	 */
    void pointerPressed(int x, int y) {
   
    if (nameEntering) {
        		    x -= kpadoffx;
        		    y -= kpadoffy;
        		    // The OK, back, clear and space keys lie below the grid and are tested first,
        		    // with indices 39, 36, 38 and 37.
        		    if (x > 90 && x < 195 && y > 137 && y < 165) {
        		    	valittu = 39;
        		        tmi();
        		        return;
        		    }
        		
        		    if (x > 10 && x < 64 && y > 111 && y < 131) {
        		    	valittu = 36;
        		        tmi();
        		        return;
        		    }
        		    if (x > 220 && x < 274 && y > 111 && y < 131) {
        		    	valittu = 38;
        		        tmi();
        		        return;
        		    }
        		    if (x > 100 && x < 185 && y > 111 && y < 131) {
        		    	valittu = 37;
        		            		       
        		        tmi();
        		        return;
        		    }

        		 
        		    	int keyw = 24;
        		        int keyh = 20;
        		        int keydx = 30;
        		        int keydy = 25;
        		        for(int j=0;j<4;j++) 
		for (int i = 0; i < 9; i++) {
    			
    			if (x > 10+i*keydx && x < 10+i*keydx+keyw && y > 11+j*keydy
				&& y < 11+j*keydy+keyh) {
    				int pos = i + j*9;
    			
    				valittu = pos;
                    tmi();
				break;
			}
        }
		 return;
    }
 
        // A menu item is hit inside an open box as wide as its text and 19 pixels high; item 4
        // cannot be chosen when cont is 0.
        for (int i = 0; i < mitem.length; i++) {
            if (x > mitem[i].x &&
                    x < mitem[i].x + mitem[i].lev &&
                    y > mitem[i].y &&
                    y < mitem[i].y + 19 && !(cont == 0 && i == 4)) {
                valittu = i;
                tmi();
            }
        }
    }

	/**
	 * Menu item selecting action
	 */
    void tmi() {
 
        JRCanvas.playSnd(2);
        mrep = true;
        if (nameEntering){
        	/* kpad action */
            if (nameEntering) {
        		
        	    // Keys 0 to 25 add A to Z and keys 26 to 35 add 0 to 9; for example, 28 adds '2'.
        	    // Keys pressed once the name has 12 characters add nothing.
        	    if (valittu >= 0 && valittu < 36) {/* letters and digits */
     
        	        if(valittu<26) {
        	        	if(tmpName.length()<12)// Max length check
        	        	  tmpName.append((char)('A' + valittu));
        	        }
        	        else {
        	        	if(tmpName.length()<12)
        	        		tmpName.append((char)('0'+(valittu-26)));
        	        }
        	        return;
        	    }
         
        	    if (valittu == 38) {/* clear    */
        	    	tmpName = new StringBuffer();
        	        return;
        	    }
        	    if (valittu == 37) {/* space    */
        	        if(tmpName.length()<12)// Max length check
        	        tmpName.append(' ');
        	        
        	        return;
        	    }
        	    if (valittu == 36) {/* back     */
        	        if (tmpName.length() > 0) {
        	            tmpName.deleteCharAt(tmpName.length() - 1);
        	        }
        	        return;
        	    }
        	    // An empty name keeps the previous player name; valittu returns to the PLAYER
        	    // item.
        	    if (valittu == 39) {/* ok       */
        	    	if (tmpName.length() > 0) {
        	    		JRCanvas.playerName = tmpName.toString();
        	    	}

        	        valittu = 0;
        	       
        	        nameEntering=false;
        	        return;
        	    }
        	}
     
        	return;
        }

        if(valittu == 0) {
        	tmpName=new StringBuffer();
        	nameEntering=true;
        }
        // Cycles the difficulty 0, 1, 2, then back to 0.
        if (valittu == 1) {
            diffic++;
            if (diffic > 2) {
                diffic = 0;
            }
            mitem[1].text = new String("DIFFICULTY");
        }
        // Starting a game marks one as running in JRCanvas.cont, passes the chosen difficulty to
        // initGame and unpauses. The offset reset covers only the first four items.
        if (valittu == 2) {
            JRCanvas.cont = 1;
            parent.initGame(diffic); // new game with used difficulty
            JRCanvas.textSprites.addTextEffect(new TextEffect(-80, JRCanvas.screenh / 2 - 20, new String("GO!"), 700, 15, 4));
            parent.isPaused = false;
            menuout = true;
            for (int i = 0; i < 4; i++) {
                mitem[i].yadd = 0;
                mitem[i].xadd = 0;
            }
        }
        // Opens the score board on the list for the currently selected difficulty.
        if (valittu == 3) {
            menuout = true;
            for (int i = 0; i < 4; i++) {
                mitem[i].yadd = 0;
                mitem[i].xadd = 0;
            }

            JRCanvas.scoreBoard.moving = -150;
            JRCanvas.scoreBoard.gtype = diffic;
            JRCanvas.showScores = true;
        }
        if (valittu == 4) { // Continue
            menuout = true;
            parent.isPaused = false;


            for (int i = 0; i < 4; i++) {
                mitem[i].yadd = 0;
                mitem[i].xadd = 0;
            }
        }
        // State is saved here because notifyDestroyed does not call destroyApp.
        if (valittu == 5) {
            parent.saveState();
            parent.parent.notifyDestroyed(); // Quit now
        }

    }
    int ly = 0;
    static boolean mrep = true;

	/**
	 * Draws the menu, and the name entry keypad while a name is being entered.
	 */
    public void paint(Graphics g) {
 
        if (!mrep) {
            return;
        }
        mrep = false;

        g.setClip(0, 0, JRCanvas.screenw, JRCanvas.screenh);
        g.drawImage(JRCanvas.tummaKuva, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setClip(180, 25, 319, 120);
        g.drawImage(JRCanvas.gfxLogo, 180, 25, Graphics.TOP | Graphics.LEFT);
      
        for (int i = 0; i < 6; i++) {
           if(!(cont==0 && i==4)&&!(nameEntering&&i>0)) {
            if (menuout) {
                JRCanvas.showMenu = false;
            }
            g.setClip(0, 0, 640, 320);
            JRCanvas.drawString2(g, mitem[i].text, mitem[i].x, mitem[i].y + mitem[i].yadd, 2);
            if (i == 1) {
                JRCanvas.drawString2(g, MODE[GameMenu.diffic], mitem[i].x + 117, mitem[i].y + mitem[i].yadd, 2);
            }
            if (i == 0 && !nameEntering) {
                JRCanvas.drawString2(g, JRCanvas.playerName, mitem[i].x + 70, mitem[i].y + mitem[i].yadd, 2);
            }
            
        }}
        if (nameEntering) {
            int vx = 0;
            int vy = 0;
            g.setClip(kpadoffx,kpadoffy,280, 165);
            g.drawImage(JRCanvas.gfxKeyPad, kpadoffx, kpadoffy, Graphics.TOP | Graphics.LEFT);
            JRCanvas.drawString2(g, tmpName.toString(), mitem[0].x, 90, 0);
            if (valittu > 35) {
                if (valittu == 36) {
                    vx = kpadoffx + 9;
                    vy = kpadoffy + 110;
                } else if (valittu == 37) {
                    vx = kpadoffx + 118;
                    vy = kpadoffy + 110;
                } else if (valittu == 38) {
                    vx = kpadoffx + 217;
                    vy = kpadoffy + 110;
                } else if (valittu == 39) {
                    vx = kpadoffx + 118;
                    vy = kpadoffy + 138;
                }
                drawValn(g,vx,vy,52,18);
            } else {
                vx = kpadoffx + 10 + (valittu % 9) * 30;
                vy = kpadoffy + 11 + (valittu / 9) * 25;
                drawValn(g,vx,vy,24,20);
            }
        }
        
    }
 /**
  * Outlines the box at (x, y) of size lev by kor with two black frames, 4 and 2 pixels outside it.
  * drawRect covers width + 1 pixels, so a clip of lev + 8 takes in the outer frame exactly.
  */
 void drawValn(Graphics g,int x,int y,int lev, int kor) {
 	 g.setClip(x-4,y-4,lev+8,kor+8);
     g.setColor(0,0,0);
     g.drawRect(x-4, y-4, lev+7, kor+7);
     g.drawRect(x-2, y-2, lev+3, kor+3);
 }
}
