/*
 * Orders LocalFilesItem objects by name in natural order, so "file2" sorts before "file10".
 * compare walks both names in step, cutting each into chunks with getChunk, where a chunk is a
 * maximal run of digits or of non-digits. Two digit chunks compare by numeric value, and any other
 * pair compares case-insensitively as text. The first unequal pair decides the result, and if one
 * name runs out first the shorter name sorts first.
 */
package com.velveza.ui.localhelper;

import java.util.Comparator;

public class AlphanumComparator implements Comparator
{
    /**
     * True only for the ASCII digits '0' through '9', so other Unicode digits count as text.
     */
    private final boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    /** Length of string is passed in so it only needs to be calculated once **/
    private final String getChunk(String s, int slength, int marker) {
        // Starting at marker, collects the maximal run of characters of the same kind (digit or
        // not) as the first character. The result is never empty, so callers always advance by at
        // least one; for example, "ab12c" at marker 2 gives "12".
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    public int compare(Object o1, Object o2) {
    	// Both arguments must be LocalFilesItem instances; anything else throws ClassCastException
    	// here.
    	LocalFilesItem lfItem1 = (LocalFilesItem)o1;
    	LocalFilesItem lfItem2 = (LocalFilesItem)o2;
    	
        String s1 = lfItem1.getName();
        String s2 = lfItem2.getName();
        
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();
        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();
            
            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            // Example: "a10" against "a9" ties on "a", then compares 10 with 9 numerically and
            // returns 1. A digit chunk against a letter chunk falls to the text comparison
            // instead.
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                double thisChunkInt = Double.parseDouble(thisChunk);
                double thatChunkInt = Double.parseDouble(thatChunk);
                
                if(thisChunkInt > thatChunkInt){
                	result = 1;
                }else if(thisChunkInt == thatChunkInt){
                	result = 0;
                }else{
                	result = -1;
                }
            }else{
            	// Otherwise sort them lexicographically, ignoring case
            	result = thisChunk.toLowerCase().compareTo(thatChunk.toLowerCase());
            }

            if (result != 0)
                return result;
        }

        // Reached when every compared chunk pair ties. "File" against "file2" stops after
        // "File"/"file" and returns 4 - 5 = -1, and "a01" against "a1" returns 3 - 2 = 1.
        return s1Length - s2Length;
    }
}
