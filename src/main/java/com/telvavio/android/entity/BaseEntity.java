/*
 * Common Serializable parent, so every response entity can be serialized as one type.
 */
package com.telvavio.android.entity;

import java.io.Serializable;

/**
 * 数据模型基类。
 */
public abstract class BaseEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
}
