package com.evvovan.oesocketserver;

import java.util.Properties;

/**
 * Handles the packets of one connection (or phantom) on an engine taken from the engine cache
 */
public final class j {
	private e engineCache;
	private int debugLevel = 0;
	private Properties properties = null;
	private String licenseKey = null;
	private OEngine engine = null;

	public j(e cache, int debugLevel, Properties properties, String licenseKey) {
		this.engineCache = cache;
		this.debugLevel = debugLevel;
		this.properties = properties;
		this.licenseKey = licenseKey;
	}

	// Act on one packet's fields and return the reply, or null when there is none
	public final String a(String[] args) {
		if (engine == null) {
			// Our first request - ask the cache for an engine and keep it for the connection
			OEngine wanted = new OEngine(debugLevel);
			wanted.setConfig(properties.getProperty("Server", ""),
					properties.getProperty("Application", ""),
					properties.getProperty("Username", ""),
					properties.getProperty("Password", ""),
					properties.getProperty("Script", ""),
					properties.getProperty("CreateFlags", "65"),
					properties.getProperty("ShutdownFlags", "1"),
					licenseKey);
			if ((engine = engineCache.b(wanted)) == null) {
				return "No engine available" + (char)1;
			}
		}
		if (args[0].equals("-1") || args[0].equals("-2")) {
			// Read on (after answering the request for input)
			if (!engine.hasRequest()) return engine.formatResult("");
			if (args[0].equals("-2")) engine.respond(args.length > 1 ? args[1] : "");
			return engine.readResponse();
		}
		// Any outstanding request is ended before another is run
		engine.endRequest();
		if (args[0].equals("-3")) return null;
		engine.setMode(args[0].equals("-4") ? "3" : args[0]);
		return engine.runScript(args);
	}

	// Returns true when no request is still running
	public final boolean b() {
		return engine == null || !engine.hasRequest();
	}

	// The client has gone - let the outstanding request run to its end, then hand the engine back
	public final void a() {
		engine.mode = 0;
		engine.raw = false;
		engine.readResponse();
		a(true);
	}

	// Hand our engine back to the cache, ending any outstanding request first if asked to
	public final void a(boolean endRequest) {
		if (engine == null) return;
		if (endRequest) engine.endRequest();
		engineCache.c(engine);
		engine = null;
	}
}
