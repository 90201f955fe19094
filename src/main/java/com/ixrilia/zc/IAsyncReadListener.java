/*
 * Listener type for setAsyncReadListener; it declares no methods.
 */
package com.ixrilia.zc;

public interface IAsyncReadListener {
}
