/*
 * Keeps the live text effects in a Vector and paints them each frame, dropping those that set
 * deleteCheck.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextEffects {
	Vector textEffects=null;
	
	void addTextEffect(TextEffect te) {
		textEffects.addElement(te);		
	}
	
	public TextEffects() {
		textEffects=new Vector();
	}
	
	void paint(Graphics g) {
		Vector marktodelete=new Vector();
		int s=textEffects.size();
		TextEffect ind=null;
		for(int i=0;i<s;i++) {
			ind=(TextEffect)textEffects.elementAt(i);
			ind.paint(g);
			if(ind.deleteCheck)	
				marktodelete.addElement(ind);
		}
		
		// Finished effects are removed after the loop, so removal does not shift indexes during
		// iteration.
		s=marktodelete.size();	
		for(int i=0;i<s;i++) {
			ind=(TextEffect)marktodelete.elementAt(i);
			textEffects.removeElement(ind);			
		}
	}

	/**
	 * Returns the live Vector itself, so changes made through it affect what paint draws.
	 */
	public Vector getEffects() {
		return textEffects;
	}
}
