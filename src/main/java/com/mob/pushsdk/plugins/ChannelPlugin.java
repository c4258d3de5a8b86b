package com.mob.pushsdk.plugins;

/**
 * A vendor push channel, found through java.util.ServiceLoader; its name is reported as the channel.
 */
public abstract class ChannelPlugin {
	/**
	 * ServiceLoader can only create implementations that have a public no-argument constructor.
	 */
	public abstract String getName();
}
