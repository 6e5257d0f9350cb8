/*
 * Holds one public static nine-byte array that any code can read and change.
 */
package pl.renrevan.rogermobilekey2.utils;

public class Constants {
	public static byte[] ShedowTable = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	
}
