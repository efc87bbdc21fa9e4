/*
 * Animates one font-0 letter with a state machine that move advances once per call. After waiting
 * interval calls, state 100 drops the letter to dy and state 200 slides it right to dx. Both then
 * wobble for time calls (states 101 and 201). After that, state 102 falls off the bottom and 202
 * leaves at the right. move returns 1 once state 999 is reached, and 0 otherwise.
 */
import javax.microedition.lcdui.Graphics;

class OneChar
    {
    int x;
    int y;
    int dx;
    int dy;
    
    int yadd = 15;
    int xadd = 15;
           
    int state;
    int time;
    
    int letter;
    int interval;
    
    boolean hintExit = false;

    int dir = 0;
    
    public OneChar(int x, int y, int dx, int dy,int state, int letter, int interval, int time)
    {
        this.x = x;
        this.y = y;
        
        this.dx = dx;
        this.dy = dy;
        
        this.time = time;
	
        this.state = state;
        this.letter = letter;
        this.interval = interval;
        
        if(state == 100) xadd = 15;
        if(state == 200) xadd = 45;
    }
	
	int tmp = 0;
    
    public int move()
    {
        if(state == 100) { // moves down to dy
		if(tmp < interval) tmp++;
		else
		{
	   		y = y + yadd; // speed
	      
	   		if(y > dy)
	   		{
	 			y = dy;
	     			yadd = 4;
	        
	     			state = 101;
	     			tmp = 0;
            			dir = 0;
	        
	  		}
		}
    	}
               
    	if(state == 200)
    	{
		if(tmp < interval) tmp++;
		else 
		{
        		x = x + xadd; // speed
	      
	   		if(x > dx)
	   		{
	 	     		x = dx;
	     			yadd = 4;
	         
	     			state = 201;
	     			tmp = 0;
		
			    	dir = 0;

			}
		}
      	}	        
    
    	// yadd swings between -4 and 4, but only the vertical variant applies it to y, so letters
    	// that arrived sideways stay still.
    	if(state == 101 || state == 201) // wavy motion on spot
	{        
		if(dir == 1) {
			yadd++;
			if(yadd == 4) dir = 0;
    		} else {
			yadd--;
			if(yadd == -4) dir = 1;
		}

        	if(state == 101)
        	{
      	  		y = y + yadd;
      	  	}       
	       
       		tmp++;
       	
		if(tmp > time)
       		{
    			state++;
        		yadd = 5;
        	}
	}                        
        
        if(state == 102) // go down
    	{
	    	y = y + yadd;
	    	// The falling speed grows by one per call, so the letter moves 5, 6, 7 pixels and so
	    	// on.
	    	yadd++;
    
	    	if(y > JRCanvas.SCREENH)
			state = 999;
    
    	}
    
        if(state == 202) // out to right 
    	{
        	x = x + xadd;

        	if(x > JRCanvas.SCREENW)
        		state = 999;
   
	}
    
	if(state == 999) return 1;
    
    	return 0;
    }
      

     public void paint(Graphics g)
    {
        // Clip to this letter's cell so only it shows from the font strip.
        g.setClip(x,y,JRCanvas.fwids[0][letter],38);
        
        g.drawImage(JRCanvas.gfxFont[0],x-JRCanvas.foffs[0][letter],y,Graphics.TOP|Graphics.LEFT);
    
    }
    }
