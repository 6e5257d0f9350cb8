package pl.renrevan.rogermobilekey2.utils;

public class UtilsStringHelper {
    /**
     * Przycina ciąg znaków z lewej strony poprzez wstawianie spacji
     *
     * @param strTmp ciąg znaków źródłowych
     * @param iLen   długość
     * @return przycięty ciąg znaków
     */
    public static String StringLeftTrimWithEmptySpace(String strTmp, int iLen) {
        // Keeps the last iLen characters, then pads on the left: ("12345", 3) gives "345", ("7",
        // 3) gives "  7".
        if (strTmp.length() > iLen) {
            strTmp = strTmp.substring(strTmp.length() - iLen);
        }
        if (strTmp.length() < iLen) {
            while (strTmp.length() < iLen) {
                strTmp = " " + strTmp;
            }
        }
        return strTmp;
    }

    /**
     * Przycina ciąg znaków z lewej strony poprzez wstawianie dowolnie wybranego znaku
     *
     * @param strTmp ciąg znaków źródłowych
     * @param strChar   dowolny znak ktojest wstawany do ciągu znaków
     * @param iLen   długość
     * @return przycięty ciąg znaków
     */
    public static String StringLeftTrimWithAnyCharacter(String strTmp, String strChar, int iLen) {
        // strChar must not be empty, or the padding loop never ends. A longer strChar can
        // overshoot: ("7", "ab", 4) gives "abab7".
        if (strTmp.length() > iLen) {
            strTmp = strTmp.substring(strTmp.length() - iLen);
        }
        if (strTmp.length() < iLen) {
            while (strTmp.length() < iLen) {
                strTmp = strChar + strTmp;
            }
        }
        return strTmp;
    }

    /**
     * Przycina ciąg znaków z prawej strony poprzez wstawianie spacji
     *
     * @param strTmp ciąg znaków źródłowych
     * @param iLen   długość
     * @return przycięty ciąg znaków
     */
    public static String StringRightTrimWithEmptySpace(String strTmp, int iLen) {
        // Keeps the first iLen characters, then pads on the right: ("12345", 3) gives "123".
        if (strTmp.length() > iLen) {
            strTmp = strTmp.substring(0, iLen);
        }
        if (strTmp.length() < iLen) {
            while (strTmp.length() < iLen) {
                strTmp += " ";
            }
        }
        return strTmp;
    }

    /**
     * Przycina ciąg znaków z prawej strony poprzez wstawianie dowolnie wybranego znaku
     *
     * @param strTmp ciąg znaków źródłowych
     * @param strChar   dowolny znak ktojest wstawany do ciągu znaków
     * @param iLen   długość
     * @return przycięty ciąg znaków
     */
    public static String StringRightTrimWithAnyCharacter(String strTmp, String strChar, int iLen) {
        if (strTmp.length() > iLen) {
            strTmp = strTmp.substring(0, iLen);
        }
        if (strTmp.length() < iLen) {
            while (strTmp.length() < iLen) {
                strTmp = strTmp + strChar;
            }
        }
        return strTmp;
    }

    public static String hexStringToASCII(String strHex) {
        StringBuilder sb = new StringBuilder("");
        // Two hex digits per character, so "4142" gives "AB". An odd length throws
        // StringIndexOutOfBoundsException on the last pair.
        for (int i=0; i<strHex.length(); i=i+2) {
            sb.append((char) Integer.parseInt(strHex.substring(i,i+2), 16));
        }

        return sb.toString();
    }

    /**
     * Same conversion as hexStringToASCII.
     */
    public static String toASCIIString(String strHex){
        StringBuilder strASCII = new StringBuilder();

        for(int i=0;i<strHex.length();i=i+2) {
            strASCII.append((char) Integer.parseInt(strHex.substring(i, i + 2), 16));
        }

        return String.valueOf(strASCII);
    }

    public static boolean isEmptyString(String string){
        // The literal text "null", with or without surrounding whitespace, also counts as empty.
        return string == null || string.trim().equals("null") || string.trim().length() <= 0;
    }

}
