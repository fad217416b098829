/*
 * Observable whose notifyObservers marks itself changed first, so each call reaches observers.
 */
package ixrobex.twis.minions;

import java.util.Observable;

class RssObservable extends Observable  
{ 
	public void notifyObservers(Object b) 
	{ 
		setChanged(); 
		super.notifyObservers(b); 
	} 
}
