/*
 * Stand-in for a Tapjoy purchase or reward request (com.tapjoy); none comes here.
 */
package com.tapjoy;

public interface TJActionRequest {
}
