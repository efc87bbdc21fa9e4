/*
 * Animates one piece of text, with the kind of animation chosen by state. States 100 and 200 split
 * the text into per-character OneChar objects centred on offx. States 300 and 301 draw the whole
 * string rising one pixel and wobbling each frame for time frames. State 700 slides it right by
 * time pixels per frame until x passes SCREENW+60. paint sets deleteCheck once the effect has
 * finished, so TextEffects can drop it.
 */
import javax.microedition.lcdui.Graphics;

public class TextEffect {
	private OneChar aChar[]=null;
	String text=null;
	int time=0;
	int state=0;
	int dead=0;
	int x=0;
	int y=0;

public int id=0;
public boolean deleteCheck=false;
	
	public TextEffect(int offx,int offy,String aText,int state,int time,int id) {
		this.state=state;
		this.id=id;

		if(state!=300 && state!=301 && state!=700) {	
			char text[]=new char[aText.length()];		
			aText.getChars(0,text.length,text,0);
			aChar=new OneChar[text.length];
			int offf=0;
			int indx=0;
			for(int i=0;i<text.length;i++) {
				if(text[i]==' ') {
					offf=offf+JRCanvas.fwids[0][0];
				} else {
					// Glyph index: A-Z give 0-25, digits 26-35 and '!' 36; any other character
					// reuses the previous index.
					if(text[i] >= 65 && text[i] <=90) indx=text[i]-65;
					else
					if(text[i] >= 48 && text[i] <=57) indx=26+text[i]-48;
					else
					if(text[i] ==33) indx=36;			
            	   		
					offf=offf+JRCanvas.fwids[0][indx];
				}
			}
			
			// The first pass summed the glyph widths, so shifting offx left by half the total
			// centres the text.
			offx=offx-offf/2;
			offf=0;
			
			for(int i=0;i<text.length;i++) {
				if(text[i]==' ') {
					// Spaces advance 12 pixels here and leave a null slot, which paint skips.
					offf=offf+12;
					aChar[i]=null;
            	   } else {
	            	   	if(text[i] >= 'A' && text[i] <='Z') indx=text[i]-65;
	            	   	else
	            	   	if(text[i] >= '0' && text[i] <='9') indx=26+text[i]-48;
            	   		else
	    	        	if(text[i] =='!') indx=36;										
        	    		// States other than 100 and 200 leave every slot null, so the effect is
        	    		// deleted on its first paint.
        	    		if(state==100) {
							aChar[i]=new OneChar(offx+offf,offy-25,offx+offf,offy+325,state,indx,i*2,time);
	                		offf=offf+JRCanvas.fwids[0][indx];
	                	} else
 						if(state==200) {
							aChar[i]=new OneChar(-JRCanvas.SCREENW+offx+offf,offy+JRCanvas.SCREENH/2,offx+offf,offy+JRCanvas.SCREENH/2,state,indx,i*3,time);
	                		offf=offf+JRCanvas.fwids[0][indx];
	                	}
	                	           	   		
        	   } 
			}
		} else {
			this.time=time;
			this.text=aText;
			x=offx;
			y=offy;
		}
	}
	
	
	/**
	 * h2 swings between -3 and 3 as the horizontal wobble, and h1 gives its direction.
	 */
	int h1=0,h2=0;
	public void paint(Graphics g) {
		dead=1;
		if(state ==300 || state==301) {
			if(h1==0) {
				h2++;
				if(h2==3) h1=1;
			} else {
				h2--;
				if(h2==-3) h1=0;
			}
						
			g.setClip(0,0,JRCanvas.SCREENW,JRCanvas.SCREENH);
			JRCanvas.drawString2(g,text,x-h2,y,301-state);
			y--;
			time--;
			if(time>0) 
				dead=0;			
		} else 
		if(state!=700) {
			for(int i=0;i<aChar.length;i++) {
				if(aChar[i] != null) {
					// The effect stays alive while any character's move returns 0.
					if(aChar[i].move()==0)
						dead=0;
					aChar[i].paint(g);
				}				
			}
		} else {
			g.setClip(0,0,JRCanvas.SCREENW,JRCanvas.SCREENH);
			JRCanvas.drawString2(g,text,x,y,0);	
			x=x+time;
			
			if(x<JRCanvas.SCREENW+60) dead=0;
		}
		
		if(dead==1) deleteCheck=true;
	}	

}
