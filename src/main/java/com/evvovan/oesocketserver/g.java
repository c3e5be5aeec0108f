package com.evvovan.oesocketserver;

import java.util.Properties;

/**
 * A phantom: runs its arguments in the background on an engine of its own from the cache
 */
public final class g extends Thread {
	private e engineCache;
	private Properties properties = null;
	private int debugLevel = 0;
	private String[] args;
	private String reply;

	public g(e cache, Properties properties, int debugLevel, String[] args, String reply) {
		this.engineCache = cache;
		this.properties = properties;
		this.debugLevel = debugLevel;
		this.args = args;
		this.reply = reply;
	}

	@Override
	public final void run() {
		j packetHandler = new j(engineCache, debugLevel, properties, reply);
		String result = packetHandler.a(args);
		if (debugLevel > 0) System.out.println("Phantom result: " + result);
		packetHandler.a(true);
	}
}
