package com.evvovan.oesocketserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * The cache of engines shared by connections and phantoms
 */
public final class e {
	private int maxEngines;
	private int idleTimeout;	// minutes
	private int debugLevel = 0;
	private Properties properties = null;

	ArrayList<OEngine> engines = new ArrayList<OEngine>();
	private ArrayList<OEngine> inUse = new ArrayList<OEngine>();

	public e(int maxEngines, int idleTimeout, int debugLevel, Properties properties) {
		this.maxEngines = maxEngines;
		this.idleTimeout = idleTimeout;
		this.debugLevel = debugLevel;
		this.properties = properties;
	}

	// Give a free engine like the one wanted, or the wanted one once created, or null
	public synchronized final OEngine b(OEngine wanted) {
		releaseIdle();
		OEngine engine = null;
		for (OEngine cached : engines) {
			if (!inUse.contains(cached) && cached.summary().equals(wanted.summary())) {
				engine = cached;
				break;
			}
		}
		if (engine == null) {
			if (engines.size() >= maxEngines) return null;
			wanted.cache = this;
			wanted.properties = properties;
			wanted.createEngine();
			if (!wanted.isReady()) return null;
			if (debugLevel > 0) System.out.println("Created engine " + wanted.descriptor());
			engine = wanted;
			engines.add(engine);
		}
		inUse.add(engine);
		engine.touch();
		return engine;
	}

	// Take an engine back - it is free again
	public synchronized final void c(OEngine engine) {
		inUse.remove(engine);
		engine.touch();
		releaseIdle();
	}

	// Release and drop the free engines idle longer than our timeout
	private void releaseIdle() {
		Iterator<OEngine> cached = engines.iterator();
		while (cached.hasNext()) {
			OEngine engine = cached.next();
			if (!inUse.contains(engine) && engine.idleSeconds() > idleTimeout * 60L) {
				engine.release();
				cached.remove();
			}
		}
	}

	// Shut down - interrupt and release every engine
	public synchronized final void a() {
		for (OEngine engine : engines) {
			engine.interrupted = true;
			engine.release();
		}
		engines.clear();
		inUse.clear();
	}

	// List the cached engines other than the requester whose descriptor holds the filter
	public synchronized final String a(String filter, String rowMark, String fieldMark, OEngine requester) {
		String list = "";
		for (OEngine engine : engines) {
			String descriptor = engine.descriptor();
			if (engine != requester && descriptor.contains(filter)) {
				if (list.length() > 0) list += rowMark;
				list += descriptor.replace(String.valueOf((char)1), fieldMark);
			}
		}
		return list;
	}
}
