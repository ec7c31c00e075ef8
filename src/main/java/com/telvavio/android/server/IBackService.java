/*
 * Callback that BackService invokes with "1" when a pushed message carries new_notification.
 */
package com.telvavio.android.server;

public interface IBackService
{
	public boolean responseMessage(String msg);
}
