/*
 * Exposes a single AIR function, "command", backed by an AirCommand that handles every native
 * call; dispose drops the map.
 */
package com.zalvolio.firebase.fcm;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class MyContext extends FREContext
{
	protected HashMap<String, FREFunction> functionMap;

	public MyContext(){}

	public void dispose() {
		functionMap=null;
	}

	/**
	 * Maps the function names called from AIR to their handlers.
	 */
	@Override
	public Map<String,FREFunction> getFunctions() {
		// Builds a new map and a new AirCommand on every request, so each keeps its own cached
		// state.
		functionMap = new HashMap<>();

		//////////////////////////////////////////////////////////////
		// MAIN
		//////////////////////////////////////////////////////////////

		functionMap.put("command", new AirCommand());
		return functionMap;
	}
}
