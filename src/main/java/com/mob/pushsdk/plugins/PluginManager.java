package com.mob.pushsdk.plugins;

import java.util.Iterator;
import java.util.ServiceLoader;

public class PluginManager {

	private static final PluginManager instance = new PluginManager();

	public static PluginManager getInstance() {
		return instance;
	}

	/**
	 * The first ChannelPlugin on the class path, or null when there is none.
	 */
	public ChannelPlugin getChannelPlugin() {
		// Loads afresh on every call, so each call may return a new plugin instance.
		Iterator<ChannelPlugin> it = ServiceLoader.load(ChannelPlugin.class).iterator();
		return it.hasNext() ? it.next() : null;
	}
}
