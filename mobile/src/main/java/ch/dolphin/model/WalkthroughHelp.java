/*
 * A Help that also carries one Walkthrough, read and written through a plain getter and setter.
 */
package ch.dolphin.model;

public class WalkthroughHelp extends Help {
	
	private Walkthrough walkthrough;
	
	public WalkthroughHelp() { }
	
	public Walkthrough getWalkthrough() {
		return walkthrough;
	}

	public void setWalkthrough(Walkthrough walkthrough) {
		this.walkthrough = walkthrough;
	}

}
