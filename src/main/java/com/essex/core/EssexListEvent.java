/*
 * The files list calls handle after an add, a remove or a clear, but not after loading.
 */
package com.essex.core;

/**
 * Called after every change the files list makes.
 */
public interface EssexListEvent {

	void handle();
}
