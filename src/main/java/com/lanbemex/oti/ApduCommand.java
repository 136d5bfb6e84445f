/*
 * Plain holder for an APDU's P1, P2 and P3 values and its data bytes.
 */
package com.lanbemex.oti;

public class ApduCommand {
	int p1;
	int p2;
	int p3;
	byte[] data;
}
