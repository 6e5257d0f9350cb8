/*
 * Holds one public nine-byte array; being static and not final, any class can change its contents
 * or replace it.
 */
package pl.renrevan.rogermobilekey2;

public class Constants {
    public static byte[] ShedowTable =
            {
                    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
            };
}
