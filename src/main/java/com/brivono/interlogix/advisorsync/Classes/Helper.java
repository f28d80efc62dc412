/*
 * Class with an empty constructor and an empty reset method; it holds no state.
 */
package com.brivono.interlogix.advisorsync.Classes;

public class Helper 
{
		
	public Helper() {
		
	}

	public void reset() {
		
	}


}
