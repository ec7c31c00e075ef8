/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvavio.android.net.tcp;

public class TcpClient
{
}
