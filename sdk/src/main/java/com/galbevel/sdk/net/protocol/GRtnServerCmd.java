/*
 * Base for server replies, which report success through isSuccess.
 */
package com.galbevel.sdk.net.protocol;

abstract public class GRtnServerCmd extends GServerCmd{
	public abstract boolean isSuccess();
}
